/*
 * Tests the probe flow end to end: seeded signal values and a system property must reach the
 * report that ProbeActivity shows after the probe button is pressed. Another test checks that the
 * report puts rows under one header per category. ScreenNodes, which other tests also use, finds,
 * reads and clicks Compose nodes by walking the semantics tree it reaches through the window's
 * view hierarchy.
 */
package com.cynefen

import android.app.Activity
import android.os.Looper
import android.os.SystemProperties
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.chery.platform.CarInfoControl
import com.cynefen.vehicle.ProbeRow
import com.cynefen.vehicle.VehicleProbe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProbeActivityTest {

    @Test
    fun probeButtonShowsSignalsBesideTheirIdsAndVendorProperties() {
        // Signal 0x0400000B is seeded with 88 and carSpeed with 42. Signals left unset must appear
        // as "— (unavailable)" in the report.
        CarInfoControl.getInstance().apply { signals.clear(); signals[0x0400000B] = 88; carSpeed = 42 }
        SystemProperties.set("persist.vendor.oem.cfg.vci.a.aeb", "1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenNodes.click(main, main.getString(R.string.btn_run_probe))
        // The probe screen is built from the intent the click started, which checks that the
        // button really launches ProbeActivity.
        val probe = Robolectric.buildActivity(ProbeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The whole report is a single Text node; single fails if no node, or more than one,
        // starts with the heading.
        val report = ScreenNodes.nodes(probe).map(ScreenNodes::text).single { it.startsWith("CheryTasteGood vehicle probe") }
        listOf("Raw speed: 88  (0x0400000B)", "Engine status: — (unavailable)  (0x05000042)", "getCarSpeed(): 42\n",
            "AEB: 1  (persist.vendor.oem.cfg.vci.a.aeb)", "APA / 360 AVM: —  (persist.vendor.oem.cfg.cc.ihu.apa)")
            .forEach { assertTrue(it, it in report) }
    }

    @Test
    fun reportPutsOneHeaderOverEachCategory() {
        // Rows with an empty id get no "(id)" suffix, as the expected string below shows.
        val rows = listOf(ProbeRow("Status", "Device", "", "x"), ProbeRow("Status", "Speed", "", "0"),
            ProbeRow("Info signals", "Gear", "0x0400000A", "3"))
        assertEquals("CheryTasteGood vehicle probe\n\n== Status ==\nDevice: x\nSpeed: 0\n\n== Info signals ==\nGear: 3  (0x0400000A)\n",
            VehicleProbe.report(rows))
    }
}

/** Reads and drives an activity's Compose screen through its merged semantics tree. */
object ScreenNodes {
    fun nodes(a: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The Compose root is found by searching the decor view's tree; the !! fails the test when
        // no Compose content is attached.
        walk(root(a.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return out
    }

    /**
     * Joins all text parts of a node with ", "; a node without text gives an empty string.
     */
    fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    /** The switch or button that [label] names: the first clickable node from the label on. */
    private fun control(a: Activity, label: String) = nodes(a).dropWhile { text(it) != label }
        .first { SemanticsActions.OnClick in it.config }

    fun click(a: Activity, label: String) {
        // Invokes the node's click action directly, then runs pending main-looper work so that
        // state changes and started activities are visible to the asserts.
        control(a, label).config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only for a node whose toggle state is On; an indeterminate or missing state reads as
     * off.
     */
    fun isOn(a: Activity, label: String) =
        control(a, label).config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On

    /**
     * Searches depth-first: the view itself if it is a Compose root, otherwise the first root
     * found among its children in order.
     */
    fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
}
