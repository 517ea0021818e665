package app.install;

import app.vpn.CarrierUpdatePlugin;

import android.app.Activity;

/** An install waiting for its turn: the plugin that verifies and launches it, and the Activity it launches from. */
public final class InstallRequest {
    public final CarrierUpdatePlugin plugin;
    public final Activity host;

    public InstallRequest(CarrierUpdatePlugin plugin, Activity host) {
        this.plugin = plugin;
        this.host = host;
    }
}
