package com.cynefen.dashcam

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.cynefen.App
import com.cynefen.Prefs
import com.cynefen.location.LocationProvider
import com.cynefen.vehicle.ParkState
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the dashcam recording, serves its clips on [DashcamHttpServer.DEFAULT_PORT] and, while the
 * car is parked, uploads the pending clips to the backend.
 */
class DashcamService : Service() {

    private lateinit var store: ClipStore
    private var manager: DashcamManager? = null
    private var server: DashcamHttpServer? = null
    // One thread for uploads, so the timer and the segment trigger never upload the same clip twice.
    private val uploader = Executors.newSingleThreadScheduledExecutor()

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, App.ongoingNotification(this, App.CHAN_VEHICLE, "Dashcam recording"))
        store = ClipStore(this)
        manager = DashcamManager(this, store, quality = DashcamManager.Quality.from(Prefs.dashcamQuality(this)),
            onSegment = { store.enforceCap(); uploader.execute { uploadIfParked() } })
            .also { it.start(); live = it }
        server = DashcamHttpServer(store, DashcamHttpServer.DEFAULT_PORT) { Prefs.remotePin(this) }.also { it.start() }
        // ParkState falls back to the GPS speed when the car's signals can't be read.
        LocationProvider.requestUpdates(this)
        uploader.scheduleWithFixedDelay({ uploadIfParked() }, UPLOAD_EVERY_S, UPLOAD_EVERY_S, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        manager?.stop()
        live = null
        server?.stop()
        uploader.shutdownNow()
        super.onDestroy()
    }

    /** One POST a clip, oldest first; a clip goes once the backend answers 2xx. */
    private fun uploadIfParked() {
        val url = Prefs.backendUrl(this)
        if (!Prefs.uploadOnPark(this) || url.isBlank() || !ParkState.isParked(this)) return
        // The segment being recorded is not a clip yet.
        for (clip in store.pending() - setOfNotNull(manager?.recordingFile)) {
            val accepted = runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "video/mp4")
                c.setRequestProperty("X-Clip-Name", clip.name)
                c.setFixedLengthStreamingMode(clip.length())
                c.outputStream.use { out -> clip.inputStream().use { it.copyTo(out) } }
                (c.responseCode in 200..299).also { c.disconnect() }
            }.onFailure { Log.w(TAG, "upload ${clip.name}: ${it.message}") }.getOrDefault(false)
            // The backend is unreachable or refused: the rest wait for the next round.
            if (!accepted) return
            clip.delete()
            Log.i(TAG, "uploaded ${clip.name}")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "DashcamService"
        private const val NOTIF_ID = 1003
        private const val UPLOAD_EVERY_S = 30L

        /** The running recorder, for the web server's live view; null while stopped. */
        @Volatile var live: DashcamManager? = null

        fun start(context: Context) {
            context.startForegroundService(Intent(context, DashcamService::class.java))
        }
        fun stop(context: Context) { context.stopService(Intent(context, DashcamService::class.java)) }
    }
}
