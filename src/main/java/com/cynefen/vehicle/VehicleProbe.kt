/*
 * Gathers read-only diagnostics from CheryPlatform into ProbeRow records and renders them as one
 * text block. run appends rows in a fixed order: status first, then the info signals, then the
 * config keys. report depends on that order, because it prints a category heading only when the
 * category changes from the previous row.
 */
package com.cynefen.vehicle

import android.content.Context
import android.os.Build

/**
 * Read-only enumeration of the vehicle surface, printed as one copyable text block.
 */
object VehicleProbe {

    /**
     * Pairs a display label with the signal id that is passed to getSignalInt and shown in hex.
     */
    private data class Sig(val label: String, val id: Int)

    // Info-only signals surfaced by the probe.
    private val infoSignals = listOf(
        Sig("Raw speed",           CheryPlatform.Signal.DRV_RAW_SPEED_INFO),
        Sig("Gear position",       CheryPlatform.Signal.DRV_INFO_GEAR_POSITION),
        Sig("Engine status",       CheryPlatform.Signal.ENGINE_STATUS),
        Sig("HV battery %",        CheryPlatform.Signal.HV_PERCENT),
        Sig("Charge state",        CheryPlatform.Signal.CHARGE_STATE),
        Sig("HUD mode",            CheryPlatform.Signal.DISPLAY_HUD_MODE),
        Sig("Day / night",         CheryPlatform.Signal.DAY_AND_NIGHT),
        Sig("DC charge plugged",   CheryPlatform.Signal.DC_CHARGE_PLUGGED),
        Sig("Power status",        CheryPlatform.Signal.POWER_STATUS),
        Sig("Coolant temp °C",     CheryPlatform.Signal.ENGINE_COOLANT_TEMP),
        Sig("Outside temp °C",     CheryPlatform.Signal.OUTSIDE_TEMPERATURE),
    )

    // Configuration keys read through CheryPlatform.getProp.
    private val configKeys = listOf(
        "ADAS screens"                 to CheryPlatform.ConfigKey.SCREENS_ADAS,
        "Overspeed warning"            to CheryPlatform.ConfigKey.OVERSPEED_WARNING,
        "Pedestrian switch"            to CheryPlatform.ConfigKey.PEDESTRIAN_SWITCH,
        "Pedestrian sound"             to CheryPlatform.ConfigKey.PEDESTRIAN_SOUND,
        "AEB"                          to CheryPlatform.ConfigKey.AEB,
        "APA / 360 AVM"                to CheryPlatform.ConfigKey.APA_360,
    )

    /** Enumerate what we can reach; off-car everything reports unavailable. */
    fun run(context: Context): List<ProbeRow> {
        /**
         * Initialises CheryPlatform before the availability check and every read below.
         */
        CheryPlatform.init(context)
        val out = mutableListOf<ProbeRow>()

        // ---- Platform status + vehicle speed ----
        out += ProbeRow("Status", "Vendor SDK (com.chery.platform)", "",
            if (CheryPlatform.isAvailable()) "PRESENT" else "ABSENT (off-car)")
        out += ProbeRow("Status", "Device", "",
            "${Build.MANUFACTURER} ${Build.MODEL} · API ${Build.VERSION.SDK_INT}")
        /**
         * The speed goes through fmtInt, so an UNKNOWN reading prints as unavailable instead of as
         * a number.
         */
        out += ProbeRow("Status", "getCarSpeed()", "", fmtInt(CheryPlatform.carSpeed()))

        // ---- Info signals ----
        infoSignals.forEach {
            out += ProbeRow("Info signals", it.label, hex(it.id), fmtInt(CheryPlatform.getSignalInt(it.id)))
        }

        // ---- Configuration keys ----
        configKeys.forEach { (label, key) ->
            val v = CheryPlatform.getProp(key)
            // A null result and an empty string both print as "—".
            out += ProbeRow("Config data-points", label, key, v?.takeIf { it.isNotEmpty() } ?: "—")
        }

        return out
    }

    /** Render the probe as one copyable block, grouped by category. */
    fun report(rows: List<ProbeRow>): String = buildString {
        append("CheryTasteGood vehicle probe\n")
        // Starts empty, so the first row with a non-empty category always opens a heading.
        var lastCat = ""
        rows.forEach { r ->
            if (r.category != lastCat) {
                // Rows of one category must be adjacent, or the same heading is printed again.
                lastCat = r.category; append("\n== $lastCat ==\n")
            }
            // Status rows pass an empty id, so they get no parenthesised suffix.
            val idPart = if (r.id.isEmpty()) "" else "  (${r.id})"
            append("${r.label}: ${r.raw}${idPart}\n")
        }
    }

    // Int.MIN_VALUE marks an unavailable signal.
    private fun fmtInt(v: Int) = if (v == CheryPlatform.UNKNOWN) "— (unavailable)" else v.toString()

    /**
     * Zero-padded uppercase to eight digits, so 255 becomes 0x000000FF and -1 becomes 0xFFFFFFFF.
     */
    private fun hex(id: Int) = "0x%08X".format(id)
}
