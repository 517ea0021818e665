/*
 * Binds the core service's interface and passes its state to a listener. startCore only builds the
 * Intent for the class AppPrefs selects; the caller binds or starts with it, passing this object
 * as the connection. stopCore asks a running service to close through a broadcast limited to this
 * package. unbind undoes what onServiceConnected set up.
 */
package app.vpn.dns;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.status.ServiceStatus;
import app.vpn.AppPrefs;
import app.vpn.CoreService;

import com.solvinix.client.CoreServiceStub;
import com.solvinix.client.bg.ServiceCallback;

/**
 * Connection to the core service. Once connected it registers a callback for the listener when
 * asked to, and tells the listener the current status.
 */
public final class CoreServiceConnection implements ServiceConnection, CoreController {
    public final Context context;
    private final ServiceEventListener listener;
    private final boolean register;
    private CoreService service;
    /**
     * Set only when register was true; unbind uses it to unregister.
     */
    private ServiceCallback callback;

    public CoreServiceConnection(Context context, ServiceEventListener listener, boolean register) {
        this.context = context;
        this.listener = listener;
        this.register = register;
    }

    @Override
    public Object startCore() {
        return new Intent(context, AppPrefs.getServiceClass());
    }

    @Override
    public Object stopCore() {
        context.sendBroadcast(new Intent("com.solvinix.app.SERVICE_CLOSE").setPackage(context.getPackageName()));
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = CoreServiceStub.asInterface(binder);
        try {
            if (register) {
                callback = new ServiceCallback(listener);
                service.registerCallback(callback);
            }
            // The state arrives as a ServiceStatus ordinal: 2 becomes Started. Registering first
            // means a change after this read still reaches the listener through the callback.
            listener.onStatusChanged(ServiceStatus.values()[service.getState()]);
        } catch (RemoteException e) {
            Log.e("ServiceConnection", "service call failed", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The callback stays set, but unbind skips unregistering while there is no service.
        service = null;
    }

    public void unbind() {
        try {
            if (service != null && callback != null) service.unregisterCallback(callback);
        } catch (RemoteException e) {
            Log.e("ServiceConnection", "service call failed", e);
        }
        // Cleared before unbinding, so a repeated unbind sends no second unregister.
        service = null;
        callback = null;
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            // never bound
        }
    }
}
