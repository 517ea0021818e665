package app.update

import com.solvinix.client.MainActivity

/**
 * The running MainActivity, set while it lives; the VPN start reaches it through here.
 */
object MainActivityHolder {
    var activity: MainActivity? = null

    fun requireActivity(): MainActivity = checkNotNull(activity) { "MainActivity is not running" }
}
