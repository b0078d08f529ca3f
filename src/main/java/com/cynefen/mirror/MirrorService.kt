/*
 * Runs a foreground service that copies the main screen onto a second display. onStartCommand
 * reads the screen-capture consent result and a display id from its intent and turns them into a
 * MediaProjection. It then puts a Presentation holding a SurfaceView on the target display. Once
 * that surface exists, a virtual display sized to the main screen renders the capture into it, and
 * the virtual display is released when the surface goes away. Ending the projection stops the
 * service, and onDestroy tears down the virtual display, the presentation and the projection, in
 * that order.
 */
package com.cynefen.mirror

import android.app.Activity
import android.app.Presentation
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import com.cynefen.App

/**
 * Mirrors the main screen onto another display: a Presentation on that display holds a SurfaceView,
 * and a virtual display of the main screen's size renders the screen capture into it.
 */
class MirrorService : Service() {

    /**
     * These stay null until a start command succeeds; a non-null projection marks the service as
     * already mirroring.
     */
    private var projection: MediaProjection? = null
    private var presentation: Presentation? = null
    private var virtualDisplay: VirtualDisplay? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android asks for the foreground start before the projection is taken.
        startForeground(NOTIF_ID, App.ongoingNotification(this, App.CHAN_OVERLAY, "Mirroring the screen"))
        // A second start while mirroring is ignored, so the first intent's display and projection
        // stay in use; the notification above is still posted again.
        if (projection != null) return START_NOT_STICKY
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        // -1 is used when the intent or the extra is missing; getDisplay gives null for it, and
        // the service stops below.
        val displayId = intent?.getIntExtra(EXTRA_DISPLAY, -1) ?: -1
        val target = getSystemService(DisplayManager::class.java).getDisplay(displayId)
        if (data == null || target == null) {
            Log.w(TAG, "no display $displayId to mirror to")
            stopSelf(); return START_NOT_STICKY
        }
        // A null projection, which a cancelled consent produces, stops the service instead of
        // mirroring.
        val mp = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(intent.getIntExtra(EXTRA_RESULT, Activity.RESULT_CANCELED), data)
            ?: run { stopSelf(); return START_NOT_STICKY }
        projection = mp
        // If the projection is ended from outside, the callback runs on the main looper and stops
        // the service, so onDestroy's cleanup runs.
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { stopSelf() }
        }, Handler(Looper.getMainLooper()))

        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                val metrics = resources.displayMetrics
                // The virtual display takes the main screen's metrics, not the target's. For
                // example, a 1920x720 main screen at 160 dpi gives a 1920x720, 160 dpi virtual
                // display on any target.
                virtualDisplay = mp.createVirtualDisplay("mirror", metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, holder.surface, null, null)
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            // Releasing here stops rendering into a surface that no longer exists; surfaceCreated
            // builds a new virtual display if the surface comes back.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                virtualDisplay?.release(); virtualDisplay = null
            }
        })
        // A service has no window token, so the presentation goes up as an overlay window; from
        // Android 12 its window context must be made with that type too, or show() throws.
        presentation = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Presentation(this, target, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        else Presentation(this, target).apply { window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) }).apply {
            // show() puts the window on the target display; the surface callback above then starts
            // the capture.
            setContentView(surfaceView)
            show()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The virtual display renders into the presentation's surface from the projection, so it
        // is released before either of them. Each field is nulled, so a repeated teardown does
        // nothing.
        virtualDisplay?.release(); virtualDisplay = null
        presentation?.dismiss(); presentation = null
        projection?.stop(); projection = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "MirrorService"
        private const val NOTIF_ID = 1005
        private const val EXTRA_RESULT = "result_code"
        private const val EXTRA_DATA = "data"
        private const val EXTRA_DISPLAY = "display_id"

        /**
         * resultCode and data must be the pair returned by the screen-capture consent activity;
         * displayId is the display to mirror to.
         */
        fun start(context: Context, resultCode: Int, data: Intent, displayId: Int) {
            context.startForegroundService(Intent(context, MirrorService::class.java)
                .putExtra(EXTRA_RESULT, resultCode)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_DISPLAY, displayId))
        }
    }
}
