/*
 * Holds helpers shared by this package's tests and tests the LAN side of RemoteControlService: a
 * page at / and a JSON API under /api/ that needs the PIN from Prefs. Status is built from
 * CarInfoControl signals and LocationProvider. Commands go through CommandDispatcher, which writes
 * values into CarPropertyStore's map. The dispatcher test calls it directly, without the server.
 */
package com.cynefen.remote

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.chery.platform.CarInfoControl
import com.cynefen.Prefs
import com.cynefen.location.LocationProvider
import com.cynefen.stubs.CarPropertyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/**
 * Binding port 0 and closing the socket yields a port that is free at that moment.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

fun startRemoteService() =
    Robolectric.buildService(RemoteControlService::class.java).create().startCommand(0, 0)

/** GET [url]: the status code and the body. */
fun get(url: String): Pair<Int, String> {
    val c = URL(url).openConnection() as HttpURLConnection
    c.readTimeout = 15_000
    val code = c.responseCode
    // Error bodies come from errorStream, which can be null; in that case the body is an empty
    // string.
    val body = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
    c.disconnect()
    return code to (body ?: "")
}

/**
 * Polls ok every 50 ms and fails with the message what after 5 seconds.
 */
fun await(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!ok()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
}

@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = CarPropertyStore.INSTANCE.values

    private fun has(s: String, vararg parts: String) = parts.forEach { assertTrue(s, it in s) }

    @Test
    fun lanRemoteControlThroughTheServiceServer() {
        store.clear()
        // Speed 42 and these two signals come back in the status as speedKmh 42, gear 3 and
        // outsideC 18.
        CarInfoControl.getInstance().apply { signals.clear(); carSpeed = 42; signals[0x400000A] = 3; signals[0x11600703] = 18 }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Resets the shared location state so this service registers again.
        LocationProvider.stop()
        val port = freePort()
        Prefs.setInt(app, Prefs.REMOTE_PORT, port)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both providers start off, so the first start command cannot register for location.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val svc = startRemoteService()
        // A server counts as up when a plain TCP connect to its port succeeds.
        fun open() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
        await("server up", ::open)
        // Location switched on after the first start: the next start command registers.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        svc.startCommand(0, 0)
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.25 })
        // Idling the main looper delivers the simulated fix before status is read.
        shadowOf(Looper.getMainLooper()).idle()

        val api = "http://127.0.0.1:$port/api/"
        val pin = "pin=" + Prefs.remotePin(app)
        has(get("http://127.0.0.1:$port/").second, "<html")
        has(get("${api}status?$pin").second, "\"speedKmh\":42", "\"gear\":3", "\"outsideC\":18", "\"lat\":52.5")
        get("${api}hvac?temp=21.5&ac=true&fan=3&$pin")
        // The HVAC values just sent come back in the status.
        has(get("${api}status?$pin").second, "\"hvacTempC\":21.5", "\"acOn\":true", "\"hvacFan\":3")
        get("${api}prop?id=557891890&value=1&$pin")
        has(get("${api}prop?id=557891890&$pin").second, "\"value\":1}")
        // Cleared so the lock's write is the only entry checked.
        store.clear()
        has(get("${api}lock?$pin").second, "\"ok\":true")
        assertEquals(1, store[557891890])
        has(get("${api}honk?$pin").second, "\"error\":\"unsupported\"")
        // An unknown command still gets an answer naming it.
        has(get("${api}fly?$pin").second, "\"command\":\"fly\"")
        assertEquals(401, get("${api}status?pin=000000").first)
        // A wrong PIN and a missing PIN are both refused.
        assertEquals(401, get("${api}status").first)
        val fresh = Prefs.regenerateRemotePin(app)
        // A new PIN makes the old one stop working at once.
        assertEquals(401, get("${api}status?$pin").first)
        assertEquals(200, get("${api}status?pin=$fresh").first)

        svc.destroy()
        // Closing lets go of the port once the accepting thread wakes up.
        await("server down") { !open() }
        // A RemoteServer with PIN 1 is started, stopped and started again on the same port, to
        // show it can bind once more after closing.
        val again = RemoteServer(app, port) { "1" }.apply { start(); stop(); await("closed") { !open() }; start() }
        await("server up again", ::open)
        assertEquals(200, get("${api}status?pin=1").first)
        again.stop()
    }

    @Test
    fun dispatcherRejectsBadArgumentsAndPicksTheRightProperty() {
        store.clear()
        val d = CommandDispatcher(app)
        has(d.dispatch("prop", mapOf("value" to "1")), "missing/invalid id")
        has(d.dispatch("setting", mapOf("key" to "ro.serialno")), "only persist.vendor.")
        has(d.dispatch("setting", mapOf("key" to "persist.vendor.x")), "\"key\":\"persist.vendor.x\"")
        // A percent of 150 is stored as 100 under a single key.
        d.dispatch("sunroof", mapOf("percent" to "150", "cmd" to "2"))
        assertEquals(mapOf(557891745 to 100), store.toMap())
        store.clear()
        d.dispatch("seat", mapOf("kind" to "vent", "seat" to "FR", "level" to "2"))
        // The lower-case seat name rl is accepted and each seat call writes its own key; the
        // unknown seat back writes nothing.
        d.dispatch("seat", mapOf("seat" to "rl", "level" to "1"))
        has(d.dispatch("seat", mapOf("seat" to "back", "level" to "1")), "\"ok\":false")
        assertEquals(mapOf(557895763 to 2, 557895765 to 1), store.toMap())
    }
}
