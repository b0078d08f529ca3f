/*
 * Tests the overlay features. Screen options start and stop OverlayService, which adds a floating
 * "Back" TextView and, with edge swipe on, a plain View strip as windows; both end in
 * BackAccessibilityService performing GLOBAL_ACTION_BACK. HudService puts the car speed on a
 * second display and keeps it current. Windows are read from Robolectric's window-manager record
 * for a given display context. Service starts come from the app's started-service queue and are
 * then run by hand.
 */
package com.cynefen.overlay

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.chery.platform.CarInfoControl
import com.cynefen.MainActivity
import com.cynefen.Prefs
import com.cynefen.R
import com.cynefen.ScreenNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The windows on the display of [ctx]. */
    private fun views(ctx: Context) =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views

    /** The back service, enabled by the user: Android connects it. */
    private fun enabledBackService() = Robolectric.buildService(BackAccessibilityService::class.java).create().get().also {
        // onServiceConnected is protected, so it is called by reflection in place of Android
        // connecting the service after the user enables it; the clicks and swipes below expect
        // this connected instance to act.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    /**
     * Takes the next queued start and checks its class; a missing start throws.
     */
    private fun startedService(cls: Class<*>) = shadowOf(app).nextStartedService.also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun floatingButtonWaitsForTheOverlayPermissionThenGoesBack() {
        Prefs.setBool(app, Prefs.FLOATING_BUTTON, false)
        // Drops starts queued earlier, such as at the app's start, so the null check below means
        // this click started nothing.
        shadowOf(app).clearStartedServices()
        val a = screen()
        val label = a.getString(R.string.opt_floating_button)
        // Without overlay permission the click opens the system setting for this package instead
        // and leaves the option off.
        ScreenNodes.click(a, label)
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals("package:com.cynefen", asked.dataString)
        assertFalse(ScreenNodes.isOn(a, label))
        assertNull(shadowOf(app).nextStartedService)

        // With permission granted the same click turns the option on and starts the service.
        ShadowSettings.setCanDrawOverlays(true)
        ScreenNodes.click(a, label)
        assertTrue(ScreenNodes.isOn(a, label))
        val service = Robolectric.buildService(OverlayService::class.java, startedService(OverlayService::class.java))
            .create().startCommand(0, 0)
        // Exactly one TextView reading "Back" must be among the windows.
        val button = views(app).filterIsInstance<TextView>().single { it.text == "Back" }
        val back = enabledBackService()
        button.performClick()
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(back).globalActionsPerformed)
        service.destroy()
    }

    @Test
    fun edgeSwipeGoesBackAndBothOffEndsTheService() {
        // Started at the app's start: the floating button is on by default.
        val service = Robolectric.buildService(OverlayService::class.java, startedService(OverlayService::class.java))
            .create().startCommand(0, 0)
        val button = views(app).single { it is TextView }
        val a = screen()
        val back = enabledBackService()
        ScreenNodes.click(a, a.getString(R.string.opt_edge_swipe))
        // The strip is a plain View, not a subclass, which sets it apart from the button.
        val strip = views(app).single { it.javaClass == View::class.java }
        // Each swipe is a down at x 2 and an up at the given x, both at y 300.
        fun swipeTo(x: Float) = listOf(MotionEvent.ACTION_DOWN to 2f, MotionEvent.ACTION_UP to x)
            .forEach { (action, at) -> strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, 300f, 0)) }
        // A 38-pixel travel is too short to count; the 118-pixel one below goes back once.
        swipeTo(40f)
        assertEquals(emptyList<Int>(), shadowOf(back).globalActionsPerformed)
        swipeTo(120f)
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(back).globalActionsPerformed)

        ScreenNodes.click(a, a.getString(R.string.opt_floating_button))
        // Turning only the button off removes its window but keeps the service, since the strip is
        // still on.
        assertFalse(button in views(app) || shadowOf(service.get()).isStoppedBySelf)
        ScreenNodes.click(a, a.getString(R.string.opt_edge_swipe))
        // With both off the service stops itself; destroy then removes the strip.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(strip in views(app))
    }

    @Test
    fun speedHudFollowsTheCarSpeedOnTheSecondDisplay() {
        // Speed is set before the HUD starts so the first draw shows it.
        CarInfoControl.getInstance().carSpeed = 42
        val dm = app.getSystemService(DisplayManager::class.java)
        // A display context for a new 480 by 240 dp display, used as the cluster.
        val cluster = app.createDisplayContext(dm.getDisplay(ShadowDisplayManager.addDisplay("w480dp-h240dp")))
        shadowOf(app).clearStartedServices()
        val a = screen()
        ScreenNodes.click(a, "Speed HUD (cluster display)")
        // Only created: the HUD appears without a start command.
        val hud = Robolectric.buildService(HudService::class.java, startedService(HudService::class.java)).create()
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        val speed = views(cluster).single() as TextView
        assertEquals("42 km/h", speed.text)
        CarInfoControl.getInstance().carSpeed = 61
        // Within one second of main-looper time the text follows the new speed.
        main.idleFor(Duration.ofSeconds(1))
        assertEquals("61 km/h", speed.text)

        ScreenNodes.click(a, "Speed HUD (cluster display)")
        // Switching off stops the service from outside rather than by stopSelf.
        assertEquals(HudService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        hud.destroy()
        // Destroy leaves no window on the cluster.
        assertEquals(emptyList<View>(), views(cluster))
    }
}
