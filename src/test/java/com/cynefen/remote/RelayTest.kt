/*
 * Tests remote commands that reach the car through a relay. RemoteControlService dials out to a
 * RelayServer at RELAY_URL with RELAY_TOKEN. The test plays the phone side by calling the relay's
 * /send/<cmd> with the device id, and answers come back through the relay. With no car connected,
 * or with a refused token, the relay answers 504.
 */
package com.cynefen.remote

import com.chery.platform.CarInfoControl
import com.cynefen.Prefs
import com.cynefen.stubs.CarPropertyStore
import com.cynefen.stubs.RelayServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * CarPropertyStore key that the lock command sets to 1.
     */
    private val lock = 557891890

    private fun pointCarAt(port: Int, token: String) {
        // The local server gets its own free port so it cannot clash with the relay's.
        Prefs.setInt(app, Prefs.REMOTE_PORT, freePort())
        Prefs.setStr(app, Prefs.RELAY_URL, "http://127.0.0.1:$port")
        Prefs.setStr(app, Prefs.RELAY_TOKEN, token)
        Prefs.setBool(app, Prefs.RELAY_ENABLED, true)
    }

    /**
     * The client token good is checked by the relay, apart from the car's token set in pointCarAt.
     */
    private fun send(port: Int, cmd: String) =
        get("http://127.0.0.1:$port/send/$cmd?device=${Prefs.deviceId(app)}&token=good")

    @Test
    fun commandsReachTheCarThroughTheRelay() {
        CarPropertyStore.INSTANCE.values.clear()
        CarInfoControl.getInstance().carSpeed = 57
        val port = freePort()
        val relay = RelayServer(port, "good", 1_000, 2_000).apply { start() }
        try {
            pointCarAt(port, "good")
            val svc = startRemoteService()
            val status = send(port, "status").second
            assertTrue(status, "\"speedKmh\":57" in status)
            val locked = send(port, "lock").second
            assertTrue(locked, "\"ok\":true,\"command\":\"lock\"" in locked)
            assertEquals(1, CarPropertyStore.INSTANCE.values[lock])
            // Once the car's service is gone the relay has no car to forward to.
            svc.destroy()
            assertEquals(504 to "{\"error\":\"no car\"}", send(port, "status"))
        } finally { relay.stop() }
    }

    @Test
    fun clientDialsAgainAfterAnErrorAndARefusedTokenRunsNothing() {
        CarPropertyStore.INSTANCE.values.clear()
        val port = freePort()
        pointCarAt(port, "good")
        var svc = startRemoteService()
        // No relay is listening yet, so the first dial fails and logs under RelayClient.
        await("first dial failed") { ShadowLog.getLogsForTag("RelayClient").isNotEmpty() }
        var relay = RelayServer(port, "good", 1_000, 2 * RelayClient.RETRY_MS).apply { start() }
        try {
            // A 200 here shows the client dialled again after its failure.
            assertEquals(200, send(port, "status").first)
            svc.destroy(); relay.stop()
            relay = RelayServer(port, "good", 1_000, 1_500).apply { start() }
            // The relay accepts only good, so a car holding bad never connects and the lock is
            // never run.
            pointCarAt(port, "bad")
            svc = startRemoteService()
            assertEquals(504, send(port, "lock").first)
            assertNull(CarPropertyStore.INSTANCE.values[lock])
        } finally { svc.destroy(); relay.stop() }
    }
}
