/*
 * Robolectric tests of the carrier APK update calls and the update notification, driven through
 * platform and deliver against a launched Host activity. One test stages an APK by token in
 * chunks, verifies it at finish and installs it through the FileProvider. Another covers the
 * refusals and the reset, fail and cancel states. The last two check the progress notification
 * with id 41081 and the notification posted after the package is replaced.
 */
package app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.solvinix.client.start.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CarrierUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance launches its own Host activity, which the install call needs in order to
     * start the installer.
     */
    private val activity = Host.launch().also { clearFileProviderRoots() }
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Holds the build that the update notification targets, under the key target.
     */
    private val state = app.getSharedPreferences("update_notification_state", Context.MODE_PRIVATE)

    private fun begin(version: Int = 2, url: String = "https://updates.example/app.apk") =
        platform("carrier_apk_begin", mapOf("url" to url, "version" to version))
    private fun carrier(method: String, token: String, vararg more: Pair<String, Any>) = platform("carrier_apk_$method", mapOf("token" to token, *more))
    /**
     * Asserts that the error code is CARRIER_UPDATE_REJECTED and returns the message, which is the
     * reason, such as stage_io.
     */
    private fun rejected(reply: Host.Reply) = reply.message.also { assertEquals("CARRIER_UPDATE_REJECTED", reply.code) }
    private fun Host.Reply.map() = value as Map<*, *>
    private fun text() = shadowOf(manager).getNotification(41081)?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun stagedApkIsVerifiedAtFinishThenInstalledThroughFileProvider() {
        // The APK is 300000 bytes: a first chunk of 262144 bytes, then an append at offset 262144
        // with the remaining 37856.
        val data = ByteArray(300000) { it.toByte() }
        val token = begin().map()["carrierToken"] as String
        carrier("configure", token, "total" to data.size, "etag" to "\"e1\"", "offset" to 0)
        assertEquals(true, carrier("append", token, "offset" to 0, "bytes" to data.copyOf(262144)).value)
        // An append at offset 0 after 262144 bytes are already staged is refused as stage_io.
        assertEquals("stage_io", rejected(carrier("append", token, "offset" to 0, "bytes" to data.copyOf(10))))
        carrier("append", token, "offset" to 262144, "bytes" to data.copyOfRange(262144, data.size))
        val staged = File(app.filesDir.canonicalFile, "carrier-update/$token.apk")
        assertArrayEquals(data, staged.readBytes())
        // While the package manager does not yet know the staged archive, finish refuses with
        // stage_rejected and install refuses with stage_io.
        assertEquals("stage_rejected", rejected(carrier("finish", token)))
        assertEquals("stage_io", rejected(carrier("install", token)))
        // The same package, the staged version and the installed signer make it a matching APK.
        val signed = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { longVersionCode = 1; signingInfo = signed }
        shadowOf(app.packageManager).setPackageArchiveInfo(staged.path, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 2; applicationInfo = ApplicationInfo(); signingInfo = signed
        })
        // Once the archive reports version 2 above the installed 1, with the same signer, finish
        // succeeds and install starts the installer.
        assertEquals("successful", carrier("finish", token).map()["status"])
        assertEquals(mapOf("started" to true), carrier("install", token).value)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("content://com.solvinix.client.fileprovider/carrier_update/$token.apk", install.data.toString())
        // Masking the flags with 1 keeps only FLAG_GRANT_READ_URI_PERMISSION, whose value is 1, so
        // other flags on the intent do not affect the check.
        assertEquals("android.intent.action.INSTALL_PACKAGE" to Intent.FLAG_GRANT_READ_URI_PERMISSION, install.action to (install.flags and 1))
        activity.plugin.onDetachedFromActivity()
        // After the plugin is detached from its activity, install reports activity_unavailable.
        assertEquals("activity_unavailable", carrier("install", token).map()["error"])
    }

    @Test
    fun refusalsAndResetFailCancel() {
        // A plain http URL and version 0 are both refused as origin_or_version.
        assertEquals("origin_or_version", rejected(begin(url = "http://updates.example/app.apk")))
        assertEquals("origin_or_version", rejected(begin(version = 0)))
        val token = begin().map()["carrierToken"] as String
        // Repeating the same begin returns the same token, while a different version during an
        // existing stage is refused as stage_conflict.
        assertEquals(token, begin().map()["carrierToken"])
        assertEquals("stage_conflict", rejected(begin(version = 3)))
        // A 64-character token that was never issued is refused as stage_token.
        assertEquals("stage_token", rejected(carrier("query", "f".repeat(64))))
        carrier("configure", token, "total" to 10, "etag" to "", "offset" to 0)
        carrier("append", token, "offset" to 0, "bytes" to ByteArray(4))
        val reset = carrier("reset", token).map()
        // Reset leaves the stage paused with both counters at 0, even after 4 of 10 bytes were
        // appended.
        assertEquals(listOf("paused", 0L, 0L), listOf(reset["status"], reset["bytesDownloaded"], reset["totalBytes"]))
        assertEquals("failed", carrier("fail", token).map()["status"])
        assertEquals(true, carrier("cancel", token).value)
        // After cancel, a query without a token reports unknown, and a new begin issues a fresh
        // token.
        assertEquals("unknown", platform("carrier_apk_query", emptyMap<String, Any>()).map()["status"])
        assertNotEquals(token, begin(version = 3).map()["carrierToken"])
    }

    @Test
    fun updateNotificationShowsPhaseAndPercentThenClears() {
        fun notify(phase: String, version: String = "1.2.0", build: Int = 120) = platform("app_update_notification",
            mapOf("phase" to phase, "version" to version, "build" to build, "received" to 512, "total" to 2048))
        // None of these shows a notification: phase complete, a version containing a line break,
        // and build 0.
        notify("complete"); notify("downloading", version = "1.2\n"); notify("downloading", build = 0)
        assertNull(text())
        // A valid downloading phase replies null and posts the notification.
        assertNull(notify("downloading").value)
        val shown = shadowOf(manager).getNotification(41081).extras
        assertEquals("Downloading update", text())
        // Receiving 512 of 2048 bytes gives 25 percent, shown as progress 25 and info text 25%.
        assertEquals(25 to "25%", shown.getInt(Notification.EXTRA_PROGRESS) to shown.getString(Notification.EXTRA_INFO_TEXT))
        assertEquals("Application updates", manager.getNotificationChannel("app_updates").name)
        // Build 120 of the shown update is kept as the target until the clear call removes it.
        assertEquals(120L, state.getLong("target", 0))
        platform("app_update_notification_clear")
        assertNull(text())
        assertFalse(state.contains("target"))
    }

    @Test
    fun packageReplacedPostsUpdatedOnceTargetIsReached() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = "1.2.0"; longVersionCode = 120 }
        // Target 121 is above the installed 120, so the first package-replaced broadcast posts
        // nothing.
        state.edit().putLong("target", 121).commit()
        deliver(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(text())
        info.longVersionCode = 121
        deliver(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("Application updated", text())
        // The title joins the app name, the version name and the build in parentheses. Reaching
        // the target also removes it.
        assertEquals("Acme Tunnel • 1.2.0 (121)", shadowOf(manager).getNotification(41081).extras.getString(Notification.EXTRA_TITLE))
        assertFalse(state.contains("target"))
    }
}
