package app.update;

import android.os.IBinder;

/**
 * Binder proxy for a remote interface.
 */
public final class RemoteServiceProxy extends O1.a_2 {
    public RemoteServiceProxy(IBinder binder, String interfaceToken, int i) {
        super(binder, interfaceToken, i);
    }
}
