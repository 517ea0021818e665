/*
 * Keeps a process-wide handle to the application and six lazily created values whose field names
 * refer to system services. attachBaseContext sets instance before onCreate runs, so code reached
 * from onCreate can already use it. onCreate then resolves the power manager once into a static
 * field and registers a receiver for package installs.
 */
package com.solvinix.client;

import app.core.LazyValue;
import app.providers.LazyProvider;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import app.vpn.dns.PackageAddedReceiver;

public final class Application extends android.app.Application {
    public static final LazyValue lazyConnectivityManager = new LazyValue(new LazyProvider(1));
    public static final LazyValue lazyPackageManager = new LazyValue(new LazyProvider(2));
    public static final LazyValue lazyPowerManager = new LazyValue(new LazyProvider(3));
    public static final LazyValue lazyNotificationManager = new LazyValue(new LazyProvider(4));
    public static final LazyValue lazyDownloadManager = new LazyValue(new LazyProvider(5));
    public static final LazyValue lazyShortcutManager = new LazyValue(new LazyProvider(6));
    public static Application instance = null;
    public static PowerManager powerManager;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here rather than in onCreate because attachBaseContext is the earlier callback.
        instance = this;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) lazyPowerManager.getValue();
        // Listen for newly installed packages
        PackageAddedReceiver receiver = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a "package:" data URI, so without this scheme the filter
        // would match none of them.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }
}
