package com.cynefen.dashcam

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Dashcam that runs as a background tenant next to other camera clients:
 *
 *   - it only opens a camera that no other client holds and that is not in [excludeIds];
 *   - when another client takes the camera we use, it yields it immediately;
 *   - when a camera becomes available again, it tries to reclaim one;
 *   - open failures (SecurityException/CameraAccessException) are logged and the camera
 *     is given up instead of retried.
 *
 * Output: segments of [segmentSeconds] s, H.264 MP4 via MediaRecorder, written to [store].
 */
class DashcamManager(
    context: Context,
    private val store: ClipStore,
    /** Preferred camera id; used only if it is free and not in [excludeIds]. */
    private val cameraId: String = "0",
    private val quality: Quality = Quality.MED,
    private val segmentSeconds: Int = SEGMENT_SECONDS,
    /** IDs that are never opened; their availability toggles [setOemCameraActive]. */
    private val excludeIds: Set<String> = setOf("6"),
    private val onSegment: (File) -> Unit = {},
) {
    private val appContext = context.applicationContext

    // Bitrate is video bits per second. MED for 60 s is 3_500_000 × 60 / 8 = 26_250_000 bytes of
    // video per segment.
    enum class Quality(val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
        LOW(1280, 960, 20, 2_000_000),
        MED(1280, 720, 15, 3_500_000),
        HIGH(1920, 1080, 30, 6_000_000);

        companion object {
            /**
             * Match ignores case; null or an unknown name falls back to MED.
             */
            fun from(name: String?): Quality = entries.firstOrNull { it.name.equals(name, true) } ?: MED
        }
    }

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    @Volatile private var currentFile: File? = null

    /** True between [start] and [stop]. */
    @Volatile private var running = false
    @Volatile private var holding = false   // holding an open camera
    @Volatile private var previewSurface: Surface? = null   // live view target; may be null
    private var availabilityCb: CameraManager.AvailabilityCallback? = null

    /** IDs currently reported unavailable (held by another client). */
    private val oemBusy = Collections.synchronizedSet(mutableSetOf<String>())

    /** While true no camera is acquired; set via [setOemCameraActive]. */
    @Volatile private var oemCameraActive = false

    /** Signals that another client started/stopped using its camera: yield all or resume. */
    fun setOemCameraActive(active: Boolean) {
        // Repeated reports of the same state post nothing.
        if (oemCameraActive == active) return
        oemCameraActive = active
        Log.i(TAG, "OEM camera active=$active (${if (active) "yielding all" else "resuming"})")
        // Before start() or after stop() there is no handler; only the flag is stored, and
        // pickAvailableId() reads it on the next attempt.
        val h = handler ?: return
        if (active) h.post { yieldCamera() }
        else h.post { cameraManager()?.let { maybeStart(it) } }
    }

    // running alone is not enough; true only while a camera is held.
    val isRecording: Boolean get() = running && holding
    /** The segment being written: no finished clip until [onSegment] gets it. */
    val recordingFile: File? get() = currentFile
    fun recordingSize(): Pair<Int, Int> = quality.width to quality.height

    /**
     * Adds the live view surface as a second capture target. If a camera is held, the
     * current segment is rotated so the new session includes it; otherwise it is used
     * by the next segment.
     */
    fun attachLiveSurface(surface: Surface) {
        previewSurface = surface
        // A capture session's outputs are fixed when it is created, so changing the surface
        // requires a new session via rotate().
        handler?.post { if (holding && cameraDevice != null) rotate() }  // add it to the current segment
    }

    fun detachLiveSurface() {
        previewSurface = null
        // Rotating drops the surface from the session, so capture stops targeting it.
        handler?.post { if (holding && cameraDevice != null) rotate() } // segment without viewfinder
    }

    private fun cameraManager(): CameraManager? =
        appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    @Synchronized
    fun start() {
        if (running) return
        if (!hasCameraPermission(appContext)) {
            Log.w(TAG, "CAMERA permission not granted — dashcam disabled"); return
        }
        val mgr = cameraManager() ?: run { Log.w(TAG, "no CameraManager"); return }

        running = true
        thread = HandlerThread("dashcam-cam").also { it.start() }
        handler = Handler(thread!!.looper)

        // Tracks which cameras other clients hold: yield ours when taken, retry when one frees up.
        availabilityCb = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(id: String) {
                // Cleared before the checks so pickAvailableId() sees the id as free.
                oemBusy.remove(id)
                if (id in excludeIds) {
                    setOemCameraActive(false)   // the excluded camera was released; resume acquisition
                } else {
                    handler?.post { maybeStart(mgr) }
                }
            }
            override fun onCameraUnavailable(id: String) {
                // Our own open also reports the camera unavailable; ignore it while we hold it.
                if (id == activeId && holding) return
                oemBusy += id
                if (id in excludeIds) {
                    setOemCameraActive(true)    // the excluded camera was taken; yield ours
                } else if (id == activeId) {
                    // Another client took our camera: release it immediately.
                    handler?.post { yieldCamera() }
                }
            }
        }
        // If registration fails, nothing reclaims a camera after the first attempt.
        runCatching { mgr.registerAvailabilityCallback(availabilityCb!!, handler) }

        handler!!.post { maybeStart(mgr) }
        Log.i(TAG, "dashcam started (coexistence mode, ${quality.name}, ${segmentSeconds}s segments)")
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        availabilityCb?.let { runCatching { cameraManager()?.unregisterAvailabilityCallback(it) } }
        availabilityCb = null
        // post() returns false once the looper has quit, so this runs teardown() inline only when
        // no handler exists; otherwise teardown is queued before quitSafely() and still runs,
        // because quitSafely() delivers messages that are already due.
        handler?.post { teardown() } ?: teardown()
        thread?.quitSafely(); thread = null; handler = null
        Log.i(TAG, "dashcam stopped")
    }

    /** If we are not holding a camera and there is at least one free: capture it and record. */
    private fun maybeStart(mgr: CameraManager) {
        // Availability callbacks can fire for several ids; this guard keeps a single camera open
        // or opening.
        if (!running || holding || cameraDevice != null) return
        val id = pickAvailableId(mgr)
        if (id == null) {
            // All taken. The availability callback will retry when one frees up.
            Log.i(TAG, "no free camera right now — OEM owns them; waiting")
            return
        }
        activeId = id
        openCamera(mgr, id)
    }

    /** Camera id we are using or opening. */
    @Volatile private var activeId: String? = null

    /** A free, non-excluded camera: the preferred [cameraId] if free, else the first free one. */
    private fun pickAvailableId(mgr: CameraManager): String? {
        // While the excluded camera is in use no camera is picked at all.
        if (oemCameraActive) return null            // resumes via setOemCameraActive(false)
        return try {
            val all = mgr.cameraIdList.toList()
            val free = all.filter { it !in oemBusy && it !in excludeIds }
            // The preferred id wins only when free; otherwise the first free id in cameraIdList
            // order.
            free.firstOrNull { it == cameraId } ?: free.firstOrNull()
        } catch (e: Exception) { Log.w(TAG, "cameraIdList failed: ${e.message}"); null }
    }

    private fun openCamera(mgr: CameraManager, camId: String) {
        try {
            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    cameraDevice = device
                    holding = true
                    // stop() may have run while the open was pending; the device is then closed at
                    // once instead of starting a segment.
                    if (running) startSegment() else { holding = false; device.close(); cameraDevice = null }
                }
                override fun onDisconnected(device: CameraDevice) {
                    Log.w(TAG, "camera $camId disconnected (claimed by another client) — yielding")
                    finishSegment(); device.close(); cameraDevice = null; holding = false
                }
                override fun onError(device: CameraDevice, error: Int) {
                    Log.w(TAG, "camera $camId error $error")
                    finishSegment(); device.close(); cameraDevice = null; holding = false
                    // Camera or camera slots in use by another client: mark it busy instead of insisting.
                    if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                        error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) oemBusy += camId
                }
            }, handler)
        } catch (e: CameraAccessException) {
            // Marked busy so the id is skipped until onCameraAvailable clears it.
            Log.w(TAG, "openCamera($camId) failed: ${e.message}"); holding = false; oemBusy += camId
        } catch (e: SecurityException) {
            // A permission failure does not mark the id busy.
            Log.w(TAG, "openCamera security: ${e.message}"); holding = false
        } catch (e: Exception) {
            Log.w(TAG, "openCamera error: ${e.message}"); holding = false
        }
    }

    /** Give the camera up: finish the segment and close the device; recapture when it frees up. */
    private fun yieldCamera() {
        if (!holding && cameraDevice == null) return
        Log.i(TAG, "yielding camera $activeId to OEM camera owner")
        finishSegment()
        runCatching { cameraDevice?.close() }
        // running is left unchanged so a later availability event can reclaim a camera.
        cameraDevice = null; holding = false
        // 'running' stays true: onCameraAvailable -> maybeStart recaptures a camera later.
    }

    /**
     * Builds a fresh MediaRecorder and a capture session feeding its surface
     * (+ the live view surface, if attached and valid).
     */
    private fun startSegment() {
        val device = cameraDevice ?: return
        // On failure the device stays open without a segment until the next rotate or yield.
        val rec = try {
            buildRecorder()
        } catch (e: Exception) {
            Log.w(TAG, "recorder setup failed: ${e.message}"); return
        }
        recorder = rec
        val recSurface = rec.surface
        // A destroyed surface would make session creation fail, so only a valid one is added.
        val pv = previewSurface?.takeIf { it.isValid }
        val outputs = if (pv != null) listOf(recSurface, pv) else listOf(recSurface)
        try {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                .apply { for (s in outputs) addTarget(s) }
            device.createCaptureSession(outputs, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // A yield or stop can land between createCaptureSession and this callback; the
                    // late session is closed so it never feeds a recorder nobody will stop.
                    if (!running || !holding) { runCatching { s.close() }; return }
                    session = s
                    try {
                        s.setRepeatingRequest(builder.build(), null, handler)
                        rec.start()
                        Log.i(TAG, "segment started: ${currentFile?.name}")
                    } catch (e: Exception) {
                        Log.w(TAG, "segment start failed: ${e.message}")
                    }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) { Log.w(TAG, "capture session config failed") }
            }, handler)
        } catch (e: Exception) { Log.w(TAG, "createCaptureSession failed: ${e.message}") }
    }

    /** Close segment, deliver it, open a new one (fresh recorder + session). */
    private fun rotate() {
        finishSegment()
        // A rotation after a yield only finishes the segment and starts no new one.
        if (running && holding && cameraDevice != null) startSegment()
    }

    private fun finishSegment() {
        // The session is closed first so no more frames reach the recorder surface while it stops.
        runCatching { session?.close() }; session = null
        // Fields are cleared before stopping, so a second call finds nothing and does not stop the
        // same recorder twice.
        val rec = recorder; recorder = null
        val f = currentFile; currentFile = null
        if (rec != null) {
            // MediaRecorder.stop() throws when no valid data was written (e.g. stopped right after
            // start). Such a file is deleted instead of being delivered.
            val stopped = runCatching { rec.stop() }.isSuccess
            runCatching { rec.reset() }
            runCatching { rec.release() }
            // Only a cleanly stopped, non-empty file reaches onSegment; exceptions from the
            // callback are swallowed so rotation continues.
            if (stopped && f != null && f.exists() && f.length() > 0) {
                Log.i(TAG, "segment done: ${f.name} (${f.length()} B)")
                runCatching { onSegment(f) }
            } else if (f != null) runCatching { f.delete() } // corrupt/empty segment
        }
    }

    private fun teardown() {
        // Order: session -> recorder -> camera.
        finishSegment()
        // The camera is closed last, after the session and recorder that use it.
        runCatching { cameraDevice?.close() }
        cameraDevice = null; holding = false
    }

    private fun buildRecorder(): MediaRecorder {
        val f = File(store.dir(), fileName()).also { currentFile = it }
        val withAudio = hasAudioPermission(appContext)
        // The Context constructor exists from API 31; older releases only have the deprecated
        // no-arg one.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appContext)
                else @Suppress("DEPRECATION") MediaRecorder()
        // MediaRecorder requires sources before the output format, encoders and sizes after it,
        // and prepare() last.
        if (withAudio) r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
        r.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setOutputFile(f.absolutePath)
        r.setVideoEncodingBitRate(quality.bitrate)
        r.setVideoFrameRate(quality.fps)
        r.setVideoSize(quality.width, quality.height)
        r.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        if (withAudio) {
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(128_000)
            r.setAudioSamplingRate(44_100)
        }
        // setMaxDuration takes milliseconds: 60 s gives 60000 ms.
        r.setMaxDuration(segmentSeconds * 1000)
        // When the max duration is reached, rotate to a new segment on the camera handler.
        r.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                // The info listener is not guaranteed to run on the camera thread; posting keeps
                // all camera state changes there. The running check drops a rotation that arrives
                // after stop().
                handler?.post { if (running) rotate() }
            }
        }
        r.prepare()
        return r
    }

    private fun fileName(): String {
        // Zero-padded fields make names sort in time order. The milliseconds keep a segment that
        // starts in the same second as the last one (a live view attaching) from reusing its file.
        val ts = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(Date())
        return "$ts.mp4"
    }

    companion object {
        private const val TAG = "DashcamManager"
        const val SEGMENT_SECONDS = 60

        /** Whether CAMERA is granted; [start] does nothing without it. */
        fun hasCameraPermission(context: Context): Boolean = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        /** Audio is recorded only if RECORD_AUDIO is granted. */
        private fun hasAudioPermission(context: Context): Boolean = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
}
