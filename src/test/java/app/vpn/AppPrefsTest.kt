/*
 * Checks that the notification label comes from the profile metadata only when its profileName
 * matches the active profile. The label is trimmed, line breaks become spaces, and VPN is the
 * fallback.
 */
package app.vpn

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private fun label(metadata: String): String {
        AppPrefs.getPrefs().edit().putString("flutter.active_profile_name", "home")
            .putString("flutter.notification_profile_metadata", metadata).commit()
        return AppPrefs.getProfileLabel()
    }

    @Test
    fun profileLabelOnlyForTheActiveProfile() {
        // \r and \n each become a space, so the two words end up separated by two spaces.
        assertEquals("Home  VPN", label("""{"profileName":"home","label":" Home\r\nVPN "}"""))
        assertEquals("VPN", label("""{"profileName":"home","label":" \n "}"""))
        assertEquals("VPN", label("""{"profileName":"work","label":"Work"}"""))
        assertEquals("VPN", label("{not json"))
    }
}
