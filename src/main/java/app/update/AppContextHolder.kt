package app.update

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.solvinix.client.Application

/** The application context and the system services that the app shares, read where needed. */
object AppContextHolder {
    @JvmStatic
    val context: Context
        get() = Application.instance

    @JvmStatic
    val packageManager: PackageManager
        get() = Application.lazyPackageManager.value as PackageManager

    @JvmStatic
    fun connectivityManager(): ConnectivityManager = Application.lazyConnectivityManager.value as ConnectivityManager
}
