/*
 * Tests the alert and vendor settings. MainActivity switches and VehicleCommandReceiver broadcasts
 * set AlertSwitches keys, the navigation mute in CarAudioControl and the AVAS prefs. They also
 * write vendor items through the bridge into CarInfoProxy's items, and the bridge loads only when
 * the vendor app is installed as a system app. App.onCreate reapplies silence and starts a watch
 * that pushes silenced keys back to 0. Each test first reinstalls the vendor app and resets the
 * bridge's static state.
 */
package com.cynefen.vehicle

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.chery.platform.CarAudioControl
import com.cynefen.App
import com.cynefen.MainActivity
import com.cynefen.Prefs
import com.cynefen.R
import com.cynefen.ScreenNodes
import com.cynefen.stubs.installCarInfoApk
import com.cynefen.vehicle.AlertSwitches.ADAS_WARNINGS
import com.cynefen.vehicle.AlertSwitches.DMS_MONITORS
import com.cynefen.vehicle.AlertSwitches.FATIGUE
import com.desaysv.ivi.vds.carinfo.CarInfoProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehicleControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Vendor item values written by the bridge, keyed by item id.
     */
    private val items = CarInfoProxy.getInstance().items
    private val aebKey = "persist.lab.automatic.emergency.braking"
    private val overspeedKey = "ss.driver.monitor.speed.alarm"

    /**
     * Each test starts with the vendor app installed with the system flag.
     */
    @Before
    fun vendorApkOnTheUnit() = install(ApplicationInfo.FLAG_SYSTEM)

    private fun install(flags: Int) {
        installCarInfoApk(app, flags)
        // The bridge keeps its first load attempt for the process; a test run earlier may have made it.
        for ((name, value) in listOf("initialized" to false, "proxy" to null))
            // Both static fields are reset so the next bridge call loads again.
            DesaySVBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        items.clear()
        CarAudioControl.getInstance().naviMuted = null
    }

    /**
     * Distinct values over the keys, -1 where a key is unset: listOf(0) means every key reads 0.
     */
    private fun values(keys: List<String>) = keys.map { AlertSwitches.get(app, it, -1) }.distinct()

    private fun send(action: String, key: String, value: Any) {
        val i = Intent(action).setPackage(app.packageName)
        // Only Int or Boolean extras are sent; any other value fails the cast.
        if (value is Int) i.putExtra(key, value) else i.putExtra(key, value as Boolean)
        app.sendBroadcast(i)
        // Idling delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun switchesAndBroadcastsSetTheAlertKeysAndTheVendorItems() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each click turns one option on from its default.
        listOf(R.string.opt_adas_silence, R.string.opt_aeb, R.string.opt_speed_warning, R.string.opt_avas)
            .forEach { ScreenNodes.click(a, a.getString(it)) }
        // ADAS silence sets every ADAS and fatigue key to 0 and mutes navigation; AEB and the
        // speed warning set their keys to 1.
        assertEquals(listOf(0), values(ADAS_WARNINGS + FATIGUE))
        assertEquals(true, CarAudioControl.getInstance().naviMuted)
        assertEquals(listOf(1, 1), values(listOf(aebKey)) + values(listOf(overspeedKey)))
        assertEquals(mapOf(37 to 0, 13 to 1), items)
        assertEquals(1, Prefs.int(app, Prefs.AVAS_MODE))

        send(VehicleCommandReceiver.ACTION_DMS_SILENCER, "enabled", true)
        assertEquals(listOf(0), values(DMS_MONITORS))
        send(VehicleCommandReceiver.ACTION_ADAS_SILENCER, "enabled", false)
        // Turning ADAS silence off sets those keys back to 1 and unmutes.
        assertEquals(listOf(1), values(ADAS_WARNINGS + FATIGUE))
        assertEquals(false, CarAudioControl.getInstance().naviMuted)
        send(VehicleCommandReceiver.ACTION_AEB, "enabled", false)
        send(VehicleCommandReceiver.ACTION_SPEED_WARNING, "enabled", false)
        assertEquals(listOf(0, 0), values(listOf(aebKey)) + values(listOf(overspeedKey)))
        assertEquals(mapOf(37 to 1, 13 to 0), items)
        send(VehicleCommandReceiver.ACTION_AVAS, "option", 2)
        // Option 2 sets the mode to 2 and turns AVAS on; mode 0 then turns it off.
        assertEquals(2 to true, Prefs.int(app, Prefs.AVAS_MODE) to Prefs.bool(app, Prefs.AVAS))
        send(VehicleCommandReceiver.ACTION_AVAS_MODE, "mode", 0)
        assertEquals(0 to false, Prefs.int(app, Prefs.AVAS_MODE) to Prefs.bool(app, Prefs.AVAS))
    }

    @Test
    fun vendorCodeLoadsOnlyFromASystemApp() {
        install(0)
        // Without the system flag the bridge does not load: setAeb returns false and no item is
        // written.
        assertFalse(DesaySVBridge.setAeb(app, true))
        assertEquals(emptyMap<Int, Int>(), items)
    }

    @Test
    fun restartReappliesSilenceAndTheWatchHoldsItsKeysAtZero() {
        Prefs.setBool(app, Prefs.ADAS_SILENCE, true)
        Prefs.setBool(app, Prefs.DMS_SILENCE, true)
        // Prefs say silenced while every key reads 1, so only the restart can bring them to 0.
        AlertSwitches.setAll(app, AlertSwitches.ALL_SILENCEABLE, 1)
        // A new process: the watch's once-only flag starts false again.
        VehicleController::class.java.getDeclaredField("watching").apply { isAccessible = true }.setBoolean(null, false)
        (app as App).onCreate()
        assertEquals(listOf(0), values(AlertSwitches.ALL_SILENCEABLE))

        val lane = ADAS_WARNINGS[0]
        // Keys set back to 1 from outside: after the looper runs, the watch has returned them to
        // 0.
        AlertSwitches.set(app, lane, 1)
        AlertSwitches.set(app, DMS_MONITORS[0], 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0), values(listOf(lane, DMS_MONITORS[0])))

        // Lifting ADAS silence lets its keys return to 1.
        VehicleController.setAdasSilenced(app, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), values(ADAS_WARNINGS))
    }
}
