/*
 * Posts a single "storage almost full" alert on the alerts channel. storageAlmostFull first checks
 * that the app may post notifications. If it may, it creates the channel if needed, builds an
 * expandable notification from already formatted size strings and a percentage, and posts it under
 * a fixed id. Each new alert therefore replaces the previous one rather than stacking.
 */
package es.dorvaria.greatcloud.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import es.dorvaria.greatcloud.R

object Notifications {
    private const val CHANNEL_ALERTS = "alerts"
    private const val NOTIF_STORAGE = 4301

    /**
     * Channels exist only from API 26, so older devices skip this. Re-creating a channel with the
     * same id does not add a second one, so calling this before every post is harmless.
     */
    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_ALERTS, "Avisos", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Avisos importantes de tu nube"
                },
            )
        }
    }

    private fun canNotify(context: Context): Boolean {
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission. On earlier
        // versions no runtime grant exists, so this returns true.
        if (Build.VERSION.SDK_INT >= 33) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    fun storageAlmostFull(context: Context, usedHuman: String, quotaHuman: String, percent: Int) {
        // When permission is missing, the method returns before the channel is created or anything
        // is built.
        if (!canNotify(context)) return
        ensureChannel(context)
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setContentTitle("Almacenamiento casi lleno")
            .setContentText("Has usado $usedHuman de $quotaHuman ($percent%).")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "Has usado $usedHuman de $quotaHuman ($percent%). Libera espacio o amplia tu plan para seguir haciendo copias de seguridad.",
                ),
            )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .build()
        try {
            // The constant id 4301 makes a later call overwrite the visible storage alert. A
            // SecurityException, for example from permission being revoked after the check, is
            // swallowed so the caller carries on.
            mgr.notify(NOTIF_STORAGE, notification)
        } catch (_: SecurityException) {
        }
    }
}
