package com.solvinix.client;

import providers.ProviderInitializer;

import lazy.LazyProvider;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.vpn.dns.PackageAddedReceiver;

public final class Application extends android.app.Application {
    /**
     * Six process-wide providers, each built from an initializer with its own index, 1 to 6.
     */
    public static final LazyProvider providerOne = new LazyProvider(new ProviderInitializer(1));
    public static final LazyProvider providerTwo = new LazyProvider(new ProviderInitializer(2));
    public static final LazyProvider providerThree = new LazyProvider(new ProviderInitializer(3));
    public static final LazyProvider providerFour = new LazyProvider(new ProviderInitializer(4));
    public static final LazyProvider providerFive = new LazyProvider(new ProviderInitializer(5));
    public static final LazyProvider providerSix = new LazyProvider(new ProviderInitializer(6));
    public static Application instance = null;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This is set in attachBaseContext, which runs before onCreate, so instance is already
        // available during onCreate. It is null before this point.
        instance = this;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Listen for newly installed packages
        PackageAddedReceiver receiver = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so without this scheme the
        // filter matches none of them.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }
}
