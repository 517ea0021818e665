/*
 * Bridges a Flutter method channel to Android services for app updates, update notifications,
 * runtime permissions, log export, installed-package queries and TCP latency probing. onMethodCall
 * dispatches by method name, and the carrier_apk_* calls go through handleCarrierCall, which
 * drives one staged APK record in stageStore from begin through configure, append, finish and
 * install, with verifyApk checking the archive before it is finished or launched. A second update
 * path uses DownloadManager and keeps its download id, version and APK path in shared preferences;
 * clearDownload, the query calls and InstallDownloadedApk read those keys back. Requests that need
 * a user round trip park their MethodChannel.Result in a field, and onActivityResult or
 * onRequestPermissionsResult completes it later, so the activity must be attached and these
 * listeners registered first. Slow work such as latency probing and listing installed apps runs in
 * coroutines so the handler returns at once.
 */
package app.vpn

import app.json.JsonEncoder
import app.update.AppContextHolder
import app.vpn.UpdateNotifier.showUpdateNotification
import app.vpn.UpdateNotifier.updateStates as updateNotificationPhases
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Base64
import androidx.core.content.FileProvider
import com.google.gson.annotations.SerializedName
import com.solvinix.client.Application
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMethodCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One instance serves both the engine and the activity, so a Result parked by a channel call can
 * be completed by the activity or permission callback on this same object.
 */
class CarrierUpdatePlugin : MethodChannel.MethodCallHandler,
    ActivityAware,
    FlutterPlugin,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {

    companion object {
        /**
         * Shared encoder that turns the export location list into the value returned over the
         * channel.
         */
        @JvmField
        val encoder = JsonEncoder()

        /**
         * Request codes let onActivityResult and onRequestPermissionsResult tell which pending
         * Result a callback belongs to, so each value must differ from the other two.
         */
        private const val REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 44
        private const val REQUEST_POST_NOTIFICATIONS = 45
        private const val REQUEST_EXPORT_LOGS = 46
    }

    /**
     * Created in onAttachedToEngine; its handler is cleared again in onDetachedFromEngine.
     */
    var channel: MethodChannel? = null
    /**
     * Set on attach and reattach and cleared on both detach paths; handlers that need it check for
     * null and answer with false or activity_unavailable instead.
     */
    var activity: Activity? = null

    /**
     * Assigned just before the battery optimization settings screen is started and completed in
     * onActivityResult under REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
     */
    lateinit var ignoreRequestResult: MethodChannel.Result
    /**
     * Holds the caller's Result between requestPermissions and onRequestPermissionsResult, which
     * sets it back to null after answering.
     */
    var notificationPermissionResult: MethodChannel.Result? = null
    /**
     * Non-null while a document-tree picker is open; a second tree export is refused with
     * EXPORT_IN_PROGRESS until this is cleared.
     */
    var exportResult: MethodChannel.Result? = null
    /**
     * Files waiting for the picked folder; it is always reset together with exportResult.
     */
    var pendingExportFiles: List<ExportFile> = emptyList()

    /**
     * Created on first use over the app's files directory; every stage record edit in this class
     * that takes a lock synchronizes on this object.
     */
    private val stageStore by lazy { UpdateStage(AppContextHolder.context.filesDir) }

    var attached = false

    /**
     * Opens a plain TCP connection up to `attempts` times, each bounded by timeoutMillis, and
     * records the duration of every successful connect in milliseconds. Example: samples [40, 22,
     * 25] drop the first, so latencyMs is 22; a single sample [40] is used as is.
     */
    fun measureTcpLatency(host: String, port: Int, attempts: Int, timeoutMillis: Int): Map<String, Any> {
        val samples = ArrayList<Long>()
        repeat(attempts) {
            val started = System.nanoTime()
            try {
                // use closes the socket as soon as connect returns, so each sample covers only the
                // connect handshake.
                Socket().use { it.connect(InetSocketAddress(host, port), timeoutMillis) }
                // coerceAtLeast(1) stops a sub-millisecond connect from being reported as 0.
                samples.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started).coerceAtLeast(1L))
            } catch (error: Exception) {
                // A failed attempt simply yields no sample.
            }
        }
        if (samples.isNotEmpty()) {
            // The first sample is left out when there are more, it includes connection warm-up.
            val latency = (if (samples.size > 1) samples.drop(1) else samples).minOrNull()
                ?: samples.minOrNull()
                ?: 65000L
            // samples still holds every measured value, including the first one left out of
            // latencyMs.
            return mapOf(
                "latencyMs" to latency,
                "samples" to samples,
                "method" to "native-tcp-connect",
            )
        }
        // When no attempt connected, 65000 is reported with method "timeout" so the caller can
        // tell it apart from a measured value.
        return mapOf(
            "latencyMs" to 65000,
            "samples" to emptyList<Long>(),
            "method" to "timeout",
        )
    }

    /**
     * Clears the DownloadManager-based update: removes the download entry, deletes the stored APK
     * file and drops the saved keys. A null id falls back to the stored download_id, used only
     * when it is positive; with nothing stored, no download is removed, but the file and keys are
     * still cleared.
     */
    fun clearDownload(id: Long?) {
        val context = AppContextHolder.context
        val prefs = context.getSharedPreferences("solvinix_updater", Context.MODE_PRIVATE)
        val downloadId = id ?: prefs.getLong("download_id", -1L).takeIf { it > 0L }
        if (downloadId != null && downloadId > 0L) {
            // runCatching keeps a failed removal from stopping the file delete and the key cleanup
            // below.
            runCatching { context.getSystemService(DownloadManager::class.java)!!.remove(downloadId) }
        }
        val path = prefs.getString("apk_path", null)
        if (path != null && !path.isBlank()) {
            runCatching { File(path).delete() }
        }
        // apply writes the removals asynchronously; readers in this process see them at once
        // through the same preferences object.
        prefs.edit()
            .remove("download_id")
            .remove("pending_install_download_id")
            .remove("version")
            .remove("apk_path")
            .apply()
    }

    /**
     * Hands the APK to the system installer through a content URI from the app's FileProvider
     * authority, which is the package name plus ".fileprovider". The clipData together with
     * FLAG_GRANT_READ_URI_PERMISSION lets the installer read the file. All callers in this class
     * run it on the UI thread.
     */
    fun launchInstaller(activity: Activity, file: File) {
        val context = AppContextHolder.context
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent("android.intent.action.INSTALL_PACKAGE")
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.clipData = ClipData.newUri(activity.contentResolver, "Example App update", uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }

    /**
     * Adds a directory keyed by its absolute path, so the first label given to a path wins and
     * later duplicates are ignored; a null directory is skipped. The LinkedHashMap keeps insertion
     * order for the returned list.
     */
    fun addExportLocation(
        locations: LinkedHashMap<String, ExportLocation>,
        label: String,
        directory: File?,
        removable: Boolean,
    ) {
        if (directory == null) return
        val path = directory.absolutePath
        if (locations.containsKey(path)) return
        locations[path] = ExportLocation(label, path, removable)
    }

    /**
     * Reads one DownloadManager row and maps it to the channel's status shape. A missing row gives
     * status "unknown" with reason 0; missing columns give status failed, reason 0, a null
     * localUri and -1 for both sizes. The cursor is closed by use even when returning from inside
     * it.
     */
    fun queryDownload(id: Long): Map<String, Any?> {
        val manager = AppContextHolder.context.getSystemService(DownloadManager::class.java)!!
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) {
                return mapOf("status" to "unknown", "reason" to 0)
            }
            val statusIndex = cursor.getColumnIndex("status")
            val reasonIndex = cursor.getColumnIndex("reason")
            val bytesIndex = cursor.getColumnIndex("bytes_so_far")
            val totalIndex = cursor.getColumnIndex("total_size")
            val localUriIndex = cursor.getColumnIndex("local_uri")
            // A row without a status column is reported as failed rather than unknown.
            val status = if (statusIndex >= 0) cursor.getInt(statusIndex) else DownloadManager.STATUS_FAILED
            val reason = if (reasonIndex >= 0) cursor.getInt(reasonIndex) else 0
            val statusName = when (status) {
                DownloadManager.STATUS_PENDING -> "pending"
                DownloadManager.STATUS_RUNNING -> "running"
                DownloadManager.STATUS_PAUSED -> "paused"
                DownloadManager.STATUS_SUCCESSFUL -> "successful"
                DownloadManager.STATUS_FAILED -> "failed"
                else -> "unknown"
            }
            return mapOf(
                "status" to statusName,
                "reason" to reason,
                "localUri" to (if (localUriIndex >= 0) cursor.getString(localUriIndex) else null),
                "bytesDownloaded" to (if (bytesIndex >= 0) cursor.getLong(bytesIndex) else -1L),
                "totalBytes" to (if (totalIndex >= 0) cursor.getLong(totalIndex) else -1L),
            )
        }
    }

    /**
     * Runs the staged update protocol; any exception thrown here reaches onMethodCall, which
     * reports it as CARRIER_UPDATE_REJECTED. Arguments that are not a map become an empty map, so
     * the required casts below fail and the call is rejected.
     */
    fun handleCarrierCall(call: MethodCall, result: MethodChannel.Result) {
        val body = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
        val token = body["token"] as? String
        when (call.method) {
            "carrier_apk_begin" -> {
                // Absent forceReinstall means false; any non-Boolean value makes require throw and
                // the call is rejected.
                val forceReinstall = body["forceReinstall"] ?: false
                require(forceReinstall is Boolean)
                // Any DownloadManager-based download and its APK are cleared before a stage is
                // created or reused.
                clearDownload(null)
                val url = body["url"] as String
                val version = (body["version"] as Number).toLong()
                // The lock makes the origin check, the lookup and the creation one step with
                // respect to the other locked record edits, so two begin calls cannot both create
                // a stage.
                val snapshot = synchronized(stageStore) {
                    val candidate = URI.create(url)
                    // Only https on the approved host, on the default port or 443, without user
                    // info or fragment and with a positive version, is accepted; anything else is
                    // rejected before a file is created.
                    if (candidate.scheme != "https" || candidate.host != "updates.example" ||
                        candidate.port !in listOf(-1, 443) || candidate.userInfo != null || candidate.fragment != null ||
                        version <= 0
                    ) {
                        throw IOException("unapproved stage origin/version")
                    }
                    // A null token loads the current record; an empty result is taken to mean no
                    // stage exists yet.
                    val stored = stageStore.readProperties(null)
                    if (stored.isEmpty()) {
                        // 32 random bytes are hex-encoded into a 64-character token that names the
                        // staging file and identifies the record. Example: a byte of -1 masked
                        // with 255 gives 255, written as "ff".
                        val generated = ByteArray(32).also { SecureRandom().nextBytes(it) }
                        val generatedToken = generated.joinToString("") {
                            "%02x".format(Locale.ROOT, it.toInt() and 255)
                        }
                        val file = File(stageStore.stageDir, "$generatedToken.apk")
                        // createNewFile returns false for an existing file, so a colliding name is
                        // rejected rather than reused.
                        if (!file.createNewFile()) {
                            throw IOException("stage already exists")
                        }
                        // A new record starts paused with total 0 and an empty etag; configure
                        // must set the real length before data is appended.
                        val record = Properties().also {
                            it["token"] = generatedToken
                            it["url"] = url
                            it["version"] = version.toString()
                            it["status"] = "paused"
                            it["forceReinstall"] = forceReinstall.toString()
                            it["total"] = "0"
                            it["etag"] = ""
                        }
                        // If the record cannot be written, the empty staging file is deleted so no
                        // file is left without a record.
                        try {
                            stageStore.writeRecord(record)
                        } catch (error: IOException) {
                            file.delete()
                            throw error
                        }
                        // The snapshot is read back through the store so it has the same shape any
                        // later query gets.
                        stageStore.readProperties(generatedToken)
                    } else {
                        // An existing stage is reused only when url, version and forceReinstall
                        // all match it; any difference is rejected, so repeating the same begin
                        // returns the same token.
                        if (url != stored.getProperty("url") || version.toString() != stored.getProperty("version") ||
                            forceReinstall != stored.getProperty("forceReinstall", "false").toBoolean()
                        ) {
                            throw IOException("another update owns stage")
                        }
                        stored
                    }
                }
                result.success(statusForCarrierToken(snapshot.getProperty("token")))
            }

            "carrier_apk_query" -> result.success(statusForCarrierToken(token))
            "carrier_apk_configure" -> {
                requireNotNull(token)
                val total = (body["total"] as Number).toLong()
                val etag = body["etag"] as String
                val offset = (body["offset"] as Number).toLong()
                synchronized(stageStore) {
                    val record = stageStore.readProperties(token)
                    // total must lie in 1..536870912 bytes (512 shl 20), offset must equal the
                    // recorded bytes and must not exceed total. Example: recorded bytes 1048576
                    // with offset 1048576 and total 2097152 passes; offset 0 against recorded
                    // 1048576 fails.
                    if (total <= 0 || total > 512L shl 20 ||
                        offset != java.lang.Long.parseLong(record.getProperty("bytes")) || offset > total
                    ) {
                        throw IOException("invalid stage length")
                    }
                    // The validator is limited to 256 characters and may not contain CR or LF.
                    if (etag.length > 256 || '\n' in etag || '\r' in etag) {
                        throw IOException("invalid entity validator")
                    }
                    // A resumed download must continue the same strong-validated entity.
                    if (offset > 0 && (!etag.startsWith("\"") || !etag.endsWith("\"") ||
                            etag.startsWith("W/") || etag != record.getProperty("etag") ||
                            total != java.lang.Long.parseLong(record.getProperty("total")))
                    ) {
                        // Example: resuming at offset 4096 with W/"a1" fails as weak; "a1" in
                        // quotes passes only if the record holds the same tag and the same total.
                        throw IOException("resumed entity differs")
                    }
                    // path and bytes are not written from here; the status read afterwards takes
                    // bytes from what readProperties returns.
                    record.remove("path")
                    record.remove("bytes")
                    record["total"] = total.toString()
                    record["etag"] = etag
                    record["status"] = "paused"
                    stageStore.writeRecord(record)
                    stageStore.readProperties(token)
                }
                result.success(statusForCarrierToken(token))
            }

            "carrier_apk_append" -> {
                requireNotNull(token)
                val offset = (body["offset"] as Number).toLong()
                val bytes = body["bytes"] as ByteArray
                stageStore.appendChunk(token, offset, bytes)
                result.success(true)
            }

            "carrier_apk_finish" -> {
                requireNotNull(token)
                val file = stageStore.getCompletedFile(token)
                verifyApk(file, token)
                stageStore.finish(token)
                result.success(statusForCarrierToken(token))
            }

            "carrier_apk_reset" -> {
                requireNotNull(token)
                synchronized(stageStore) {
                    val r = stageStore.readProperties(token)
                    RandomAccessFile(stageStore.tokenFile(token), "rw").use { it.setLength(0) }
                    r.remove("path")
                    r.remove("bytes")
                    r["status"] = "paused"
                    r["total"] = "0"
                    r["etag"] = ""
                    stageStore.writeRecord(r)
                }
                result.success(statusForCarrierToken(token))
            }

            "carrier_apk_fail" -> {
                requireNotNull(token)
                synchronized(stageStore) {
                    val r = stageStore.readProperties(token)
                    r.remove("path")
                    r.remove("bytes")
                    r["status"] = "failed"
                    stageStore.writeRecord(r)
                }
                result.success(statusForCarrierToken(token))
            }

            "carrier_apk_cancel" -> {
                stageStore.cancel(token)
                result.success(true)
            }

            "carrier_apk_install" -> {
                requireNotNull(token)
                verifyApk(stageStore.getPreparedFile(token), token)
                val current = activity
                if (current == null) {
                    result.success(mapOf("started" to false, "error" to "activity_unavailable"))
                    return
                }
                current.runOnUiThread {
                    try {
                        launchInstaller(current, stageStore.getPreparedFile(token))
                        result.success(mapOf("started" to true))
                    } catch (error: Exception) {
                        // Errors from the installer launch use the same error code as the other
                        // carrier failures.
                        result.error("CARRIER_UPDATE_REJECTED", UpdateStage.errorCodeOf(error), null)
                    }
                }
            }
        }
    }

    /**
     * Compares the staged archive with the installed app, reading signing certificates on API 28
     * and later and the older signatures elsewhere. Any mismatch throws IllegalStateException,
     * which the carrier handler reports as a rejection; a debuggable archive or one without
     * application info is also rejected.
     */
    @Suppress("DEPRECATION")
    fun verifyApk(file: File, token: String) {
        val installed = AppContextHolder.packageManager.getPackageInfo(
            AppContextHolder.context.packageName,
            if (Build.VERSION.SDK_INT >= 28) android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
            else android.content.pm.PackageManager.GET_SIGNATURES
        )
        val candidate = AppContextHolder.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            if (Build.VERSION.SDK_INT >= 28) android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
            else android.content.pm.PackageManager.GET_SIGNATURES
        ) ?: throw IllegalStateException("Unparseable APK")
        val flags = candidate.applicationInfo?.flags ?: throw IllegalStateException("Check failed.")
        if (flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            throw IllegalStateException("Check failed.")
        }
        val currentCode = if (Build.VERSION.SDK_INT >= 28)
            installed.longVersionCode else installed.versionCode.toLong()
        val candidateCode = if (Build.VERSION.SDK_INT >= 28)
            candidate.longVersionCode else candidate.versionCode.toLong()
        // The expected version code comes from the stage record written by begin.
        val expectedCode = stageStore.readProperties(token).getProperty("version").toLong()
        val current = signatureHashes(installed)
        val incoming = signatureHashes(candidate)
        val forced = stageStore.readProperties(token).getProperty("forceReinstall", "false") == "true"
        // Same package, newer version (or the same one when reinstall is forced), the staged version and the same signers.
        if (installed.packageName != candidate.packageName ||
            candidateCode <= currentCode && (!forced || candidateCode != currentCode) ||
            candidateCode != expectedCode || current.isEmpty() || current != incoming
        ) {
            // Example: installed 100 and staged 101 passes; 100 against 100 passes only when
            // forced; 99 never passes. An empty installed signer set fails, so two empty sets
            // cannot match.
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * Hashes each signer certificate with SHA-256 and base64-encodes it without line breaks;
     * returning a set makes the comparison ignore signer order. Missing signer data gives an empty
     * set.
     */
    fun signatureHashes(info: PackageInfo): Set<String> {
        val signatures = when {
            Build.VERSION.SDK_INT >= 28 ->
                info.signingInfo?.apkContentsSigners

            else -> @Suppress("DEPRECATION") info.signatures
        } ?: return emptySet()
        return signatures.map {
            Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray()),
                Base64.NO_WRAP,
            )
        }.toSet()
    }

    /**
     * Runs on the channel's background task queue, so branches that touch the activity UI switch
     * threads with runOnUiThread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "carrier_apk_begin", "carrier_apk_query", "carrier_apk_configure", "carrier_apk_append",
            "carrier_apk_finish", "carrier_apk_cancel", "carrier_apk_install", "carrier_apk_reset",
            "carrier_apk_fail",
                -> try {
                handleCarrierCall(call, result)
            } catch (error: Exception) {
                // Every carrier exception, including failed casts and require checks, is turned
                // into one error code with a detail from UpdateStage.errorCodeOf.
                result.error("CARRIER_UPDATE_REJECTED", UpdateStage.errorCodeOf(error), null)
            }

            "app_update_notification" -> {
                val context = AppContextHolder.context
                val phase = call.argument<String>("phase")
                val version = call.argument<String>("version")
                val build = call.argument<Number>("build")?.toLong() ?: 0L
                val received = call.argument<Number>("received")?.toLong() ?: 0L
                val total = call.argument<Number>("total")?.toLong() ?: 0L
                if (phase in updateNotificationPhases && version != null &&
                    version.matches(Regex("[0-9A-Za-z.+() _-]{1,64}")) && build > 0
                ) {
                    val state = context.getSharedPreferences(
                        "update_notification_state",
                        Context.MODE_PRIVATE,
                    )
                    // The target build is rewritten only when it changes, and commit writes it
                    // synchronously before the notification is shown.
                    if (state.getLong("target", 0L) != build) {
                        state.edit().putLong("target", build).commit()
                    }
                    showUpdateNotification(
                        context,
                        phase!!,
                        version,
                        received.coerceAtLeast(0L),
                        total.coerceAtLeast(0L),
                    )
                }
                result.success(null)
            }

            "app_update_notification_clear" -> {
                val context = AppContextHolder.context
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(null, UpdateNotifier.UPDATE_NOTIFICATION_ID)
                context.getSharedPreferences("update_notification_state", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                result.success(null)
            }

            PlatformMethod.IsIgnoringBatteryOptimizations.methodName -> runCatching {
                result.success(
                    Application.powerManager.isIgnoringBatteryOptimizations(AppContextHolder.context.packageName)
                )
            }.onFailure { result.error("BATTERY_OPTIMIZATIONS_FAILED", it.message, null) }

            // The Result is parked and answered in onActivityResult with whether the screen
            // returned RESULT_OK; without an activity it is answered false at once.
            PlatformMethod.RequestIgnoreBatteryOptimizations.methodName -> {
                val uri = Uri.parse("package:" + AppContextHolder.context.packageName)
                val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", uri)
                ignoreRequestResult = result
                activity?.startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) ?: result.success(false)
            }

            PlatformMethod.HasNotificationPermission.methodName -> {
                // Below API 33 there is no runtime notification permission, so it counts as
                // granted.
                val granted = if (Build.VERSION.SDK_INT >= 33) {
                    AppContextHolder.context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
                        PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
                result.success(granted)
            }

            // Answers at once when no prompt is needed or possible; otherwise the Result waits for
            // onRequestPermissionsResult.
            PlatformMethod.RequestNotificationPermission.methodName -> {
                if (Build.VERSION.SDK_INT < 33) {
                    result.success(true)
                    return
                }
                if (AppContextHolder.context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    result.success(true)
                    return
                }
                val current = activity
                if (current == null) {
                    result.success(false)
                    return
                }
                notificationPermissionResult = result
                current.requestPermissions(
                    arrayOf("android.permission.POST_NOTIFICATIONS"),
                    REQUEST_POST_NOTIFICATIONS,
                )
            }

            PlatformMethod.CanRequestPackageInstalls.methodName -> {
                // Below API 26 there is no per-app install permission, so installs count as
                // allowed.
                val allowed = if (Build.VERSION.SDK_INT >= 26) {
                    AppContextHolder.packageManager.canRequestPackageInstalls()
                } else {
                    true
                }
                result.success(allowed)
            }

            // true here means the settings screen was opened or the permission was already held,
            // not that the user granted it.
            PlatformMethod.RequestInstallPackagesPermission.methodName -> {
                val current = activity
                if (current == null) {
                    result.success(false)
                    return
                }
                if (Build.VERSION.SDK_INT >= 26 && !AppContextHolder.packageManager.canRequestPackageInstalls()) {
                    val uri = Uri.parse("package:" + AppContextHolder.context.packageName)
                    val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    current.startActivity(intent)
                    result.success(true)
                    return
                }
                result.success(true)
            }

            // Clears any earlier download, deletes an existing file of the same name, then queues
            // the URL into the app's external Downloads folder and saves id, version and path for
            // the later query, cancel and install calls.
            PlatformMethod.EnqueueApkDownload.methodName -> runCatching {
                val args = call.arguments as Map<*, *>
                val url = args["url"] as String
                val fileName = args["fileName"] as? String ?: "example-app-update.apk"
                clearDownload(null)
                val context = AppContextHolder.context
                val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
                val file = File(directory, fileName)
                if (file.exists()) {
                    file.delete()
                }
                val request = DownloadManager.Request(Uri.parse(url))
                request.setTitle("Example App")
                request.setDescription("Downloading update")
                request.setMimeType("application/vnd.android.package-archive")
                request.setAllowedOverMetered(true)
                request.setAllowedOverRoaming(true)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
                val id = context.getSystemService(DownloadManager::class.java)!!.enqueue(request)
                context.getSharedPreferences("solvinix_updater", Context.MODE_PRIVATE).edit()
                    .putLong("download_id", id)
                    .putString("version", args["version"] as? String ?: "")
                    .putString("apk_path", file.absolutePath)
                    .apply()
                result.success(mapOf("id" to id, "path" to file.absolutePath))
            }.onFailure { result.error("DOWNLOAD_FAILED", it.message, null) }

            PlatformMethod.QueryDownloadStatus.methodName -> runCatching {
                val id = ((call.arguments as Map<*, *>)["id"] as Number).toLong()
                result.success(queryDownload(id))
            }.onFailure { result.error("DOWNLOAD_QUERY_FAILED", it.message, null) }

            // Uses the saved download id; when none is saved it reports "unknown", otherwise it
            // adds the id to the status map.
            PlatformMethod.QueryActiveDownloadStatus.methodName -> runCatching {
                val id = AppContextHolder.context.getSharedPreferences("solvinix_updater", Context.MODE_PRIVATE)
                    .getLong("download_id", -1L)
                if (id <= 0L) {
                    result.success(mapOf("status" to "unknown"))
                } else {
                    result.success(queryDownload(id) + mapOf("id" to id))
                }
            }.onFailure { result.error("DOWNLOAD_QUERY_FAILED", it.message, null) }

            PlatformMethod.CancelApkDownload.methodName -> runCatching {
                // The id is optional; a null id makes clearDownload fall back to the saved one.
                val id = ((call.arguments as? Map<*, *>)?.get("id") as? Number)?.toLong()
                clearDownload(id)
                result.success(true)
            }.onFailure { result.error("DOWNLOAD_CANCEL_FAILED", it.message, null) }

            PlatformMethod.TcpLatency.methodName -> {
                val args = call.arguments as Map<*, *>
                val host = args["host"] as String
                val port = (args["port"] as Number).toInt()
                // attempts is clamped to 1..10 with default 5 and timeout to 250..5000 ms with
                // default 1200. Example: attempts 50 becomes 10, timeoutMillis 100 becomes 250.
                val attempts = (args["attempts"] as? Number)?.toInt()?.coerceIn(1, 10) ?: 5
                val timeoutMillis = (args["timeoutMillis"] as? Number)?.toInt()?.coerceIn(250, 5000) ?: 1200
                // Launched on scope, so onDetachedFromEngine cancels it along with any other
                // latency job.
                scope.launch(block = TcpLatencyJob(result, this, host, port, attempts, timeoutMillis, null) as suspend CoroutineScope.() -> Unit)
            }

            // Opens the system folder picker and finishes in onActivityResult. Entries lacking a
            // String name or ByteArray bytes are dropped; if none remain, an empty list is
            // returned without opening the picker.
            PlatformMethod.ExportTextFilesToTree.methodName -> {
                val current = activity
                if (current == null) {
                    result.error("ACTIVITY_UNAVAILABLE", "Activity is not available", null)
                    return
                }
                if (exportResult != null) {
                    result.error("EXPORT_IN_PROGRESS", "Another export is already in progress", null)
                    return
                }
                val entries = (call.arguments as Map<*, *>)["files"] as? List<*> ?: emptyList<Any>()
                val files = entries.mapNotNull { item ->
                    val entry = item as? Map<*, *> ?: return@mapNotNull null
                    val name = entry["name"] as? String ?: return@mapNotNull null
                    val bytes = entry["bytes"] as? ByteArray ?: return@mapNotNull null
                    ExportFile(name, bytes)
                }
                if (files.isEmpty()) {
                    result.success(emptyList<String>())
                    return
                }
                exportResult = result
                pendingExportFiles = files
                current.runOnUiThread {
                    try {
                        current.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_EXPORT_LOGS)
                    } catch (error: Exception) {
                        // Without a document picker the files go to app storage instead.
                        exportResult = null
                        pendingExportFiles = emptyList()
                        try {
                            result.success(exportLogsToStorage(current, files))
                        } catch (exportError: Exception) {
                            result.error("EXPORT_LOGS_FAILED", exportError.message, null)
                        }
                    }
                }
            }

            // Each app-specific external directory counts as removable if the platform says so or
            // its path contains "usb"; otherwise the first is labelled internal and the rest
            // external. The Downloads folder follows, and app storage is added only when nothing
            // else was found.
            PlatformMethod.ListLogExportLocations.methodName -> {
                val context = activity
                if (context == null) {
                    result.error("ACTIVITY_UNAVAILABLE", "Activity is not available", null)
                    return
                }
                val locations = LinkedHashMap<String, ExportLocation>()
                context.getExternalFilesDirs(null).filterNotNull().forEachIndexed { index, directory ->
                    val removable = runCatching { Environment.isExternalStorageRemovable(directory) }
                        .getOrDefault(false) ||
                        directory.absolutePath.lowercase(Locale.US).contains("usb")
                    val label = when {
                        removable -> "USB / external storage"
                        index == 0 -> "Internal storage"
                        else -> "External storage"
                    }
                    addExportLocation(locations, label, directory, removable)
                }
                addExportLocation(
                    locations,
                    "Downloads",
                    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    false,
                )
                if (locations.isEmpty()) {
                    addExportLocation(locations, "App storage", context.filesDir, false)
                }
                result.success(encoder.encode(locations.values.toList()))
            }

            // Writes straight into the given directory with the same entry filtering as the picker
            // export; a blank path is refused.
            PlatformMethod.ExportTextFilesToPath.methodName -> {
                val args = call.arguments as Map<*, *>
                val path = args["path"] as? String
                if (path == null || path.isBlank()) {
                    result.error("INVALID_PATH", "Export path is empty", null)
                    return
                }
                val entries = args["files"] as? List<*> ?: emptyList<Any>()
                val files = entries.mapNotNull { item ->
                    val entry = item as? Map<*, *> ?: return@mapNotNull null
                    val name = entry["name"] as? String ?: return@mapNotNull null
                    val bytes = entry["bytes"] as? ByteArray ?: return@mapNotNull null
                    ExportFile(name, bytes)
                }
                if (files.isEmpty()) {
                    result.success(emptyList<String>())
                    return
                }
                try {
                    result.success(writeLogFiles(File(path), files))
                } catch (error: Exception) {
                    result.error("EXPORT_LOGS_FAILED", error.message, null)
                }
            }

            // Launched on GlobalScope, so the scope.cancel call in onDetachedFromEngine does not
            // cancel it.
            PlatformMethod.GetInstalledPackages.methodName ->
                GlobalScope.launch(block = InstalledAppsJob(result, null) as suspend CoroutineScope.() -> Unit)

            PlatformMethod.GetPackagesIcon.methodName -> runCatching {
                val packageName = (call.arguments as Map<*, *>)["packageName"] as String
                val icon = AppContextHolder.packageManager.getApplicationIcon(packageName)
                // The icon is drawn at its intrinsic size; a non-positive size makes createBitmap
                // throw, which ends up as PACKAGE_ICON_FAILED.
                val bitmap = Bitmap.createBitmap(icon.intrinsicWidth, icon.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                icon.setBounds(0, 0, canvas.width, canvas.height)
                icon.draw(canvas)
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                result.success(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP))
            }.onFailure { result.error("PACKAGE_ICON_FAILED", it.message, null) }

            // Installs the APK at the given path; without install permission it opens the settings
            // screen and answers needsPermission true so the caller can retry.
            PlatformMethod.InstallApk.methodName -> {
                val current = activity
                if (current == null) {
                    result.success(
                        mapOf("started" to false, "needsPermission" to false, "error" to "activity_unavailable")
                    )
                    return
                }
                val file = File((call.arguments as Map<*, *>)["path"] as String)
                if (!file.exists()) {
                    result.success(
                        mapOf("started" to false, "needsPermission" to false, "error" to "file_not_found")
                    )
                    return
                }
                if (Build.VERSION.SDK_INT >= 26 && !AppContextHolder.packageManager.canRequestPackageInstalls()) {
                    current.runOnUiThread { requestInstallPermission(current, result) }
                    return
                }
                current.runOnUiThread { startInstall(file, current, result) }
            }

            PlatformMethod.InstallDownloadedApk.methodName -> {
                val current = activity
                if (current == null) {
                    result.success(
                        mapOf("started" to false, "needsPermission" to false, "error" to "activity_unavailable")
                    )
                    return
                }
                val id = ((call.arguments as Map<*, *>)["id"] as Number).toLong()
                val context = AppContextHolder.context
                val downloadManager = context.getSystemService(DownloadManager::class.java)!!
                val storedPath = context.getSharedPreferences("solvinix_updater", Context.MODE_PRIVATE)
                    .getString("apk_path", null)
                // A saved path is trusted only if the file exists and is not empty; otherwise
                // DownloadManager's local_uri is used, and only when it is a file URI.
                val storedFile = storedPath?.takeIf { !it.isBlank() }?.let { File(it) }
                val file = if (storedFile != null && storedFile.exists() && storedFile.length() > 0L) {
                    storedFile
                } else {
                    // Fall back to the location DownloadManager reports for the download.
                    downloadManager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                        if (cursor == null || !cursor.moveToFirst()) return@use null
                        val index = cursor.getColumnIndex("local_uri")
                        if (index < 0) return@use null
                        val localUri = cursor.getString(index) ?: return@use null
                        val uri = Uri.parse(localUri)
                        if (uri.scheme != "file") return@use null
                        val path = uri.path ?: return@use null
                        File(path).takeIf { it.exists() && it.length() > 0L }
                    }
                }
                if (file == null) {
                    result.success(
                        mapOf("started" to false, "needsPermission" to false, "error" to "file_not_found")
                    )
                    return
                }
                if (Build.VERSION.SDK_INT >= 26 && !AppContextHolder.packageManager.canRequestPackageInstalls()) {
                    current.runOnUiThread { requestInstallPermission(current, result) }
                    return
                }
                current.runOnUiThread { startInstall(file, current, result) }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Opens the unknown-sources settings screen for this package and answers right away, before
     * the user decides.
     */
    private fun requestInstallPermission(activity: Activity, result: MethodChannel.Result) {
        val uri = Uri.parse("package:" + activity.packageName)
        activity.startActivity(Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri))
        result.success(mapOf("started" to false, "needsPermission" to true))
    }

    /**
     * Launch errors are returned as a success map with started false and the message, not as a
     * channel error.
     */
    private fun startInstall(file: File, activity: Activity, result: MethodChannel.Result) {
        try {
            launchInstaller(activity, file)
            result.success(mapOf("started" to true, "needsPermission" to false))
        } catch (error: Exception) {
            result.success(mapOf("started" to false, "needsPermission" to false, "error" to error.message))
        }
    }

    /**
     * Maps the stage record to the same shape queryDownload uses; an empty record gives status
     * "unknown" with reason 0.
     */
    fun statusForCarrierToken(token: String?): Map<String, Any?> {
        val properties = stageStore.readProperties(token)
        if (properties.isEmpty()) {
            return mapOf("status" to "unknown", "reason" to 0)
        }
        return mapOf(
            "carrierToken" to properties.getProperty("token"),
            "url" to properties.getProperty("url"),
            "version" to properties.getProperty("version"),
            "etag" to properties.getProperty("etag"),
            "forceReinstall" to properties.getProperty("forceReinstall", "false").toBoolean(),
            "status" to properties.getProperty("status"),
            "reason" to 0,
            "bytesDownloaded" to properties.getProperty("bytes").toLong(),
            "totalBytes" to properties.getProperty("total").toLong(),
        )
    }

    /**
     * Returns the same lazily created store instance this plugin uses.
     */
    fun downloadStore() = stageStore

    /**
     * Creates the directory if needed and writes each file, returning absolute paths in input
     * order. Characters \ / : * ? " < > | become "_", and an empty name gets a default. Example:
     * if "app.log" exists, "app-1.log" and then "app-2.log" are tried; ".hidden" has its dot at
     * index 0, so it becomes ".hidden-1".
     */
    fun writeLogFiles(directory: File, files: List<ExportFile>): List<String> {
        if (!directory.exists() && !directory.mkdirs()) error("Cannot create ${directory.absolutePath}")
        return files.map { file ->
            val raw = file.name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
            val base = raw.ifEmpty { "example-app-log.txt" }
            var target = File(directory, base)
            if (target.exists()) {
                val dot = base.lastIndexOf('.')
                val stem = if (dot > 0) base.substring(0, dot) else base
                val ext = if (dot > 0) base.substring(dot) else ""
                var i = 1
                while (target.exists()) target = File(directory, "$stem-$i$ext").also { i += 1 }
            }
            target.outputStream().use { it.write(file.bytes) }
            target.absolutePath
        }
    }

    /**
     * Prefers the first removable or "usb" external directory, then the first external one, then
     * internal storage, and writes into a fixed subfolder there.
     */
    fun exportLogsToStorage(activity: Activity, files: List<ExportFile>): List<String> {
        val dirs = activity.getExternalFilesDirs(null).filterNotNull()
        val target = (dirs.firstOrNull {
            runCatching { Environment.isExternalStorageRemovable(it) }.getOrDefault(false) ||
                it.absolutePath.lowercase(Locale.US).contains("usb")
        } ?: dirs.firstOrNull() ?: activity.filesDir).resolve("Example-App-logs")
        return writeLogFiles(target, files)
    }

    /**
     * Returns true for this plugin's request codes so the embedding stops offering the result to
     * other listeners.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?,
    ): Boolean {
        when (requestCode) {
            REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> {
                ignoreRequestResult.success(resultCode == Activity.RESULT_OK)
                return true
            }

            REQUEST_EXPORT_LOGS -> {
                // With no pending export, the result is still claimed as handled.
                val result = exportResult ?: return true
                val files = pendingExportFiles
                // Pending state is cleared before writing, so a new export can start even if this
                // one fails.
                exportResult = null
                pendingExportFiles = emptyList()
                val treeUri = data?.data
                if (resultCode != Activity.RESULT_OK || treeUri == null) {
                    // A cancelled picker answers null, which differs from the list of names
                    // returned on success.
                    result.success(null)
                    return true
                }
                try {
                    val resolver = AppContextHolder.context.contentResolver
                    // Only the grant flags from the returned intent are kept; a failed persist
                    // attempt is ignored, since the grant from this result can still be used for
                    // this write.
                    val flags = data.flags and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                    runCatching { resolver.takePersistableUriPermission(treeUri, flags) }
                    // The tree URI is turned into the document URI of the picked folder, which
                    // createDocument needs as its parent.
                    val directory = DocumentsContract.buildDocumentUriUsingTree(
                        treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri),
                    )
                    val exportedFiles = files.map { file ->
                        val document =
                            DocumentsContract.createDocument(resolver, directory, "text/plain", file.name)
                                ?: error("Cannot create ${file.name}")
                        resolver.openOutputStream(document)?.use {
                            it.write(file.bytes)
                            it.flush()
                        } ?: error("Cannot open ${file.name}")
                        file.name
                    }
                    // The returned list holds the names that were requested for each document.
                    result.success(exportedFiles)
                } catch (error: Exception) {
                    result.error("EXPORT_LOGS_FAILED", error.message, null)
                }
                return true
            }
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ): Boolean {
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // Only the first grant is checked, since exactly one permission was requested.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            notificationPermissionResult?.success(granted)
            notificationPermissionResult = null
            return true
        }
        return false
    }

    /**
     * Registering both listeners here is what lets the parked Results be answered.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * After a configuration change the new activity is stored and the listeners are registered on
     * the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * The background task queue moves handler calls off the platform thread, which is why the
     * blocking socket and file work can run inline.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        channel = MethodChannel(
            messenger,
            "com.solvinix.app/platform",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        )
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        // Cancels latency jobs launched on scope; jobs on GlobalScope keep running.
        scope.cancel()
    }

    /**
     * SupervisorJob keeps one failed job from cancelling the others, and the IO dispatcher suits
     * the blocking socket connects.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * JSON shape of an installed app entry with hyphenated keys; the field annotations also name
     * the private properties for Gson.
     */
    data class AppItem(
        @field:SerializedName("package-name")
        private val packageName: String,

        @field:SerializedName("name")
        val name: String,

        @field:SerializedName("is-system-app")
        private val isSystemApp: Boolean,
    )

    /**
     * JSON shape of one export location as returned by ListLogExportLocations.
     */
    data class ExportLocation(
        @field:SerializedName("label") private val label: String,
        @field:SerializedName("path") private val path: String,
        @field:SerializedName("removable") private val removable: Boolean,
    )
}
