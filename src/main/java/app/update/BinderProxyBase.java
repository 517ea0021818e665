package app.update;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Base of a proxy for a remote binder interface: keeps the remote binder and the interface token
 * that each call writes first.
 */
public abstract class BinderProxyBase implements IInterface {
    public final IBinder remote;
    public final String interfaceToken;

    // The int tells the proxies that share this base apart; nothing reads it.
    public BinderProxyBase(IBinder remote, String interfaceToken, int kind) {
        this.remote = remote;
        this.interfaceToken = interfaceToken;
    }

    @Override
    public IBinder asBinder() { return remote; }
}
