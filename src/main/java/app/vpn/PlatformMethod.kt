/*
 * Names the platform channel's calls and gives each the name it travels under.
 */
package app.vpn

import java.util.Locale

/** Calls on com.solvinix.app/platform named by snake_case of the constant: TcpLatency is "tcp_latency". */
enum class PlatformMethod {
    IsIgnoringBatteryOptimizations,
    RequestIgnoreBatteryOptimizations,
    HasNotificationPermission,
    RequestNotificationPermission,
    CanRequestPackageInstalls,
    RequestInstallPackagesPermission,
    EnqueueApkDownload,
    QueryDownloadStatus,
    QueryActiveDownloadStatus,
    CancelApkDownload,
    TcpLatency,
    ExportTextFilesToTree,
    ListLogExportLocations,
    ExportTextFilesToPath,
    GetInstalledPackages,
    GetPackagesIcon,
    InstallApk,
    InstallDownloadedApk;

    /**
     * The lookbehind needs a character before each capital, so no underscore leads:
     * "RequestIgnoreBatteryOptimizations" becomes "request_ignore_battery_optimizations",
     * "InstallApk" becomes "install_apk".
     */
    val methodName = name.replace(Regex("(?<=.)(?=[A-Z])"), "_").lowercase(Locale.ROOT)
}
