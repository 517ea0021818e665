package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The "app_updates" channel (API 26+), built once; its name follows the caller's language. */
public final class NotificationChannels {
    private static NotificationChannel appUpdates;

    public static synchronized void init() {
        if (appUpdates == null) {
            appUpdates = new NotificationChannel("app_updates", "", NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static synchronized NotificationChannel channel(CharSequence name) {
        appUpdates.setName(name);
        return appUpdates;
    }
}
