/*
 * Runs a foreground service that puts a speed readout in an overlay window on the first
 * non-default display and rewrites it once a second. The speed comes from the car's own reading
 * and falls back to the last location fix, so location updates are requested at start. The tick
 * runnable reposts itself on the main handler until onDestroy removes it and takes the window
 * down.
 */
package com.cynefen.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.WindowManager
import android.widget.TextView
import com.cynefen.App
import com.cynefen.location.LocationProvider
import com.cynefen.vehicle.CheryPlatform

/** Shows the current speed on the cluster display, refreshed once a second. */
class HudService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var wm: WindowManager? = null
    private var view: TextView? = null

    /**
     * Runs on the main thread. It keeps reposting even when the window could not be added; in that
     * case view is null and only the text update is skipped.
     */
    private val tick = object : Runnable {
        override fun run() {
            view?.text = "${speedKmh()} km/h"
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, App.ongoingNotification(this, App.CHAN_OVERLAY, "Speed HUD on the cluster"))
        // Requested first so that speedKmh has a GPS speed to fall back on.
        LocationProvider.requestUpdates(this)
        // The cluster is the first display besides the built-in one.
        val cluster = getSystemService(DisplayManager::class.java).displays
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
            ?: run { Log.w(TAG, "no cluster display"); stopSelf(); return }
        // The view and the WindowManager both come from this display's context, so the window goes
        // up on the cluster rather than the main screen.
        val clusterContext = createDisplayContext(cluster)
        val text = TextView(clusterContext).apply {
            textSize = 48f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.BLACK)
        }
        // The window is neither focusable nor touchable, so it never takes input on the cluster
        // display.
        val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT)
        wm = clusterContext.getSystemService(WindowManager::class.java)
        // Adding an overlay window can throw, for example without the overlay permission. The
        // service then keeps running without a window.
        runCatching { wm?.addView(text, lp); view = text }
            .onFailure { Log.w(TAG, "HUD window refused (permission?): ${it.message}") }
        handler.post(tick)
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Removal is guarded because the window may already be gone.
        view?.let { runCatching { wm?.removeView(it) } }
        view = null
        super.onDestroy()
    }

    /** The car's speed, else the GPS speed, else 0. */
    private fun speedKmh(): Int = CheryPlatform.carSpeed().takeIf { it != CheryPlatform.UNKNOWN }
        ?: LocationProvider.last()?.speedKmh?.toInt() ?: 0

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "HudService"
        private const val NOTIF_ID = 1004
        private const val REFRESH_MS = 1_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, HudService::class.java))
        }
        fun stop(context: Context) { context.stopService(Intent(context, HudService::class.java)) }
    }
}
