/*
 * Registers the two notification channels that foreground services post their ongoing notices on.
 * It then starts the overlay and HUD services when their preferences allow, and hands off to
 * VehicleController on every process start. The companion holds the channel ids and a shared
 * builder for those services' ongoing notifications.
 */
package com.cynefen

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.cynefen.overlay.HudService
import com.cynefen.overlay.OverlayService
import com.cynefen.vehicle.VehicleController

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // MIN importance keeps the overlay's permanent notice silent and collapsed, while the
        // vehicle channel uses LOW.
        nm.createNotificationChannel(
            NotificationChannel(CHAN_OVERLAY, getString(R.string.chan_overlay),
                NotificationManager.IMPORTANCE_MIN)
        )
        nm.createNotificationChannel(
            NotificationChannel(CHAN_VEHICLE, getString(R.string.chan_vehicle),
                NotificationManager.IMPORTANCE_LOW)
        )
        // With no stored preferences the overlay still starts, because the floating button
        // defaults to on. runCatching discards any exception from the start call, so onCreate
        // still reaches the vehicle setup below.
        if (Prefs.bool(this, Prefs.FLOATING_BUTTON, true) ||
            Prefs.bool(this, Prefs.EDGE_SWIPE, false)) {
            runCatching { OverlayService.start(this) }
        }
        if (Prefs.bool(this, Prefs.HUD_ENABLED, false)) {
            runCatching { HudService.start(this) }
        }
        // Silenced alert switches are re-armed after a restart and held at 0 from here on.
        VehicleController.reapplyAll(this)
        VehicleController.startStickyWatch(this)
    }

    companion object {
        const val CHAN_OVERLAY = "overlay"
        const val CHAN_VEHICLE = "vehicle"

        /** The ongoing notification that a foreground service shows on [channel]. */
        fun ongoingNotification(context: Context, channel: String, title: String): Notification =
            NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setOngoing(true)
                .build()
    }
}
