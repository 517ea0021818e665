package app.vpn;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The core service's binder interface (descriptor com.solvinix.client.IService): served by
 * CoreServiceStub, called across processes through CoreServiceProxy.
 */
public interface CoreService extends IInterface {
    int getState() throws RemoteException;

    void registerCallback(CoreServiceCallback callback) throws RemoteException;

    void unregisterCallback(CoreServiceCallback callback) throws RemoteException;
}
