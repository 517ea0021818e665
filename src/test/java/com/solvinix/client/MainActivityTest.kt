/*
 * Checks MainActivity's method channel and the status and alert events it sends, with the service
 * mode set to "vpn" before each launch. launch subscribes to the status and alerts channels as the
 * Dart side does and keeps each event map under its channel name. start builds the arguments of a
 * start call around a temp config file. The tests cover start and stop, start failures and alerts,
 * a refused VPN consent that runs into the start timeout, and storing the public key.
 */
package com.solvinix.client

import android.app.Activity
import android.os.Looper
import android.util.Base64
import app.update.MainActivityHolder
import app.vpn.AppPrefs
import app.vpn.REQUEST_VPN_PERMISSION
import com.solvinix.client.start.Host
import core.EventType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val method = "com.solvinix.app/method"
    /**
     * Each event is kept under its channel name, in the order it arrived.
     */
    private val events = mutableMapOf<String, MutableList<Map<*, *>>>()

    // In VPN mode, with the app's channels listened to as the Dart side does.
    private fun launch() = run {
        AppPrefs.getPrefs().edit().putString("flutter.service-mode", "vpn").commit()
        AppPrefs.cachedText = null
        Host.launch().also {
            for (channel in listOf("status", "alerts")) {
                Host.dart().listenFromDart("com.solvinix.app/$channel") { events.getOrPut(channel) { mutableListOf() } += it as Map<*, *> }
            }
        }
    }

    /**
     * Throws if no status event has arrived yet.
     */
    private fun statuses() = events["status"]!!.map { it["status"] }

    /**
     * A null config gives the path "/none". filterValues drops a null grpcPort, so that key is
     * then left out entirely.
     */
    private fun start(config: String?, grpcPort: Int? = 1) = mapOf(
        "path" to (config?.let { File.createTempFile("config", ".json").apply { writeText(it) }.path } ?: "/none"),
        "name" to "Home", "debug" to true, "grpcPort" to grpcPort,
    ).filterValues { it != null }

    @Test
    fun appStartsAsTheReadmeStartDoes() {
        val activity = launch()
        assertSame(RuntimeEnvironment.getApplication(), Application.instance)
        assertSame(activity, MainActivityHolder.activity)
        assertEquals(mapOf("status" to "unknown", "reason" to 0), Host.call("com.solvinix.app/platform", "carrier_apk_query", emptyMap<String, Any>()).value)
        assertEquals("INVALID_PATH", Host.call("com.solvinix.app/platform", "export_text_files_to_path", mapOf("path" to "")).code)
        // Right after launch exactly one status has been sent: Stopped.
        assertEquals(listOf("Stopped"), statuses())
    }

    @Test
    fun startRepliesTrueWhenStartedAndStopEndsStopped() {
        launch()
        // The start reply is true only after the Started status. The port passed here is the one
        // saved as grpc_port.
        assertEquals(true, Host.call(method, "start", start("{}", 17078)).value)
        assertEquals(listOf("Stopped", "Starting", "Started"), statuses())
        val prefs = AppPrefs.getPrefs()
        assertEquals(17078, prefs.getInt("grpc_port", 0))
        assertEquals("Home", prefs.getString("flutter.active_profile_name", null))
        assertTrue(prefs.getBoolean("flutter.started_by_user", false))
        // The only call to Dart during this start is the mode change to "vpn".
        assertEquals("service_mode_changed" to "vpn", Host.dart().invoked.single().value.let { it.method to it.arguments })
        // Already started: true at once, without another start.
        assertEquals(true, Host.call(method, "start", start("{}")).value)
        // The stop reply is done at once, but the Stopped status comes later, so it is awaited for
        // up to 5 s.
        assertTrue(Host.call(method, "stop", null).done)
        assertTrue(Host.await({ statuses().last() == "Stopped" }, 5000))
        // drop(3) skips the Stopped, Starting and Started statuses already checked.
        assertEquals(listOf("Stopping", "Stopped"), statuses().drop(3))
    }

    @Test
    fun startFailsWithoutGrpcPortOrOnAnAlert() {
        val activity = launch()
        val noPort = Host.call(method, "start", start("{}", null))
        assertEquals("VPN_START_FAILED", noPort.code)
        assertNotNull(noPort.message)
        // An empty config file raises the EmptyConfiguration alert while starting. The reply's
        // message and the alert's message are the same.
        val alerted = Host.call(method, "start", start(""))
        assertEquals("VPN_START_FAILED" to "No configuration, or its file is missing or empty", alerted.code to alerted.message)
        assertEquals(
            mapOf("status" to "Starting", "alert" to "EmptyConfiguration", "message" to alerted.message),
            events["alerts"]!!.single(),
        )
        // An alert without a message leaves the key out rather than sending null.
        activity.onEvent(EventType.Alert, """{"alert":"RequestVPNPermission"}""")
        // Pumping delivers the alert that onEvent posted.
        Host.pump()
        assertEquals(mapOf("status" to "Stopped", "alert" to "RequestVPNPermission"), events["alerts"]!!.last())
    }

    @Test
    fun refusedVpnConsentStartsNothingAndTimesOut() {
        val activity = launch()
        // A non-null prepare intent means VPN consent is needed, so start opens it for a result.
        ShadowVpnService.setPrepareResult(android.content.Intent("consent"))
        val reply = Host.Reply()
        Host.dart().invokeFromDart(method, "start", start("{}"), reply)
        Host.pump()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(REQUEST_VPN_PERMISSION, consent.requestCode)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        Host.pump()
        // Idling 121 s moves past the start timeout. The pending reply then gets the timeout
        // message, and no status beyond Stopped is ever sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals("Timed out while waiting for Android VPN service to start", reply.message)
        assertEquals(listOf("Stopped"), statuses())
    }

    @Test
    fun storePublicKeyStoresBase64AndRepliesEmpty() {
        launch()
        val key = byteArrayOf(1, 2, 3, -1)
        assertEquals("", Host.call(method, "store_public_key", mapOf("clientPublicKey" to key)).value)
        // The key is stored as Base64 with DEFAULT flags, and the -1 byte included in it is
        // encoded along with the rest.
        assertEquals(Base64.encodeToString(key, Base64.DEFAULT), AppPrefs.getPrefs().getString("grpc_flutter_public_key", null))
        // A key that is not bytes is answered as an error.
        assertEquals("STORE_PUBLIC_KEY_FAILED", Host.call(method, "store_public_key", mapOf("clientPublicKey" to "x")).code)
    }
}
