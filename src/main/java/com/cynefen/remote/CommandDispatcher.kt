/*
 * Turns a command name plus string parameters into a vehicle action or a state read, and answers
 * with a JSON string built by hand. dispatch routes each name to a private helper or straight to
 * BodyControl. Most effectors report through ok(), which pairs the boolean outcome with the
 * command label and BodyControl availability. Text values go through jstr for quoting, while
 * numbers and booleans are interpolated bare. Unreadable values become the JSON literal null.
 * Boolean parameters use Kotlin's toBoolean, so only "true" in any letter case counts as true; "1"
 * or "yes" mean false.
 */
package com.cynefen.remote

import android.content.Context
import com.cynefen.location.LocationProvider
import com.cynefen.vehicle.BodyControl
import com.cynefen.vehicle.CheryPlatform
import com.cynefen.vehicle.HvacControl
import com.cynefen.vehicle.ParkState

/**
 * Dispatches named remote commands and returns a JSON result string for each.
 *
 * Reading state uses the CheryPlatform/HvacControl getters. Car-effecting commands go
 * through BodyControl (lock/window/sunroof/tailgate/mirrors/scene and more) and
 * HvacControl (hvac). Horn and engine start have no local API and stay unsupported.
 */
class CommandDispatcher(private val appContext: Context) {

    companion object {
        /**
         * Fixed reply for the "honk" and "start" commands, returned without calling any vehicle
         * API.
         */
        const val UNSUPPORTED =
            "{\"error\":\"unsupported\",\"detail\":\"Horn and remote engine start are gated in the body controller / OEM cloud (TBox) — no local API on this head unit.\"}"

        /**
         * Builds a quoted JSON string; for example, a"b becomes "a\"b".
         */
        fun jstr(s: String): String {
            // Backslashes are escaped first, so the backslashes added for quotes and newlines are
            // not doubled afterwards.
            val e = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            return "\"$e\""
        }
    }

    /** Dispatch a named command with params. Returns a JSON result string. */
    fun dispatch(command: String, params: Map<String, String>): String = when (command) {
        "status" -> status()
        "unlock" -> ok("unlock", BodyControl.lock(appContext, false))
        "lock" -> ok("lock", BodyControl.lock(appContext, true))
        "window" -> ok("window", BodyControl.window(appContext, params["cmd"]?.toIntOrNull() ?: 0))
        "sunroof" -> sunroof(params)
        "tailgate" -> ok("tailgate", BodyControl.openTailgate(appContext))
        "mirrors" -> ok("mirrors", BodyControl.foldMirrors(appContext, params["fold"]?.toBoolean() ?: true))
        "scene" -> ok("scene:" + params["name"], BodyControl.scene(appContext, params["name"] ?: "", params["on"]?.toBoolean() ?: true))
        "hvac" -> hvac(params)
        "seat" -> seat(params)
        "climate2" -> climate2(params)
        "ambient" -> ambient(params)
        "charge" -> charge(params)
        "prop" -> prop(params)
        "setting" -> setting(params)
        "honk", "start" -> UNSUPPORTED
        else -> """{"error":"unknown command","command":${jstr(command)}}"""
    }

    // Int.MIN_VALUE marks a signal that could not be read.
    private fun statusInt(v: Int): String = if (v == CheryPlatform.UNKNOWN) "null" else v.toString()
    /**
     * Used for getters that return a nullable Int, where null rather than the UNKNOWN sentinel
     * marks a missing value.
     */
    private fun statusBoxed(v: Int?): String = v?.toString() ?: "null"

    /**
     * Emits fields in a fixed order, each ending in a comma except the last ("gps"), so any new
     * field must keep that pattern to stay valid JSON.
     */
    fun status(): String = buildString {
        append("{")
        append("\"sdk\":${CheryPlatform.isAvailable()},")
        append("\"batteryPercent\":${statusInt(CheryPlatform.getSignalInt(CheryPlatform.Signal.HV_PERCENT))},")
        append("\"speedKmh\":${statusInt(CheryPlatform.carSpeed())},")
        append("\"gear\":${statusInt(CheryPlatform.getSignalInt(CheryPlatform.Signal.DRV_INFO_GEAR_POSITION))},")
        append("\"engine\":${statusInt(CheryPlatform.getSignalInt(CheryPlatform.Signal.ENGINE_STATUS))},")
        append("\"coolantC\":${statusInt(CheryPlatform.getSignalInt(CheryPlatform.Signal.ENGINE_COOLANT_TEMP))},")
        append("\"outsideC\":${statusInt(CheryPlatform.getSignalInt(CheryPlatform.Signal.OUTSIDE_TEMPERATURE))},")
        // The HVAC getters are nullable, and a missing reading prints as null; present values are
        // interpolated with their default toString.
        append("\"acOn\":${HvacControl.getAc(appContext) ?: "null"},")
        append("\"hvacTempC\":${HvacControl.getTemperature(appContext) ?: "null"},")
        append("\"hvacFan\":${HvacControl.getFanSpeed(appContext) ?: "null"},")
        // The VIN is the only text field here, so it alone is quoted through jstr.
        append("\"vin\":${CheryPlatform.vin()?.let { jstr(it) } ?: "null"},")
        append("\"rangeKm\":${statusBoxed(CheryPlatform.rangeKm())},")
        append("\"odometerKm\":${statusBoxed(CheryPlatform.odometerKm())},")
        append("\"powerPercent\":${statusBoxed(CheryPlatform.powerPercent())},")
        append("\"parked\":${ParkState.isParked(appContext)},")
        append("\"gps\":${gpsJson()}")
        append("}")
    }

    private fun gpsJson(): String {
        // With no last known location, the whole gps field becomes null rather than an object.
        val l = LocationProvider.last() ?: return "null"
        return "{" +
            "\"lat\":${l.lat}," +
            "\"lng\":${l.lng}," +
            "\"speedKmh\":${l.speedKmh}," +
            "\"bearing\":${l.bearing}," +
            "\"accuracyM\":${l.accuracyM}," +
            "\"ts\":${l.ts}" +
            "}"
    }

    private fun hvac(q: Map<String, String>): String {
        // applied counts parameters that are present and parse, not setter outcomes, because the
        // HvacControl setters' results are not checked; ok is always true.
        var applied = 0
        q["power"]?.let { HvacControl.setPower(appContext, it.toBoolean()); applied++ }
        q["ac"]?.let { HvacControl.setAc(appContext, it.toBoolean()); applied++ }
        q["auto"]?.let { HvacControl.setAuto(appContext, it.toBoolean()); applied++ }
        // A non-numeric fan or temp is skipped silently and does not add to applied.
        q["fan"]?.toIntOrNull()?.let { HvacControl.setFanSpeed(appContext, it); applied++ }
        q["temp"]?.toFloatOrNull()?.let { HvacControl.setTemperature(appContext, it); applied++ }
        return "{\"ok\":true,\"applied\":$applied,\"climateApiPresent\":${HvacControl.isAvailable}}"
    }

    /**
     * carApiPresent lets a caller tell a refused command apart from a head unit where BodyControl
     * is unavailable.
     */
    private fun ok(name: String, applied: Boolean): String =
        "{\"ok\":$applied,\"command\":${jstr(name)},\"carApiPresent\":${BodyControl.isAvailable()}}"

    // Prefer a direct percent when given; else fall back to the cmd=value contract.
    private fun sunroof(q: Map<String, String>): String {
        // A percent that does not parse, such as "abc", falls through to the cmd path, which
        // defaults to 0 when cmd is also missing.
        val pct = q["percent"]?.toIntOrNull()
        val applied = if (pct != null) BodyControl.sunroofPercent(appContext, pct)
                      else BodyControl.sunroof(appContext, q["cmd"]?.toIntOrNull() ?: 0)
        return ok("sunroof", applied)
    }

    // Generic seat effector: kind=heat|vent (default heat), seat (default fl), level (default 0).
    private fun seat(q: Map<String, String>): String {
        val seat = q["seat"] ?: "fl"
        val level = q["level"]?.toIntOrNull() ?: 0
        // Any kind other than exactly "vent", including typos, selects seat heating.
        val applied = if (q["kind"] == "vent") BodyControl.seatVent(appContext, seat, level)
                      else BodyControl.seatHeat(appContext, seat, level)
        // The label echoes the raw kind, so kind=foo runs seatHeat but reports "seat:fl:foo".
        return ok("seat:$seat:${q["kind"] ?: "heat"}", applied)
    }

    // Ambient lighting: on/off, brightness, color index.
    private fun ambient(q: Map<String, String>): String {
        var applied = false
        // The first setter assigns its result directly, since nothing has been applied before it.
        q["on"]?.let { applied = BodyControl.ambient(appContext, it.toBoolean()) }
        // The call sits left of || so it always runs; written the other way, short-circuiting
        // would skip it once applied was true. The result is true if any setter succeeded.
        q["brightness"]?.toIntOrNull()?.let { applied = BodyControl.ambientBrightness(appContext, it) || applied }
        q["color"]?.toIntOrNull()?.let { applied = BodyControl.ambientColor(appContext, it) || applied }
        return ok("ambient", applied)
    }

    // Charging: socLimit and scheduled.
    private fun charge(q: Map<String, String>): String {
        var applied = false
        // Same ordering rule as ambient: socLimit sets applied first, and scheduled ORs onto it
        // with its call evaluated first.
        q["socLimit"]?.toIntOrNull()?.let { applied = BodyControl.chargeSocLimit(appContext, it) }
        q["scheduled"]?.let { applied = BodyControl.scheduledCharge(appContext, it.toBoolean()) || applied }
        return ok("charge", applied)
    }

    // Extra climate setters; counts how many were applied.
    private fun climate2(q: Map<String, String>): String {
        var applied = 0
        // Unlike hvac, this counts only setters that returned true, yet ok stays true even when
        // applied is 0.
        q["frontDefrost"]?.let { if (BodyControl.frontDefrost(appContext, it.toBoolean())) applied++ }
        q["rearDefrost"]?.let { if (BodyControl.rearDefrost(appContext, it.toBoolean())) applied++ }
        q["recirc"]?.let { if (BodyControl.recirculate(appContext, it.toBoolean())) applied++ }
        q["parkingAc"]?.let { if (BodyControl.parkingAc(appContext, it.toBoolean())) applied++ }
        q["maxCool"]?.let { if (BodyControl.maxCool(appContext, it.toBoolean())) applied++ }
        q["maxHeat"]?.let { if (BodyControl.maxHeat(appContext, it.toBoolean())) applied++ }
        q["steeringHeat"]?.let { if (BodyControl.steeringWheelHeat(appContext, it.toBoolean())) applied++ }
        q["uvc"]?.let { if (BodyControl.uvcSterilize(appContext, it.toBoolean())) applied++ }
        return "{\"ok\":true,\"applied\":$applied,\"carApiPresent\":${BodyControl.isAvailable()}}"
    }

    // Raw property access: ?id=<propertyId>[&value=<int>]; reads when no value is given.
    private fun prop(q: Map<String, String>): String {
        // A missing or non-integer id returns an error before any property access.
        val id = q["id"]?.toIntOrNull() ?: return """{"error":"missing/invalid id"}"""
        // A value that fails to parse is treated as absent, so value=x performs a read instead of
        // a write.
        val v = q["value"]?.toIntOrNull()
        return if (v == null) {
            val cur = BodyControl.getRaw(appContext, id)
            """{"id":$id,"value":${cur ?: "null"}}"""
        } else {
            ok("prop:$id=$v", BodyControl.setRaw(appContext, id, v))
        }
    }

    // Read a persist.vendor.* system property (key=...). Always read-only.
    private fun setting(q: Map<String, String>): String {
        val key = q["key"] ?: return """{"error":"missing key"}"""
        // The prefix check restricts which keys can be read at all.
        if (!key.startsWith("persist.vendor.")) return """{"error":"only persist.vendor.* keys allowed"}"""
        // A property that reads back as null is reported as an empty string, not as JSON null.
        val value = CheryPlatform.getProp(key) ?: ""
        return """{"key":${jstr(key)},"value":${jstr(value)},"writable":false}"""
    }
}
