package app.update;

import android.os.IBinder;

/**
 * Binder proxy for a remote interface.
 */
public final class RemoteServiceProxy extends BinderProxyBase {
    public RemoteServiceProxy(IBinder binder, String interfaceToken, int kind) {
        super(binder, interfaceToken, kind);
    }
}
