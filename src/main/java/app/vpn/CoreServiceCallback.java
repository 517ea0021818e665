package app.vpn;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback that the core service calls with its status and events (descriptor
 * com.solvinix.client.IServiceCallback): served by CoreServiceCallbackStub, called through
 * CoreServiceCallbackProxy.
 */
public interface CoreServiceCallback extends IInterface {
    void onStatusChanged(int status) throws RemoteException;

    void onEvent(int type, String content) throws RemoteException;
}
