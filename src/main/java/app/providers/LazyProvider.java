/*
 * Maps an index to one system service or to the app's private Flutter preferences, each looked up
 * on Application.instance when invoke runs. The index is fixed at construction, so a provider
 * always yields the same kind of object. invoke keeps nothing between calls, so a caller that
 * wants one instance must keep the result itself.
 */
package app.providers;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.solvinix.client.Application;

import kotlin.jvm.functions.Function0;

/**
 * Builds one of the app's shared objects, chosen by index: 1 ConnectivityManager, 2
 * PackageManager, 3 PowerManager, 4 NotificationManager, 5 DownloadManager, 6 ShortcutManager, 8
 * the shared preferences that Flutter's shared_preferences plugin keeps (keys "flutter.*").
 */
public final class LazyProvider implements Function0<Object> {
    /**
     * Chosen once; invoke switches on it at every call.
     */
    private final int index;

    public LazyProvider(int index) {
        this.index = index;
    }

    @Override
    public Object invoke() {
        // Read on each call, so the Application must exist before any provider runs.
        Application application = Application.instance;
        switch (index) {
            case 1:
                return application.getSystemService(ConnectivityManager.class);
            case 2:
                return application.getPackageManager();
            case 3:
                return application.getSystemService(PowerManager.class);
            case 4:
                return application.getSystemService(NotificationManager.class);
            case 5:
                return application.getSystemService(DownloadManager.class);
            case 6:
                return application.getSystemService(ShortcutManager.class);
            // Every index outside 1 to 6, 8 among them, lands here and gets the preferences file.
            default:
                return application.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        }
    }
}
