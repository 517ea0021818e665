/*
 * Drives the platform channel of the MainActivity that Host.launch() starts, and checks TCP
 * latency probing, the list of network apps and their icons, and log export to a folder path, to a
 * picked document tree or to app storage. It also checks the package_added notice sent to Dart.
 * Fake packages go into Robolectric's package manager through install. Most calls reply at once
 * through platform. A tree export waits for the folder picker, so it is started with send, and its
 * reply fills only after the activity result is delivered.
 */
package app.vpn

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Base64
import com.solvinix.client.start.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlatformToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh MainActivity and fresh
     * per-test state.
     */
    private val activity = Host.launch()
    private val packages = shadowOf(app.packageManager)
    /**
     * A single log entry whose name holds a slash: path exports turn it into core_1.log, while
     * tree exports keep core/1.log as the display name.
     */
    private val log = listOf(mapOf("name" to "core/1.log", "bytes" to "started".toByteArray()))

    /**
     * The label goes in nonLocalizedLabel, which becomes the reply's "name". The system flag
     * becomes "is-system-app". Each vararg is one requested permission.
     */
    private fun install(name: String, label: String, system: Boolean, vararg permissions: String) = packages.installPackage(PackageInfo().apply {
        packageName = name
        requestedPermissions = arrayOf(*permissions)
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0 }
    })

    @Test
    fun tcpLatencyMeasuresAListeningPortAndTimesOutOnAClosedOne() {
        // Port 0 lets the OS pick a free loopback port, and the server listens on it until the use
        // block closes it.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val reply = platform("tcp_latency", mapOf("host" to "127.0.0.1", "port" to server.localPort, "attempts" to 3)).value as Map<*, *>
            val samples = reply["samples"] as List<*>
            // Three attempts give three samples. latencyMs must equal the smallest sample after
            // the first one, so the first sample never sets the result.
            assertEquals(listOf(3, samples.drop(1).minOf { it as Long }, "native-tcp-connect"), listOf(samples.size, reply["latencyMs"], reply["method"]))
        }
        // The socket is closed as soon as its port is read, so nothing listens on that port
        // afterwards.
        val closed = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        val reply = platform("tcp_latency", mapOf("host" to "127.0.0.1", "port" to closed, "attempts" to 2, "timeoutMillis" to 250))
        // When no attempt connects within 250 ms, the reply has empty samples, method "timeout",
        // and latencyMs of 65000.
        assertEquals(mapOf("latencyMs" to 65000, "samples" to emptyList<Long>(), "method" to "timeout"), reply.value)
    }

    @Test
    fun installedPackagesAreTheNetworkAppsSortedWithoutThisApp() {
        install("com.b", "beta", false, Manifest.permission.INTERNET)
        install("com.c", "Charlie", false, Manifest.permission.INTERNET)
        install("com.a", "Alpha", false, Manifest.permission.INTERNET)
        install("com.offline", "Offline", false, Manifest.permission.CAMERA)
        // The system package appears in the expected list even though it requests no permissions.
        // com.offline, which requests only CAMERA, is left out. The order is by label ignoring
        // case, so "beta" falls between "Android System" and "Charlie".
        install("android", "Android System", true)
        assertEquals(
            """[{"package-name":"com.a","name":"Alpha","is-system-app":false},""" +
                """{"package-name":"android","name":"Android System","is-system-app":true},""" +
                """{"package-name":"com.b","name":"beta","is-system-app":false},""" +
                """{"package-name":"com.c","name":"Charlie","is-system-app":false}]""",
            platform("get_installed_packages").value,
        )
        packages.setApplicationIcon("com.a", BitmapDrawable(app.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        // The icon reply is a Base64 string of image bytes, and BitmapFactory must be able to
        // decode it back into the 4x4 bitmap.
        val png = Base64.decode(platform("get_packages_icon", mapOf("packageName" to "com.a")).value as String, Base64.DEFAULT)
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))
    }

    @Test
    fun logsExportToLocationsAndPaths() {
        // The locations are exactly two: the first external files dir and its Downloads subdir,
        // both reported as not removable.
        assertEquals(
            """[{"label":"Internal storage","path":"${activity.getExternalFilesDirs(null)[0]}","removable":false},""" +
                """{"label":"Downloads","path":"${activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}","removable":false}]""",
            platform("list_log_export_locations").value,
        )

        val dir = File(app.cacheDir, "logs")
        val args = mapOf("path" to dir.path, "files" to log)
        assertEquals(listOf(File(dir, "core_1.log").path), platform("export_text_files_to_path", args).value)
        // Exporting the same name again adds a -1 suffix instead of overwriting the file written
        // just before.
        assertEquals(listOf(File(dir, "core_1-1.log").path), platform("export_text_files_to_path", args).value)
        assertEquals("started", File(dir, "core_1-1.log").readText())
        // An empty file list writes nothing and replies with an empty list.
        assertEquals(emptyList<String>(), platform("export_text_files_to_path", mapOf("path" to dir.path, "files" to emptyList<Any>())).value)
        // A blank path is refused with an error code, not a value.
        assertEquals("INVALID_PATH", platform("export_text_files_to_path", mapOf("path" to " ", "files" to log)).code)
    }

    // A document provider's createDocument: it names the new document; the test holds its stream.
    class Tree : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            putParcelable(DocumentsContract.EXTRA_URI, Uri.parse("content://tree.test/document/" + extras!!.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)))
        }
        override fun onCreate() = true
        /**
         * The other provider methods are stubs that return null or 0.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun logsExportToAChosenTreeOrAppStorage() {
        // Registers Tree under authority tree.test, so DocumentsContract calls for that authority
        // reach it.
        Robolectric.setupContentProvider(Tree::class.java, "tree.test")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://tree.test/document/core/1.log"), written)
        // The reply stays empty until the folder picker started by this call returns a result.
        val export = send("export_text_files_to_tree", mapOf("files" to log))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // While the first export waits on the picker, a second tree export is refused with
        // EXPORT_IN_PROGRESS.
        assertEquals("EXPORT_IN_PROGRESS", platform("export_text_files_to_tree", mapOf("files" to log)).code)
        val tree = DocumentsContract.buildTreeDocumentUri("tree.test", "root")
        // Delivering RESULT_OK with a tree URI resumes the pending export. It writes through
        // Tree's URI, and its reply lists the display names written.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(listOf("core/1.log"), export.value)
        assertEquals("started", written.toString())

        // With activity checking on, a picker intent that no activity resolves fails, and the
        // export then writes to Example-App-logs in app storage instead.
        shadowOf(app).checkActivities(true)
        val stored = platform("export_text_files_to_tree", mapOf("files" to log)).value as List<*>
        assertEquals(File(activity.getExternalFilesDirs(null)[0], "Example-App-logs/core_1.log").path, stored.single())
        // Once the plugin is detached from the activity, a tree export answers
        // ACTIVITY_UNAVAILABLE.
        activity.plugin.onDetachedFromActivity()
        assertEquals("ACTIVITY_UNAVAILABLE", platform("export_text_files_to_tree", mapOf("files" to log)).code)
    }

    @Test
    fun newNetworkAppIsToldToDartOnlyInPerAppMode() {
        install("com.net", "Net", false, Manifest.permission.INTERNET)
        install("com.offline", "Offline", false)
        // Sends the PACKAGE_ADDED broadcast, then pumps Host so any work it posts runs before the
        // next check.
        fun added(name: String, replacing: Boolean = false) {
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$name")).putExtra(Intent.EXTRA_REPLACING, replacing))
            Host.pump()
        }
        // Collects the package_added calls to Dart as pairs of channel and arguments.
        fun told() = Host.dart().invoked.filter { it.value.method == "package_added" }.map { it.key to it.value.arguments }
        // This add happens before per-app mode is set, and the empty list asserted later shows it
        // told Dart nothing.
        added("com.net")
        try {
            AppPrefs.getPrefs().edit().putString("flutter.per_app_proxy_mode", "include").commit()
            added("com.net", replacing = true)
            added("com.offline")
            // In "include" mode, neither a replacing update nor an app without INTERNET permission
            // is told to Dart.
            assertEquals(emptyList<Any>(), told())
            added("com.net")
            assertEquals(listOf("com.solvinix.app/method" to "com.net"), told())
        } finally {
            AppPrefs.getPrefs().edit().remove("flutter.per_app_proxy_mode").commit()
        }
    }
}
