package com.cynefen.vehicle

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.cynefen.Prefs

/**
 * Driver-alert switches: ADAS / fatigue / DMS silencing, AEB, overspeed warning and AVAS option.
 * Every toggle is persisted in [Prefs] and can be re-applied with [reapplyAll].
 */
object VehicleController {

    private const val TAG = "VehicleController"

    private const val AEB_KEY = "persist.lab.automatic.emergency.braking"
    private const val OVERSPEED_KEY = "ss.driver.monitor.speed.alarm"

    /**
     * Two independent groups:
     *  - [setAdasSilenced]: the ADAS driving-warning and driver-fatigue play switches.
     *  - [setDriverMonitorSilenced]: the DMS monitor switches.
     */
    fun setAdasSilenced(context: Context, silenced: Boolean) {
        // The preference is stored before the switches are written, so reapplyAll sees the new
        // choice even if some writes fail.
        Prefs.setBool(context, Prefs.ADAS_SILENCE, silenced)
        applyAdasSilenced(context, silenced)
    }

    fun setDriverMonitorSilenced(context: Context, silenced: Boolean) {
        Prefs.setBool(context, Prefs.DMS_SILENCE, silenced)
        applyDmsSilenced(context, silenced)
    }

    /** Writes the AEB switch both through the settings key and the DesaySV bridge. */
    fun setAeb(context: Context, enabled: Boolean) {
        Prefs.setBool(context, Prefs.AEB, enabled)
        val ok = AlertSwitches.set(context, AEB_KEY, if (enabled) AlertSwitches.ON else AlertSwitches.OFF)
        val t2 = DesaySVBridge.setAeb(context, enabled)
        Log.i(TAG, "AEB -> $enabled (settings=$ok desaysv=$t2)")
    }

    /** Writes the overspeed warning both through the settings key and the DesaySV bridge. */
    fun setSpeedWarning(context: Context, enabled: Boolean) {
        Prefs.setBool(context, Prefs.SPEED_WARNING, enabled)
        val ok = AlertSwitches.set(context, OVERSPEED_KEY, if (enabled) AlertSwitches.ON else AlertSwitches.OFF)
        val t2 = DesaySVBridge.setSpeedWarning(context, enabled)
        Log.i(TAG, "Overspeed warning -> $enabled (settings=$ok desaysv=$t2)")
    }

    fun setAvas(context: Context, option: Int) {
        Prefs.setInt(context, Prefs.AVAS_MODE, option)
        // The boolean mirrors the option: option 2 stores true, option 0 or below stores false.
        Prefs.setBool(context, Prefs.AVAS, option > 0)
        Log.i(TAG, "AVAS option -> $option")
    }

    private fun applyAdasSilenced(ctx: Context, silenced: Boolean) {
        val v = if (silenced) AlertSwitches.OFF else AlertSwitches.ON // silence == write the play switches OFF
        // Both setAll results are added, so the log shows written switches against the combined
        // size of both lists.
        val ok = AlertSwitches.setAll(ctx, AlertSwitches.ADAS_WARNINGS, v) +
            AlertSwitches.setAll(ctx, AlertSwitches.FATIGUE, v)
        // Navi mute is only sent when the vendor SDK is present; off-car only the settings
        // switches are written.
        if (CheryPlatform.isAvailable()) CheryPlatform.setNaviMute(silenced)
        val total = AlertSwitches.ADAS_WARNINGS.size + AlertSwitches.FATIGUE.size
        Log.i(TAG, "ADAS driving-warnings silenced=$silenced ($ok/$total switches written)")
    }

    private fun applyDmsSilenced(ctx: Context, silenced: Boolean) {
        val v = if (silenced) AlertSwitches.OFF else AlertSwitches.ON
        val ok = AlertSwitches.setAll(ctx, AlertSwitches.DMS_MONITORS, v)
        Log.i(TAG, "DMS monitoring silenced=$silenced ($ok/${AlertSwitches.DMS_MONITORS.size} switches written)")
    }

    /** Re-arms every enabled toggle from [Prefs]. */
    fun reapplyAll(context: Context) {
        CheryPlatform.init(context)
        // Only enabled preferences are re-armed; a false preference writes nothing, so those
        // switches keep whatever value they already have.
        if (Prefs.bool(context, Prefs.ADAS_SILENCE)) applyAdasSilenced(context, true)
        if (Prefs.bool(context, Prefs.DMS_SILENCE)) applyDmsSilenced(context, true)
        // setAeb and setSpeedWarning rewrite the same true value into Prefs before writing the
        // switches again.
        if (Prefs.bool(context, Prefs.AEB)) setAeb(context, true)
        if (Prefs.bool(context, Prefs.SPEED_WARNING)) setSpeedWarning(context, true)
        val avasOpt = Prefs.int(context, Prefs.AVAS_MODE, 0)
        // An option of 0 or below is skipped; setAvas itself only stores and logs the option.
        if (avasOpt > 0) setAvas(context, avasOpt)
    }

    // Sticky keepalive: whenever a silenced key reads back non-zero, write it back to 0.
    @Volatile private var watching = false

    /** Registers one content observer over the silenceable Settings.Global keys; only once. */
    @Synchronized fun startStickyWatch(context: Context) {
        // watching turns true only after every key is registered, so a throw leaves it false and a
        // later call tries again.
        if (watching) return
        val app = context.applicationContext
        val cr = app.contentResolver
        // The main looper handler runs onChange on the main thread.
        val handler = Handler(Looper.getMainLooper())
        try {
            val obs = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    // The preferences are read on every change, so turning silence off stops the
                    // rewrites without unregistering the observer.
                    if (Prefs.bool(app, Prefs.ADAS_SILENCE)) {
                        // Each key is read before it is written, so the change caused by writing 0
                        // reads back 0 and writes nothing, which ends the loop.
                        AlertSwitches.ADAS_WARNINGS.forEach { k -> if (AlertSwitches.get(app, k, AlertSwitches.OFF) != AlertSwitches.OFF) AlertSwitches.set(app, k, AlertSwitches.OFF) }
                        AlertSwitches.FATIGUE.forEach { k -> if (AlertSwitches.get(app, k, AlertSwitches.OFF) != AlertSwitches.OFF) AlertSwitches.set(app, k, AlertSwitches.OFF) }
                    }
                    if (Prefs.bool(app, Prefs.DMS_SILENCE)) {
                        AlertSwitches.DMS_MONITORS.forEach { k -> if (AlertSwitches.get(app, k, AlertSwitches.OFF) != AlertSwitches.OFF) AlertSwitches.set(app, k, AlertSwitches.OFF) }
                    }
                }
            }
            AlertSwitches.ALL_SILENCEABLE.forEach { k ->
                cr.registerContentObserver(Settings.Global.getUriFor(k), false, obs)
            }
            watching = true
            Log.i(TAG, "sticky watch registered on ${AlertSwitches.ALL_SILENCEABLE.size} keys")
        } catch (t: Throwable) {
            Log.w(TAG, "startStickyWatch failed: ${t.message}")
        }
    }
}
