/*
 * Checks ShortcutActivity. Given ACTION_CREATE_SHORTCUT, it returns a toggle shortcut. Given
 * ACTION_MAIN, it starts a stopped core service, stops a started one, or opens MainActivity when
 * VPN permission is still needed. In every case it finishes. configure chooses the service mode
 * and config. watch binds its own CoreServiceConnection with a Recorder, so the statuses can be
 * checked in order.
 */
package com.solvinix.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.VpnService
import app.status.ServiceStatus.*
import app.vpn.dns.CoreServiceConnection
import com.solvinix.client.bg.Recorder
import com.solvinix.client.bg.configure
import com.solvinix.client.start.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShortcutActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The action goes into the launch intent, and setup runs the whole create-to-resume lifecycle.
     */
    private fun launch(action: String) = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(action)).setup().get()

    /** Statuses of the selected service, seen through a connection of our own (Host runs the binds and starts). */
    private fun watch(): Recorder {
        val recorder = Recorder()
        val connection = CoreServiceConnection(app, recorder, true)
        // startCore's return value is used as the Intent to bind with, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        app.bindService(connection.startCore() as Intent, connection, Context.BIND_AUTO_CREATE)
        return recorder
    }

    @Test
    fun createShortcutReturnsToggleShortcut() {
        val activity = launch(Intent.ACTION_CREATE_SHORTCUT)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // The shortcut relaunches ShortcutActivity with ACTION_MAIN, and that launch is the
        // toggle.
        val relaunch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_MAIN, relaunch.action)
        assertEquals(ShortcutActivity::class.java.name, relaunch.component!!.className)
        assertEquals(app.getString(R.string.toggle_core_service), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        val icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource::class.java)!!
        assertEquals(app.resources.getResourceName(R.drawable.ic_menu), icon.resourceName)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shortcutStartsAStoppedServiceAndStopsAStartedOne() {
        configure("proxy", "{}")
        val service = watch()
        val first = launch(Intent.ACTION_MAIN)
        // Waits up to 5 s for the first launch to bring the service to Started.
        assertTrue(Host.await({ service.statuses.lastOrNull() == Started }, 5000))
        assertTrue(first.isFinishing)
        // The launch reports the "toggle" shortcut as used.
        assertEquals(listOf("toggle"), shadowOf(first.getSystemService(ShortcutManager::class.java)).reportedShortcutsUsed)

        val second = launch(Intent.ACTION_MAIN)
        assertTrue(Host.await({ service.statuses.lastOrNull() == Stopped }, 5000))
        // The two launches give one full cycle, starting from the Stopped the connection saw
        // first.
        assertEquals(listOf(Stopped, Starting, Started, Stopping, Stopped), service.statuses)
        assertTrue(second.isFinishing)
    }

    @Test
    fun vpnModeWithoutPermissionOpensTheApp() {
        configure("vpn", "{}")
        // A non-null prepare result means VPN permission has not been granted yet.
        ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
        val service = watch()
        val activity = launch(Intent.ACTION_MAIN)
        // Finishing is awaited because it does not happen during setup.
        assertTrue(Host.await({ activity.isFinishing }, 5000))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // MainActivity is opened in a new task.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        Host.pump()
        // Without permission, the service is never started and stays Stopped.
        assertEquals(listOf(Stopped), service.statuses)
    }
}
