package com.cynefen

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import com.cynefen.overlay.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartCreatesChannelsAndStartsOverlayByDefault() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(App.CHAN_OVERLAY))
        assertNotNull(nm.getNotificationChannel(App.CHAN_VEHICLE))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun settingsScreenShowsItsFiveSections() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = texts(activity.window.decorView)
        listOf("Navigation & HUD", "Driver assistance alerts", "Remote Control (LAN)",
            "Cloud Relay (reach car anywhere)", "Dashcam & Upload").forEach { assertTrue(it, it in texts) }
    }

    private fun texts(root: View): List<String> {
        val owner = findRoot(root) ?: return emptyList()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(owner.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun findRoot(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }
}
