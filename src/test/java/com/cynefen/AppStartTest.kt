/*
 * Robolectric tests of what the app does at launch. The notification channels exist, and with
 * default settings the overlay service is the next service started. The settings screen lists the
 * five section titles, which are found through ScreenNodes.
 */
package com.cynefen

import android.app.NotificationManager
import com.cynefen.overlay.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartCreatesChannelsAndStartsOverlayByDefault() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(App.CHAN_OVERLAY))
        assertNotNull(nm.getNotificationChannel(App.CHAN_VEHICLE))
        // Only the next started service is checked, so the test expects OverlayService to be the
        // first service the application starts.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun settingsScreenShowsItsFiveSections() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = ScreenNodes.nodes(activity).map(ScreenNodes::text)
        // Each title is also the assertion message, so a failure names the missing section.
        listOf("Navigation & HUD", "Driver assistance alerts", "Remote Control (LAN)",
            "Cloud Relay (reach car anywhere)", "Dashcam & Upload").forEach { assertTrue(it, it in texts) }
    }
}
