/*
 * Robolectric tests of the APK download and install platform calls over DownloadManager. They
 * cover recording, querying and cancelling a download, installing on completion, the preconditions
 * of the install calls, and the permission queries and requests. platform and send call the
 * plugin, deliver sends a broadcast, and shadows set the download status, the install permission
 * and battery optimization.
 */
package app.vpn

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.solvinix.client.Application
import com.solvinix.client.start.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Host.launch().also { clearFileProviderRoots() }
    private val screen = shadowOf(activity)
    private val manager = app.getSystemService(DownloadManager::class.java)!!
    /**
     * Where the plugin records download_id, version, apk_path and pending_install_download_id.
     */
    private val prefs = app.getSharedPreferences("solvinix_updater", Context.MODE_PRIVATE)
    private val packages = shadowOf(app.packageManager)
    /**
     * The FileProvider URI that the installer is started with for a.apk in the downloads root.
     */
    private val installer = "content://com.solvinix.client.fileprovider/downloads/a.apk"

    // Enqueues a.apk, gives its id and file. Android numbers downloads from 1, Robolectric from 0: another app takes 0.
    private fun enqueue(status: Int = DownloadManager.STATUS_SUCCESSFUL): Pair<Long, File> {
        manager.enqueue(DownloadManager.Request(Uri.parse("https://other.example/")))
        val reply = platform("enqueue_apk_download", mapOf("url" to "https://updates.example/a.apk", "fileName" to "a.apk", "version" to "1.2")).value as Map<*, *>
        // The status is set on the shadow request after enqueue, so the plugin sees it on its next
        // query or completion.
        shadowOf(shadowOf(manager).getRequest(reply["id"] as Long)).status = status
        return reply["id"] as Long to File(reply["path"] as String)
    }
    private fun completed(id: Long) = deliver(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    private fun install(method: String, vararg args: Pair<String, Any>) = platform(method, mapOf(*args)).value as Map<*, *>

    @Test
    fun downloadIsRecordedQueriedAndCancelled() {
        val (id, file) = enqueue(DownloadManager.STATUS_RUNNING)
        // Enqueue records the id, version and path at once, before the download finishes.
        assertEquals(listOf(id, "1.2", file.path), listOf(prefs.getLong("download_id", 0), prefs.getString("version", null), prefs.getString("apk_path", null)))
        shadowOf(shadowOf(manager).getRequest(id)).apply { totalSize = 100; bytesSoFar = 40 }
        // localUri is the file URI of the recorded path, and reason is 0 while the download runs
        // with 40 of 100 bytes.
        val running = mapOf("status" to "running", "reason" to 0, "localUri" to "file://${file.path}", "bytesDownloaded" to 40L, "totalBytes" to 100L)
        assertEquals(running, platform("query_download_status", mapOf("id" to id)).value)
        // The active-download query returns the same map plus the recorded id.
        assertEquals(running + ("id" to id), platform("query_active_download_status").value)
        file.writeText("apk")
        // Cancel deletes the partial file and the recorded keys, after which the active query
        // reports only unknown.
        assertEquals(true, platform("cancel_apk_download", emptyMap<String, Any>()).value)
        assertFalse(file.exists() || prefs.contains("download_id") || prefs.contains("apk_path"))
        assertEquals(mapOf("status" to "unknown"), platform("query_active_download_status").value)
    }

    @Test
    fun completedDownloadInstallsOnlyWhenRecordedSuccessfulAndAllowed() {
        val (failed, _) = enqueue(DownloadManager.STATUS_FAILED)
        // Neither the failed download nor an id that was never recorded (id + 1) starts any
        // activity.
        completed(failed)
        val (id, file) = enqueue()
        file.apply { parentFile!!.mkdirs() }.writeText("apk")
        completed(id + 1)
        assertNull(shadowOf(app).nextStartedActivity)
        packages.setCanRequestPackageInstalls(false)
        // Without install permission, completion opens the unknown-sources settings and keeps the
        // id as pending_install_download_id.
        completed(id)
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(app).nextStartedActivity.action)
        assertEquals(id, prefs.getLong("pending_install_download_id", 0))
        packages.setCanRequestPackageInstalls(true)
        // With permission granted, the next completed download starts the installer and clears
        // both recorded ids.
        val (next, nextFile) = enqueue()
        nextFile.writeText("apk")
        completed(next)
        assertEquals("android.intent.action.INSTALL_PACKAGE" to installer, shadowOf(app).nextStartedActivity.run { action to data.toString() })
        assertFalse(prefs.contains("download_id") || prefs.contains("pending_install_download_id"))
    }

    @Test
    fun installCallsNeedFileActivityAndPermission() {
        val (id, file) = enqueue()
        // The path is recorded but the file does not exist yet, so install refuses with
        // file_not_found.
        assertEquals("file_not_found", install("install_apk", "path" to file.path)["error"])
        file.apply { parentFile!!.mkdirs() }.writeText("apk")
        packages.setCanRequestPackageInstalls(false)
        // Without permission it opens the settings page for this app, package:<name>, and reports
        // needsPermission.
        assertEquals(mapOf("started" to false, "needsPermission" to true), install("install_apk", "path" to file.path))
        assertEquals("package:${app.packageName}", screen.nextStartedActivity.data.toString())
        packages.setCanRequestPackageInstalls(true)
        assertEquals(mapOf("started" to true, "needsPermission" to false), install("install_apk", "path" to file.path))
        assertEquals(installer, screen.nextStartedActivity.data.toString())
        // With apk_path removed, install_downloaded_apk still starts from the given id.
        prefs.edit().remove("apk_path").commit()
        assertEquals(true, install("install_downloaded_apk", "id" to id)["started"])
        activity.plugin.onDetachedFromActivity()
        assertEquals("activity_unavailable", install("install_apk", "path" to file.path)["error"])
    }

    @Test
    fun permissionCallsAnswerBothWays() {
        // Runs every check once denied and once allowed. request_install_packages_permission
        // replies true either way and opens the settings only when install is not allowed.
        for (allowed in listOf(false, true)) {
            screen.clearNextStartedActivities()
            shadowOf(Application.powerManager).setIgnoringBatteryOptimizations(app.packageName, allowed)
            packages.setCanRequestPackageInstalls(allowed)
            val answers = listOf("is_ignoring_battery_optimizations", "can_request_package_installs", "request_install_packages_permission")
            assertEquals(listOf(allowed, allowed, true), answers.map { platform(it).value })
            assertEquals(if (allowed) null else "android.settings.MANAGE_UNKNOWN_APP_SOURCES", screen.nextStartedActivity?.action)

            val battery = send("request_ignore_battery_optimizations")
            val asked = screen.nextStartedActivityForResult.intent
            assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", asked.action)
            // The battery request resolves with the result of the settings screen: RESULT_OK gives
            // true and RESULT_CANCELED gives false.
            screen.receiveResult(asked, if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            assertEquals(allowed, battery.value)

            // Notifications are denied at the start of each round, so the request has to go
            // through the permission screen.
            shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
            assertEquals(false, platform("has_notification_permission").value)
            val notify = send("request_notification_permission")
            // Android answers the permission screen that requestPermissions starts with names and results.
            val request = screen.nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            val answer = if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The result carries the requested names with one grant or denial, and the pending
            // request resolves to match it.
            screen.receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(answer)))
            assertEquals(allowed, notify.value)
        }
        // Once the permission is granted, both the check and the request reply true directly.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertEquals(true, platform("has_notification_permission").value)
        assertEquals(true, platform("request_notification_permission").value)
    }
}
