package app.vpn

import android.content.BroadcastReceiver
import android.content.Intent
import androidx.core.content.FileProvider
import com.solvinix.client.start.Host
import org.robolectric.RuntimeEnvironment

// The Dart side's calls on com.solvinix.app/platform to the MainActivity that Host.launch() started.
fun platform(method: String, args: Any? = null): Host.Reply = Host.call("com.solvinix.app/platform", method, args)

/** A call whose reply comes later, after an activity result. */
fun send(method: String, args: Any? = null) = Host.Reply().also { Host.dart().invokeFromDart("com.solvinix.app/platform", method, args, it) }

/** Runs the receivers that the manifest declares for the broadcast, as Android does (Robolectric does not). */
fun deliver(intent: Intent) {
    val app = RuntimeEnvironment.getApplication()
    for (info in app.packageManager.queryBroadcastReceivers(Intent(intent).setPackage(app.packageName), 0)) {
        (Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }
}

/** FileProvider caches its roots statically, across Robolectric tests that each have new directories. */
fun clearFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
