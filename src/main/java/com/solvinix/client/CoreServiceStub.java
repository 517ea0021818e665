/*
 * Service-side Binder dispatch for the "com.solvinix.client.IService" interface, which casts
 * itself to ServiceBinder to run each call. Code 1 returns the state as an int. Codes 2 and 3 read
 * a callback binder, wrap it through CoreServiceCallbackStub.asInterface, and register or
 * unregister it. asInterface gives clients either the local object or a CoreServiceProxy over a
 * remote binder.
 */
package com.solvinix.client;

import app.vpn.CoreService;
import app.vpn.CoreServiceCallback;
import app.vpn.CoreServiceProxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solvinix.client.bg.ServiceBinder;

public abstract class CoreServiceStub extends Binder implements CoreService {
    public static CoreService asInterface(IBinder binder) {
        if (binder == null) return null;
        IInterface iface = binder.queryLocalInterface("com.solvinix.client.IService");
        if (iface instanceof CoreService) return (CoreService) iface;
        CoreServiceProxy proxy = new CoreServiceProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public final IBinder asBinder() { return this; }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Same token rule as the callback stub: only user call codes carry the descriptor header.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface("com.solvinix.client.IService");

        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.solvinix.client.IService");
            return true;
        }

        switch (code) {
            case 1: { // getState
                int state = ((ServiceBinder) this).getState();
                // writeNoException must come before the result, because the client reads the
                // exception header first and then the int.
                reply.writeNoException();
                reply.writeInt(state);
                return true;
            }
            case 2: { // registerCallback
                IBinder binder = data.readStrongBinder();
                // A callback from this process comes back as the same object for the same binder,
                // while a remote one gets a new proxy on each call.
                CoreServiceCallback callback = CoreServiceCallbackStub.asInterface(binder);
                ((ServiceBinder) this).registerCallback(callback);
                reply.writeNoException();
                return true;
            }
            case 3: { // unregisterCallback
                IBinder binder = data.readStrongBinder();
                CoreServiceCallback callback = CoreServiceCallbackStub.asInterface(binder);
                ((ServiceBinder) this).unregisterCallback(callback);
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }
}
