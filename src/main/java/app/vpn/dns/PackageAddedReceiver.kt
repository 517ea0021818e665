package app.vpn.dns

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.update.MainActivityHolder
import app.vpn.AppPrefs

/**
 * Tells the Dart side when a newly installed app requests INTERNET while per-app proxy mode is on,
 * so the per-app list (the apps that InstalledAppsJob lists) can take it in. Updates of installed
 * apps (EXTRA_REPLACING) keep their place in the list and are left out.
 */
class PackageAddedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) || AppPrefs.getProxyMode() == "off") return
        val packageName = intent.data?.schemeSpecificPart ?: return
        // The package may already be gone again when the broadcast arrives.
        val info = runCatching {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        }.getOrNull() ?: return
        if (info.requestedPermissions?.contains(Manifest.permission.INTERNET) != true) return
        MainActivityHolder.activity?.methodChannel?.onPackageAdded(packageName)
    }
}
