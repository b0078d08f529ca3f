/*
 * Drives the dashcam end to end under Robolectric. The MainActivity toggle starts DashcamService,
 * whose recorder writes segments into ClipStore's directory, and clips made by hand there also
 * count as pending. The tests act as the encoder: they write bytes to the recorder's output path
 * and fire the max-duration event, after which the service must swap in a new MediaRecorder.
 * DashcamHttpServer lists and serves pending clips. They are uploaded to a local ClipBackend,
 * which saves them in inbox, only once a backend URL is set and the signal at gear reads 0.
 * Service work runs off the test thread, so every step polls with waitFor.
 */
package com.cynefen.dashcam

import android.Manifest
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import com.chery.platform.CarInfoControl
import com.cynefen.MainActivity
import com.cynefen.Prefs
import com.cynefen.ScreenNodes
import com.cynefen.stubs.ClipBackend
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DashcamTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the same clip directory the service writes, so files made by clip() count as pending
     * and pending() sees the service's own segments.
     */
    private val store = ClipStore(app)
    /**
     * One instance for the whole run; setUp empties its signals and speed so one test's gear or
     * speed does not carry into the next.
     */
    private val car = CarInfoControl.getInstance()
    /**
     * Key into car.signals: the tests store 0 to let uploads run and 3, with a speed, to keep them
     * back.
     */
    private val gear = 0x0400000A
    private lateinit var inbox: File
    private lateinit var backend: HttpServer

    @Before fun setUp() {
        inbox = File(app.cacheDir, "backend")
        // Binding port 0 and closing the socket yields a free port for the backend; each upload
        // lands in inbox as a file named like the clip.
        backend = ClipBackend.start(ServerSocket(0).use { it.localPort }, inbox)
        car.signals.clear(); car.carSpeed = null
        // Granting CAMERA and adding camera "0" gives the service a camera to open; the second
        // test later disconnects this same camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    @After fun tearDown() = backend.stop(0)

    @Test fun recordToggleStartsServiceThatRecordsServesAndUploadsWhenParked() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenNodes.click(activity, "Record dashcam")
        // Drains the started-service queue up to the DashcamService intent, skipping any other
        // service the screen started; first() throws if there is none.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == DashcamService::class.java.name }
        // Robolectric does not run started services itself, so the captured intent is fed to a
        // built service in the system's place.
        val service = Robolectric.buildService(DashcamService::class.java, started).create().startCommand(0, 0)
        // live must already be set after startCommand: a null throws through waitFor at once
        // instead of being retried.
        waitFor { DashcamService.live!!.isRecording }
        clip("a.mp4", 3000, 1000); clip("b.mp4", 2000, 2000)
        ScreenNodes.click(activity, "Refresh")
        // The trailing space keeps a count such as 20 from matching.
        assertTrue(ScreenNodes.nodes(activity).map(ScreenNodes::text).any { it.startsWith("Pending clips: 2 ") })
        // Connection errors while the HTTP server is still starting become null, so waitFor keeps
        // retrying; the PIN is read from Prefs as a client would send it.
        val list = waitFor { runCatching { get(DashcamHttpServer.DEFAULT_PORT, "/clips?pin=${Prefs.remotePin(app)}") }.getOrNull() }
        assertTrue(list.second, list.second.contains("\"a.mp4\"") && list.second.contains("\"b.mp4\""))

        Prefs.setStr(app, Prefs.BACKEND_URL, "http://127.0.0.1:${backend.address.port}/clips")
        // Parking uploads nothing by itself here; the upload follows the end of the next segment,
        // which makes three pending clips in all.
        car.signals[gear] = 0
        val segment = segment(5000).name
        // Empty pending means every clip, the two made here and the finished segment, was uploaded
        // and removed from the store.
        waitFor { store.pending().isEmpty() }
        assertEquals(3, inbox.list()!!.size)
        for ((name, size) in listOf("a.mp4" to 3000, "b.mp4" to 2000, segment to 5000))
            assertArrayEquals(name, bytes(size), File(inbox, name).readBytes())
        ScreenNodes.click(activity, "Refresh")
        assertTrue(ScreenNodes.nodes(activity).map(ScreenNodes::text).any { it.startsWith("Pending clips: 0 ") })

        ScreenNodes.click(activity, "Record dashcam")
        service.destroy()
        assertNull(DashcamService.live)
    }

    /**
     * With a 1 MB cap and clips of 400,000 bytes, c.mp4 is older by time though later by name, so
     * dropping must follow last-modified time: after the first segment the total is 1,200,000,
     * over the cap, so c.mp4 goes and a.mp4 plus the segment, 800,000, remain.
     */
    @Test fun segmentDropsOldestOverCapAndUploadsOnlyWithUrlWhenParked() {
        Prefs.setInt(app, Prefs.DASHCAM_MAX_MB, 1)
        clip("c.mp4", 400_000, 1000); clip("a.mp4", 400_000, 2000)
        val service = Robolectric.buildService(DashcamService::class.java).create().startCommand(0, 0)
        waitFor { DashcamService.live!!.isRecording }
        // Parked but no backend URL yet, so nothing may upload.
        car.signals[gear] = 0
        val first = segment(400_000).name
        assertEquals(listOf("a.mp4", first), store.pending().map { it.name })

        // Driving with a URL set: the 10-byte segment must stay pending and the inbox stay empty;
        // list() is null if no upload ever created the directory.
        car.signals[gear] = 3; car.carSpeed = 50
        Prefs.setStr(app, Prefs.BACKEND_URL, "http://127.0.0.1:${backend.address.port}/")
        segment(10)
        Thread.sleep(300)
        assertEquals(0, inbox.list()?.size ?: 0)
        // a.mp4, the first segment and the 10-byte one make 800,010 bytes, under the cap.
        assertEquals(3, store.pending().size)

        // Another client takes the camera: the running segment is finished and kept.
        val rec = recording()
        val taken = File(shadowOf(rec).outputPath).apply { writeBytes(bytes(10)) }
        shadowOf(app.getSystemService(CameraManager::class.java)).triggerDisconnect()
        // The manager drops its recorder once the disconnect is handled, and the partly written
        // segment stays pending.
        waitFor { recorder() == null }
        assertTrue(taken.name in store.pending().map { it.name })
        service.destroy()
    }

    @Test fun serverChecksPinPathAndRange() {
        val port = ServerSocket(0).use { it.localPort }
        // The PIN comes from the lambda, so "1234" is the only accepted value here.
        val server = DashcamHttpServer(store, port) { "1234" }.also { it.start() }
        try {
            clip("a.mp4", 1000, 1000)
            // Polls past connection errors until the server answers; a wrong PIN gets 401.
            assertEquals(401, waitFor { runCatching { get(port, "/clips?pin=9") }.getOrNull() }.first)
            assertTrue(get(port, "/?pin=1234").second.contains("a.mp4"))
            // A name with a path part is refused with 404.
            assertEquals(404, get(port, "/clip?f=../x&pin=1234").first)
            assertEquals(200 to 1000, get(port, "/clip?f=a.mp4&pin=1234").let { it.first to it.second.length })
            // An open range from 900 returns the last 100 of the 1000 bytes with status 206.
            assertEquals(206 to 100, get(port, "/clip?f=a.mp4&pin=1234", "bytes=900-").let { it.first to it.second.length })
            // A range starting at the file size cannot be satisfied and gets 416.
            assertEquals(416, get(port, "/clip?f=a.mp4&pin=1234", "bytes=1000-").first)
            // A suffix range of 100 returns bytes 900 to 999, the same tail as bytes=900-.
            assertEquals(206 to bytes(1000).copyOfRange(900, 1000).decodeToString(), get(port, "/clip?f=a.mp4&pin=1234", "bytes=-100"))
            // The same server object must bind the port again after stop.
            server.stop(); server.start()
            assertEquals(200, waitFor { runCatching { get(port, "/clips?pin=1234") }.getOrNull() }.first)
        } finally { server.stop() }
    }

    /**
     * Last-modified times in milliseconds only set the order of clips: smaller is older.
     */
    private fun clip(name: String, size: Int, time: Long) =
        File(store.dir(), name).apply { writeBytes(bytes(size)); setLastModified(time) }

    /**
     * Fixed pattern so uploaded and served bytes can be compared: index 40 gives 280, which wraps
     * to the byte 24.
     */
    private fun bytes(size: Int) = ByteArray(size) { (it * 7).toByte() }

    /**
     * Reads the manager's private recorder from the live service by reflection; it is null once
     * the camera is lost.
     */
    private fun recorder() = DashcamManager::class.java.getDeclaredField("recorder")
        .apply { isAccessible = true }.get(DashcamService.live) as MediaRecorder?

    private fun recording() = waitFor { recorder()?.takeIf { shadowOf(it).state == ShadowMediaRecorder.STATE_RECORDING } }

    /** Plays the encoder filling the running segment and the recorder reporting its end. */
    private fun segment(size: Int): File {
        // Waits for a recorder in the recording state, which has its output path set.
        val rec = recording()
        val f = File(shadowOf(rec).outputPath).apply { writeBytes(bytes(size)) }
        // The info listener is how MediaRecorder reports reaching its duration limit; the service
        // is expected to close this segment and open the next.
        shadowOf(rec).infoListener.onInfo(rec, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        // A different recorder instance proves the roll-over happened, so the returned file is a
        // finished segment.
        waitFor { recorder().let { it != null && it !== rec } }
        return f
    }

    /**
     * Returns status and body; for codes of 400 and up the body is left empty because the input
     * stream is not read.
     */
    private fun get(port: Int, path: String, range: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.readTimeout = 5_000
        range?.let { c.setRequestProperty("Range", it) }
        return try { c.responseCode to (if (c.responseCode < 400) c.inputStream.readBytes().decodeToString() else "") } finally { c.disconnect() }
    }

    /**
     * Returns the first result that is neither null nor false, so it serves both Boolean
     * conditions and values to fetch; it tries at least once, pauses 20 ms between tries and
     * throws IllegalStateException after 10 seconds.
     */
    private fun <T> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            what()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
