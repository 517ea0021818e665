/*
 * Posts a single update notification whose text, progress bar and dismiss behaviour depend on a
 * state string. It stops early if notifications are disabled, registers the channel on Android 8
 * and later, picks Russian or English text from the first configured locale, and adds a tap action
 * that opens the app. The notification is posted under one fixed id, so each call replaces the
 * previous one.
 */
package app.vpn

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.solvinix.client.MainActivity
import com.solvinix.client.R
import notifications.NotificationChannels

object UpdateNotifier {
    /**
     * The same id is also the pending intent's request code, so repeated calls update rather than
     * stack.
     */
    const val UPDATE_NOTIFICATION_ID = 41081
    private const val UPDATE_NOTIFICATION_CHANNEL_ID = "app_updates"
    /**
     * showUpdateNotification also handles "complete" and gives any unrecognised state the
     * incomplete-update text.
     */
    val updateStates =
        setOf("preparing", "downloading", "paused", "ready", "installing", "error")

    @JvmStatic
    fun showUpdateNotification(
        context: Context,
        state: String,
        versionLabel: String,
        downloaded: Long,
        total: Long,
    ) {
        fun isRussian(): Boolean =
            context.resources.configuration.locales[0].language == "ru"

        val notificationManager = NotificationManagerCompat.from(context)
        // When the user has turned notifications off, nothing is built or posted.
        if (!notificationManager.areNotificationsEnabled()) {
            return
        }
        val systemNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val isRussianText = isRussian()
        // Channels exist only from API 26; the channel name follows the same locale choice as the
        // status text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.init()
            systemNotificationManager.createNotificationChannel(NotificationChannels.channel(if (isRussianText) "Обновления приложения" else "Application updates"))
        }
        // "error" and any unknown state fall to the else branch.
        val statusText = when (state) {
            "preparing" -> if (isRussianText) "Подготовка обновления" else "Preparing update"
            "downloading" -> if (isRussianText) "Скачивание обновления" else "Downloading update"
            "paused" -> if (isRussianText) "Загрузка приостановлена. Ожидание сети." else "Download paused. Waiting for network."
            "ready" -> if (isRussianText) "Файл готов. Продолжите установку в приложении." else "Download ready. Continue installation in the app."
            "installing" -> if (isRussianText) "Установка обновления. Следуйте системному диалогу." else "Installing update. Follow the system dialog."
            "complete" -> if (isRussianText) "Приложение обновлено" else "Application updated"
            else -> if (isRussianText) "Обновление не завершено. Откройте настройки приложения." else "Update incomplete. Open app settings."
        }
        // Uses an explicit MainActivity intent when the package manager returns no launch intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val openAppIntent = PendingIntent.getActivity(
            context,
            UPDATE_NOTIFICATION_ID,
            launchIntent ?: Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing states cannot be swiped away; complete, error, ready and paused are dismissed
        // when tapped.
        val builder = NotificationCompat.Builder(context, UPDATE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_solvinix)
            .setContentTitle("Acme Tunnel • $versionLabel")
            .setContentText(statusText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(statusText))
            .setContentIntent(openAppIntent)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(state in setOf("downloading", "preparing", "installing"))
            .setAutoCancel(state in setOf("complete", "error", "ready", "paused"))

        // Downloading and paused get a percentage bar, preparing and installing an indeterminate
        // one, and other states no bar.
        when (state) {
            "downloading", "paused" -> {
                val max = 100
                // Example: 512 of 2048 bytes gives 0.25 × 100 = 25, shown as "25%"; the clamp caps
                // a downloaded count above total at 100.
                val value = if (total > 0) {
                    val percent = ((downloaded.toDouble() / total.toDouble()) * 100.0).toInt()
                    percent.coerceIn(0, 100)
                } else 0
                // A total of zero or less gives an indeterminate bar at 0 with no percentage text.
                val indeterminate = total <= 0
                builder.setProgress(max, value, indeterminate)
                if (total > 0) builder.setContentInfo("$value%")
            }
            "preparing", "installing" -> builder.setProgress(0, 0, true)
        }

        // A SecurityException while building or posting is swallowed, leaving no notification.
        try {
            val notification = builder.build()
            notificationManager.notify(UPDATE_NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            return
        }
    }
}
