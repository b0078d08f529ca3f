/*
 * Tests how NavNotificationListener drives the cluster. A navigation notification opens a session
 * and sends a maneuver, a later one sends only an update, and removal ends the session, with the
 * ending repeated after a short delay. A second test checks that nothing is sent while the switch
 * is off, for other packages, or for notifications without text. It also checks that an unbound
 * cluster makes the ClusterNav calls return false and the listener send nothing.
 */
package com.cynefen.cluster

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.cynefen.App
import com.cynefen.MainActivity
import com.cynefen.Prefs
import com.cynefen.ScreenNodes
import com.cynefen.stubs.ClusterStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavNotificationListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new cluster object is bound for each test instance and unbound after each test.
     */
    private val cluster = ClusterStandIn().bind()
    private val listener = Robolectric.buildService(NavNotificationListener::class.java).create().get()
    private val maps = "com.google.android.apps.maps"

    @After fun unbind() = cluster.unbind()

    /**
     * Builds a posted notification in which only the package, title and text change between calls.
     */
    private fun sbn(pkg: String, title: String?, text: String?) = StatusBarNotification(pkg, pkg, 1, null, 10001, 0,
        Notification.Builder(app, App.CHAN_OVERLAY).setContentTitle(title).setContentText(text).build(),
        Process.myUserHandle(), null, 0L)

    /** What the cluster got: each status's autoStatus, or the protocol id of any other message. */
    private fun got() = cluster.received.map { JSONObject(it).run { getJSONObject("data").optInt("autoStatus", getInt("protocolId")) } }

    @Test
    fun mapsNotificationRunsTheClusterSession() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Turns on cluster navigation through the settings screen rather than Prefs, so the test
        // also covers that switch.
        ScreenNodes.click(screen, "Navigation on the cluster")
        val turn = sbn(maps, "Main St", "In 250 m turn left")
        listener.onNotificationPosted(turn)
        // A first maneuver opens the session and reports ACTIVE twice, then sends the message with
        // protocol id 30407 that carries the maneuver data.
        assertEquals(listOf(ClusterNav.OPEN, ClusterNav.ACTIVE, ClusterNav.ACTIVE, 30407), got())
        val data = JSONObject(cluster.received.last()).getJSONObject("data")
        assertEquals(listOf("250", "250", "In 250 m turn left", "Main St"),
            listOf("segRemainDis", "routeRemainDis", "curRoadName", "nextRoadName").map(data::get))

        cluster.received.clear()
        listener.onNotificationPosted(sbn(maps, "Main St", "In 1.2 km turn left"))
        assertEquals(listOf(ClusterNav.ACTIVE, 30407), got())
        // "1.2 km" is sent in metres: 1.2 × 1000 = 1200, as the string "1200".
        assertEquals("1200", JSONObject(cluster.received.last()).getJSONObject("data").get("segRemainDis"))

        cluster.received.clear()
        listener.onNotificationRemoved(turn)
        // Removal sends STOPPED and then CLEARED at once.
        assertEquals(listOf(ClusterNav.STOPPED, ClusterNav.CLEARED), got())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After 300 ms on the main looper, the same pair arrives a second time.
        assertEquals(listOf(ClusterNav.STOPPED, ClusterNav.CLEARED, ClusterNav.STOPPED, ClusterNav.CLEARED), got())
    }

    @Test
    fun onlyNavAppsWithTextReachTheClusterWhileSwitchedOnAndUnboundBreaksNothing() {
        listener.onNotificationPosted(sbn(maps, "Main St", "In 250 m turn left"))
        // The first post above came while the switch was off and sent nothing; from here on the
        // switch is on.
        Prefs.setBool(app, Prefs.CLUSTER_NAV, true)
        listener.onNotificationPosted(sbn("com.example.chat", "Main St", "In 250 m turn left"))
        listener.onNotificationPosted(sbn(maps, null, null))
        listener.onNotificationRemoved(sbn(maps, "Main St", "In 250 m turn left"))
        assertEquals(emptyList<Int>(), got())

        cluster.unbind()
        // With the cluster unbound, these calls report failure by returning false rather than
        // throwing.
        assertFalse(ClusterNav.startSession())
        assertFalse(ClusterNav.pushManeuver(0, 250, 250, 0, "In 250 m turn left", "Main St"))
        listener.onNotificationPosted(sbn(maps, "Main St", "In 250 m turn left"))
        listener.onNotificationRemoved(sbn(maps, "Main St", "In 250 m turn left"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Nothing was received, even after the delayed work had 300 ms to run.
        assertEquals(emptyList<Int>(), got())
    }
}
