/*
 * Tests how the VPN and proxy services talk to clients: each test writes the service mode and
 * config into AppPrefs with configure, builds a service with Robolectric, registers a Recorder
 * through a callback, and then starts, closes or binds it. The first test wraps both binders with
 * remote, so every call passes through the generated proxies as it would between processes.
 * Host.await pumps the main looper until the expected statuses arrive. The last test drives
 * CoreServiceConnection by hand to check that it registers and then removes its callback.
 */
package com.solvinix.client.bg

import android.app.Notification
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.status.ServiceStatus
import app.status.ServiceStatus.*
import app.vpn.AppPrefs
import app.vpn.CoreServiceProxy
import app.vpn.dns.CoreServiceConnection
import app.vpn.dns.ServiceEventListener
import com.solvinix.client.CoreServiceStub
import com.solvinix.client.CoreServiceCallbackStub
import com.solvinix.client.R
import com.solvinix.client.start.Host
import core.EventType
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * Keeps statuses in arrival order and only Alert events, each parsed as JSON, so tests can compare
 * whole sequences.
 */
class Recorder : ServiceEventListener {
    val statuses = mutableListOf<ServiceStatus>()
    val alerts = mutableListOf<JSONObject>()
    override fun onStatusChanged(status: ServiceStatus) { statuses += status }
    override fun onEvent(type: EventType, jsonObject: String) { if (type == EventType.Alert) alerts += JSONObject(jsonObject) }
}

/** Stores the service mode and a config file with [config] (null: no config stored). */
fun configure(mode: String, config: String?) {
    // Null stores an empty path, while any other text, even "", is written to a new temp file. So
    // run("proxy", "") covers an empty file and run("proxy", null) covers no path, and both must
    // give EmptyConfiguration.
    val path = config?.let { File.createTempFile("config", ".json").apply { writeText(it) }.path } ?: ""
    // commit writes synchronously, so the service built next reads these values.
    AppPrefs.getPrefs().edit().putString("flutter.service-mode", mode).putString("flutter.active_config_path", path).commit()
}

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    // Another process's view of a binder: queryLocalInterface finds nothing, so calls go through the proxies.
    private fun remote(local: IBinder) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = local.transact(code, data, reply, flags)
    }

    @Test
    fun startedServiceReportsThroughProxiesAndStopsOnClose() {
        configure("proxy", "{}")
        AppPrefs.getPrefs().edit().putString("flutter.active_profile_name", "home")
            .putString("flutter.notification_profile_metadata", """{"profileName":"home","label":"Home"}""").commit()
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        val service = controller.get()
        val svc = CoreServiceStub.asInterface(remote(service.onBind(Intent())))
        // The wrapper has no local interface, so asInterface gives the proxy. Given service.onBind
        // directly, as in the second test, it would give the binder itself.
        assertTrue(svc is CoreServiceProxy)
        val recorder = Recorder()
        val callback = CoreServiceCallbackStub.asInterface(remote(ServiceCallback(recorder)))
        svc.registerCallback(callback)
        assertEquals(Stopped.ordinal, svc.state)

        controller.startCommand(0, 1)
        // The start may finish off the test thread, so this polls while pumping the looper. It
        // fails after 5 s.
        assertTrue(Host.await({ svc.state == Started.ordinal }, 5000))
        assertEquals(listOf(Starting, Started), recorder.statuses)
        val notification = shadowOf(service).lastForegroundNotification
        // The title is expected from the metadata label, because its profileName matches
        // active_profile_name.
        assertEquals("Home", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_stat_solvinix, notification.smallIcon.resId)

        val app = RuntimeEnvironment.getApplication()
        // setPackage makes the broadcast explicit, so only this app receives it.
        app.sendBroadcast(Intent("com.solvinix.app.SERVICE_CLOSE").setPackage(app.packageName))
        assertTrue(Host.await({ recorder.statuses.size == 4 }, 5000))
        assertEquals(listOf(Starting, Started, Stopping, Stopped), recorder.statuses)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)

        svc.unregisterCallback(callback)
        // onBind gives the same ServiceBinder again, so its count shows whether unregistering
        // through the proxy took effect.
        assertEquals(0, (service.onBind(Intent()) as ServiceBinder).callbacks.registeredCallbackCount)
    }

    @Test
    fun serviceThatCannotStartAlertsAndStops() {
        fun run(mode: String, config: String?): Recorder {
            configure(mode, config)
            val controller = Robolectric.buildService(if (mode == "vpn") VPNService::class.java else ProxyService::class.java).create()
            val recorder = Recorder()
            CoreServiceStub.asInterface(controller.get().onBind(Intent())).registerCallback(ServiceCallback(recorder))
            controller.startCommand(0, 1)
            assertTrue(Host.await({ recorder.statuses.lastOrNull() == Stopped }, 5000))
            assertEquals(listOf(Starting, Stopped), recorder.statuses)
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            return recorder
        }
        // Each run builds a new service and Recorder, so each one expects exactly one alert.
        assertEquals("EmptyConfiguration", run("proxy", "").alerts.single().getString("alert"))
        assertEquals("EmptyConfiguration", run("proxy", null).alerts.single().getString("alert"))
        // A non-null prepare intent means the device lacks VPN consent, so the vpn run must ask
        // for it instead of starting.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val alert = run("vpn", "{}").alerts.single()
        assertEquals("RequestVPNPermission", alert.getString("alert"))
        assertTrue(alert.getString("message").isNotEmpty())
    }

    @Test
    fun connectionRegistersItsCallbackAndUnbinds() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        val recorder = Recorder()
        val connection = CoreServiceConnection(app, recorder, true)
        // Passes only if unbind either skips unbindService when nothing was bound or catches the
        // IllegalArgumentException set up above.
        connection.unbind() // never bound: nothing to undo
        val binder = Robolectric.buildService(ProxyService::class.java).create().get().onBind(Intent()) as ServiceBinder
        // Called directly instead of through bindService. Registering is expected to report the
        // current status once, here Stopped.
        connection.onServiceConnected(null, binder)
        assertEquals(listOf(Stopped), recorder.statuses)
        assertEquals(1, binder.callbacks.registeredCallbackCount)
        connection.unbind()
        assertEquals(0, binder.callbacks.registeredCallbackCount)
    }
}
