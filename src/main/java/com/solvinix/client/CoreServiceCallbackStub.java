/*
 * Turns Binder transactions on the "com.solvinix.client.IServiceCallback" interface into calls on
 * a ServiceCallback. Codes 1 and 2 unpack a status, or an event type and text, and deliver them,
 * while codes 3 and 4 read their payload and reply without acting on it. asInterface works in the
 * other direction: a binder living in this process returns its own CoreServiceCallback, and a
 * remote one is wrapped in a new CoreServiceCallbackProxy.
 */
package com.solvinix.client;

import app.vpn.CoreServiceCallback;
import app.vpn.CoreServiceCallbackProxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solvinix.client.bg.ServiceCallback;

/**
 * Binder stub for the IServiceCallback descriptor. Transactions cast this to
 * ServiceCallback, so only that subclass can receive them.
 */
public abstract class CoreServiceCallbackStub extends Binder implements CoreServiceCallback {
    /**
     * Null in gives null out, so an unset binder passes straight through.
     */
    public static CoreServiceCallback asInterface(IBinder binder) {
        if (binder == null) return null;
        IInterface iface = binder.queryLocalInterface("com.solvinix.client.IServiceCallback");
        if (iface instanceof CoreServiceCallback) return (CoreServiceCallback) iface;
        CoreServiceCallbackProxy proxy = new CoreServiceCallbackProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public final IBinder asBinder() { return this; }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only user call codes carry the interface token, and system codes such as
        // INTERFACE_TRANSACTION do not, so checking those would fail.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface("com.solvinix.client.IServiceCallback");

        // Answers the descriptor query that tells a caller which interface this binder implements.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.solvinix.client.IServiceCallback");
            return true;
        }

        switch (code) {
            case 1: {
                // Reads must follow the order the sender wrote, which here is a single int.
                int status = data.readInt();
                ((ServiceCallback) this).onStatusChanged(status);
                reply.writeNoException();
                return true;
            }
            case 2: {
                // The type is read before the content, and swapping the two reads would misparse
                // the parcel.
                int type = data.readInt();
                String content = data.readString();
                ((ServiceCallback) this).onEvent(type, content);
                reply.writeNoException();
                return true;
            }
            case 3: {
                // Payload is read but not handled
                data.readString();
                reply.writeNoException();
                return true;
            }
            case 4: {
                // Payload is read but not handled
                data.createStringArrayList();
                reply.writeNoException();
                return true;
            }
        }
        // Codes outside 1 to 4 go to Binder's default handling, which serves system codes such as
        // dump and returns false for the rest.
        return super.onTransact(code, data, reply, flags);
    }
}
