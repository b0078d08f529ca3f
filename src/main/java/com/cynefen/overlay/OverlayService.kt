/*
 * Runs a foreground service that owns up to two overlay windows on the main screen: a floating
 * Back button, and a narrow strip along the left edge that turns a rightward swipe into Back.
 * Every start command and every refresh re-reads both settings and adds or removes the windows to
 * match. The service stops itself when both settings are off. The running instance is kept in a
 * static, so refresh can update it in place instead of sending another start.
 */
package com.cynefen.overlay

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.cynefen.App
import com.cynefen.Prefs
import com.cynefen.R

/**
 * Shows the floating Back button and the left-edge swipe strip, each while its setting is on; both
 * go Back through [BackAccessibilityService].
 */
class OverlayService : Service() {

    private lateinit var wm: WindowManager
    private var button: View? = null
    private var strip: View? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, App.ongoingNotification(this, App.CHAN_OVERLAY, getString(R.string.overlay_notif)))
        wm = getSystemService(WindowManager::class.java)
        // Set here so refresh() can reach this instance; it is cleared first thing in onDestroy.
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        update()
        return START_STICKY
    }

    override fun onDestroy() {
        running = null
        button = remove(button)
        strip = remove(strip)
        super.onDestroy()
    }

    /** Adds or removes each view to match its setting; with both off the service ends. */
    private fun update() {
        // The defaults differ: the button is on until turned off, and the edge swipe is off until
        // turned on.
        val floating = Prefs.bool(this, Prefs.FLOATING_BUTTON, true)
        val edge = Prefs.bool(this, Prefs.EDGE_SWIPE, false)
        if (!floating && !edge) { stopSelf(); return }
        // An existing view is kept as it is, so repeated updates never add a second window. If add
        // fails, the field stays null and the next update tries again.
        button = if (floating) button ?: add(backButton(), WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL)
                 else remove(button)
        // The strip is EDGE_WIDTH_PX (24) pixels wide and full height, pinned to the top-left, so
        // it covers a 24-pixel column along the left edge.
        strip = if (edge) strip ?: add(edgeStrip(), EDGE_WIDTH_PX, MATCH, Gravity.START or Gravity.TOP)
                else remove(strip)
    }

    private fun backButton() = TextView(this).apply {
        text = "Back"
        textSize = 18f
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(200, 45, 91, 215))
        setPadding(32, 20, 32, 20)
        setOnClickListener { BackAccessibilityService.back() }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun edgeStrip() = View(this).apply {
        // Holds, for this strip, the raw x of the last touch down, which is compared when the
        // finger lifts.
        var downX = 0f
        setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> downX = e.rawX
                // For example, a touch down at rawX 10 and up at 95 gives 85, which is at least
                // 80, so Back fires; a shorter or leftward drag does nothing.
                MotionEvent.ACTION_UP -> if (e.rawX - downX >= SWIPE_MIN_PX) BackAccessibilityService.back()
            }
            // Returning true consumes every touch on the strip, so the strip also receives the
            // matching up event.
            true
        }
    }

    /** Returns the view once it is on screen, or null when the window could not be added. */
    private fun add(view: View, width: Int, height: Int, gravity: Int): View? = runCatching {
        // FLAG_NOT_FOCUSABLE keeps key input with the window below, while touches on the view
        // itself still reach it.
        val lp = WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        lp.gravity = gravity
        wm.addView(view, lp)
        view
    }.onFailure { Log.w(TAG, "overlay window refused (permission?): ${it.message}") }.getOrNull()

    private fun remove(view: View?): View? {
        // Errors from removeView are swallowed. The function always returns null, so callers can
        // write field = remove(field).
        view?.let { runCatching { wm.removeView(it) } }
        return null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "OverlayService"
        private const val NOTIF_ID = 1001
        private const val WRAP = WindowManager.LayoutParams.WRAP_CONTENT
        private const val MATCH = WindowManager.LayoutParams.MATCH_PARENT
        private const val EDGE_WIDTH_PX = 24
        private const val SWIPE_MIN_PX = 80f

        @Volatile private var running: OverlayService? = null

        fun start(context: Context) {
            context.startForegroundService(Intent(context, OverlayService::class.java))
        }

        /** Re-reads both settings: the running service updates its views, else it starts when one is on. */
        fun refresh(context: Context) {
            // With no running instance and both settings off, nothing is started.
            running?.update() ?: run {
                if (Prefs.bool(context, Prefs.FLOATING_BUTTON, true) || Prefs.bool(context, Prefs.EDGE_SWIPE, false)) start(context)
            }
        }
    }
}
