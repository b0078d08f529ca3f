package com.cynefen.vehicle

import android.content.Context
import android.os.Build

/**
 * Read-only enumeration of the vehicle surface, printed as one copyable text block.
 */
object VehicleProbe {

    /**
     * id is the signal number passed to getSignalInt and shown in hex in the report.
     */
    private data class Sig(val label: String, val id: Int)

    // Info-only signals surfaced by the probe.
    private val infoSignals = listOf(
        Sig("Raw speed",           0x0400000B),
        Sig("Gear position",       0x0400000A),
        Sig("Engine status",       0x05000042),
        Sig("HV battery %",        0x0500001D),
        Sig("Charge state",        0x670000F8),
        Sig("HUD mode",            0x0300002C),
        Sig("Day / night",         0x6700010F),
        Sig("DC charge plugged",   0x0600000F),
        Sig("Power status",        0x670000B8),
        Sig("Coolant temp °C",     0x11600602),
        Sig("Outside temp °C",     0x11600703),
    )

    // Configuration keys read through CheryPlatform.getProp.
    private val configKeys = listOf(
        "ADAS screens"                 to "persist.vendor.autolink.cfg.a.screens_adas",
        "Overspeed warning"            to "persist.vendor.autolink.cfg.a.set_intrument_overspeed",
        "Pedestrian switch"            to "persist.vendor.autolink.cfg.a.set_pedestrian_switch",
        "Pedestrian sound"             to "persist.vendor.autolink.cfg.a.set_pedestrian_sound_integration",
        "AEB"                          to "persist.vendor.oem.cfg.vci.a.aeb",
        "APA / 360 AVM"                to "persist.vendor.oem.cfg.cc.ihu.apa",
    )

    /** Enumerate what we can reach; off-car everything reports unavailable. */
    fun run(context: Context): List<ProbeRow> {
        /**
         * init runs first so that isAvailable and every later read see the platform state.
         */
        CheryPlatform.init(context)
        val out = mutableListOf<ProbeRow>()

        // ---- Platform status + vehicle speed ----
        out += ProbeRow("Status", "Vendor SDK (com.chery.platform)", "",
            if (CheryPlatform.isAvailable()) "PRESENT" else "ABSENT (off-car)")
        /**
         * The empty id leaves the Status rows without a parenthesised suffix in the report.
         */
        out += ProbeRow("Status", "Device", "",
            "${Build.MANUFACTURER} ${Build.MODEL} · API ${Build.VERSION.SDK_INT}")
        out += ProbeRow("Status", "getCarSpeed()", "", fmtInt(CheryPlatform.carSpeed()))

        // ---- Info signals ----
        infoSignals.forEach {
            out += ProbeRow("Info signals", it.label, hex(it.id), fmtInt(CheryPlatform.getSignalInt(it.id)))
        }

        // ---- Configuration keys ----
        configKeys.forEach { (label, key) ->
            val v = CheryPlatform.getProp(key)
            // A null or empty property both render as a dash.
            out += ProbeRow("Config data-points", label, key, v?.takeIf { it.isNotEmpty() } ?: "—")
        }

        return out
    }

    /** Render the probe as one copyable block, grouped by category. */
    fun report(rows: List<ProbeRow>): String = buildString {
        append("CheryTasteGood vehicle probe\n")
        // lastCat starts empty, so the first row always opens a section. Rows of one category must
        // be adjacent, or that header repeats.
        var lastCat = ""
        rows.forEach { r ->
            if (r.category != lastCat) {
                lastCat = r.category; append("\n== $lastCat ==\n")
            }
            val idPart = if (r.id.isEmpty()) "" else "  (${r.id})"
            append("${r.label}: ${r.raw}${idPart}\n")
        }
    }

    // Int.MIN_VALUE marks an unavailable signal.
    private fun fmtInt(v: Int) = if (v == Int.MIN_VALUE) "— (unavailable)" else v.toString()

    /**
     * Zero-padded to eight uppercase digits, so 0x5 renders as 0x00000005.
     */
    private fun hex(id: Int) = "0x%08X".format(id)
}
