/*
 * Sends the service's status and events to a callback in another process by filling parcels and
 * calling transact on the remote binder. Status goes under code 1 and events under code 2, each
 * after the IServiceCallback token; remote must be set before any call.
 */
package app.vpn;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls a remote CoreServiceCallbackStub: the interface token, then the arguments in the order the
 * stub reads them, under the stub's code.
 */
public final class CoreServiceCallbackProxy implements CoreServiceCallback {
    /**
     * Set by whoever wraps the binder; asBinder and both calls use it as it stands.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onStatusChanged(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.solvinix.client.IServiceCallback");
            data.writeInt(status);
            remote.transact(1, data, reply, 0);
            // Rethrows an exception that the stub wrote into the reply.
            reply.readException();
        } finally {
            // Recycled in finally, so both parcels go back to the pool even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onEvent(int type, String content) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.solvinix.client.IServiceCallback");
            data.writeInt(type);
            data.writeString(content);
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
