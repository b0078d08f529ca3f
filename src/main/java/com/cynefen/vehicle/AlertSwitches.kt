package com.cynefen.vehicle

import android.content.Context
import android.provider.Settings
import android.util.Log

/**
 * Per-alert master switches, stored as global settings.
 *
 * Writing them requires WRITE_SECURE_SETTINGS.
 * Values: 0 = warning off; 1 = warning on.
 */
object AlertSwitches {
    const val OFF = 0
    const val ON = 1

    /** ADAS warning switches. */
    val ADAS_WARNINGS = listOf(
        "persist.lab.lane.departure.warning",
        "persist.lab.departure.reminder",
        "persist.lab.rear.collision.warning",
        "persist.lab.blind.spot.warning",
        "persist.lab.forward.collision.warning",
        "persist.lab.traffic.sign.recognition",
        "persist.lab.speed.limit.sign.recognition",
        "persist.lab.traffic.safety.mode",
    )

    /** Fatigue alarms (the mild + moderate masters). */
    val FATIGUE = listOf(
        "persist.lab.mild.fatigue",
        "persist.lab.moderate.fatigue",
    )

    /** Driver-monitor (DMS) alert/warning switches. */
    val DMS_MONITORS = listOf(
        "ss.driver.monitor.distraction",
        "ss.driver.monitor.fatigue",
        "ss.driver.monitor.danger.action",
        "ss.driver.monitor.drive.time.reminder",
        "ss.driver.monitor.speed.alarm",
        "ss.driver.monitor.camera.obstruction.reminder",
    )

    /** Active safety-intervention masters (AEB / ELK / ICA). */
    val SAFETY_INTERVENTIONS = listOf(
        "persist.lab.automatic.emergency.braking",
        "persist.lab.emergency.lane.keeping",
        "persist.lab.intelligent.driving.assistant",
    )

    /** Everything the "silence all" toggle gates together (ADAS + fatigue + DMS).
     *  SAFETY_INTERVENTIONS are not included. */
    val ALL_SILENCEABLE = ADAS_WARNINGS + FATIGUE + DMS_MONITORS

    /** Write a single switch (needs WRITE_SECURE_SETTINGS); returns false on failure. */
    fun set(context: Context, key: String, value: Int): Boolean {
        val r = runCatching { Settings.Global.putInt(context.contentResolver, key, value) }
        r.onFailure { Log.w(TAG, "set $key=$value failed (WRITE_SECURE_SETTINGS?): ${it.message}") }
        return r.getOrDefault(false)
    }

    /** Read a switch (default ON if it has never been written). */
    fun get(context: Context, key: String, default: Int = ON): Int =
        runCatching { Settings.Global.getInt(context.contentResolver, key, default) }
            .getOrDefault(default)

    /** Write many keys to the same value; returns how many writes succeeded. */
    fun setAll(context: Context, keys: List<String>, value: Int): Int {
        var ok = 0
        for (k in keys) if (set(context, k, value)) ok++
        Log.i(TAG, "setAll ${keys.size} keys -> $value ($ok ok)")
        return ok
    }

    private const val TAG = "AlertSwitches"
}
