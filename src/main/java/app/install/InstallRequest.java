package app.install;

/** An install waiting for its turn: the plugin that verifies and launches it, and the Activity it launches from. */
public final class InstallRequest {
    public final Object plugin;
    public final Object host;

    public InstallRequest(Object plugin, Object host) {
        this.plugin = plugin;
        this.host = host;
    }
}
