package com.cynefen.vehicle

import android.content.Context
import android.util.Log

/**
 * Body / comfort / charging / cabin controls written through the car's
 * property manager ("property" car manager, obtained via reflection).
 * All reads and writes use area 0 (global).
 */
object BodyControl {
    private const val TAG = "BodyControl"

    // Property IDs.
    private const val UVC_STERILIZE     = 557895783
    /**
     * These are the 1/0 values written by every Boolean toggle.
     */
    const val ON = 1
    const val OFF = 0

    private const val FRONT_DEFROST      = 557895692
    private const val REAR_DEFROST       = 557895694
    private const val RECIRCULATE        = 557895704
    private const val PARKING_AC         = 557895807
    private const val MAX_COOL           = 557895684
    private const val MAX_HEAT           = 557895740

    private const val STEER_WHEEL_HEAT   = 557895753
    private const val CFS_SWITCH         = 557895719 // zero-gravity seat
    private const val ENJOY_SEAT         = 557891759 // boss-seat fold
    private const val STEERING_MODE      = 557891607
    private const val COOLER_BOX         = 557891680
    private const val EASY_EXIT          = 557891619

    /**
     * WINDOW_CMD and SUNROOF_CMD take raw command values from the caller, unchanged.
     */
    private const val WINDOW_CMD         = 557895710
    private const val SUNROOF_CMD        = 557895715
    private const val SUNROOF_PERCENT    = 557891745
    private const val SUNSHADE_CMD       = 557891714
    private const val CSUNSHADE_REQ      = 557899948 // panoramic sunshade

    /**
     * The value is a percentage, and chargeSocLimit clamps it, e.g. 120 becomes 100 and -5 becomes
     * 0.
     */
    private const val CHARGE_SOC_LIMIT  = 557899778 // 0-100
    private const val CHARGE_SCHEDULE   = 557899791
    private const val DRIVE_MODE        = 557899834

    private const val MIRROR_FOLD       = 557891673
    private const val CENTER_LOCK       = 557891890
    private const val TAILGATE_OPEN     = 557891722

    // Seats — heat per-corner, vent per-corner.
    private val SEAT_HEAT = mapOf("fl" to 557895755, "fr" to 557895761, "rl" to 557895765, "rr" to 557895769)
    /**
     * Keys must stay lowercase because seatHeat and seatVent lowercase the caller's seat name
     * before lookup.
     */
    private val SEAT_VENT = mapOf("fl" to 557895759, "fr" to 557895763, "rl" to 557895767, "rr" to 557895771)

    // Interior ambient lighting, music lamp show and scene modes.
    private const val AMBIENT_SWITCH     = 557891724 // ambient light on/off
    private const val AMBIENT_BRIGHT    = 557891726
    private const val AMBIENT_COLOR     = 557891746
    private const val MUSIC_LAMP_SHOW   = 557900044
    /**
     * Keys must stay lowercase for the same reason; an unknown scene makes scene() return false
     * without any write.
     */
    private val SCENES = mapOf(
        "nap" to 557899939,
        "cinema" to 557899969,
        "bed" to 557900008,
        "carwash" to 557899966,
        "meditation" to 557899950,
        "pet" to 557899964,
    )

    /**
     * Every read and write uses this area; per-seat control relies on a separate property id for
     * each corner, not on areas.
     */
    private const val AREA_GLOBAL = 0

    // ---- Critical controls ------------------------------------------------

    fun lock(context: Context, locked: Boolean): Boolean  = setInt(context, CENTER_LOCK,   if (locked) ON else OFF)
    fun openTailgate(context: Context): Boolean           = setInt(context, TAILGATE_OPEN, 1)
    fun foldMirrors(context: Context, fold: Boolean): Boolean =
        setInt(context, MIRROR_FOLD, if (fold) ON else OFF)

    // ---- Windows / sunroof ----------------------------------------------

    /** Window command, passed through unchanged. Area 0. */
    fun window(context: Context, cmd: Int): Boolean = setInt(context, WINDOW_CMD, cmd)
    /** Sunroof command, passed through unchanged. */
    fun sunroof(context: Context, cmd: Int): Boolean = setInt(context, SUNROOF_CMD, cmd)
    /** Sunroof to exact open percentage (clamped to 0..100). */
    fun sunroofPercent(context: Context, pct: Int): Boolean =
        setInt(context, SUNROOF_PERCENT, pct.coerceIn(0, 100))

    // ---- Sunshades -------------------------------------------------------

    /** Standard sunshade command. */
    fun sunshade(context: Context, cmd: Int): Boolean = setInt(context, SUNSHADE_CMD, cmd)
    /** Panoramic (c-sunshade) command. */
    fun panoramicSunshade(context: Context, cmd: Int): Boolean =
        setInt(context, CSUNSHADE_REQ, cmd)

    // ---- Seats -----------------------------------------------------------

    /** Seat heat: seat ∈ fl,fr,rl,rr (case-insensitive); false for unknown seats. Area 0. */
    fun seatHeat(context: Context, seat: String, level: Int): Boolean =
        SEAT_HEAT[seat.lowercase()]?.let { setInt(context, it, level) } ?: false

    /** Seat vent: seat ∈ fl,fr,rl,rr (case-insensitive); false for unknown seats. Area 0. */
    fun seatVent(context: Context, seat: String, level: Int): Boolean =
        SEAT_VENT[seat.lowercase()]?.let { setInt(context, it, level) } ?: false

    fun steeringWheelHeat(context: Context, on: Boolean): Boolean =
        setInt(context, STEER_WHEEL_HEAT, if (on) ON else OFF)

    fun zeroGravitySeat(context: Context, on: Boolean): Boolean =
        setInt(context, CFS_SWITCH, if (on) ON else OFF)

    fun bossSeatFold(context: Context, on: Boolean): Boolean =
        setInt(context, ENJOY_SEAT, if (on) ON else OFF)

    // ---- Air / climate (comfort) -----------------------------------------

    fun frontDefrost(context: Context, on: Boolean): Boolean = setInt(context, FRONT_DEFROST, if (on) ON else OFF)
    fun rearDefrost(context: Context, on: Boolean): Boolean  = setInt(context, REAR_DEFROST, if (on) ON else OFF)
    fun recirculate(context: Context, on: Boolean): Boolean  = setInt(context, RECIRCULATE, if (on) ON else OFF)
    fun parkingAc(context: Context, on: Boolean): Boolean    = setInt(context, PARKING_AC, if (on) ON else OFF)
    fun maxCool(context: Context, on: Boolean): Boolean      = setInt(context, MAX_COOL, if (on) ON else OFF)
    fun maxHeat(context: Context, on: Boolean): Boolean      = setInt(context, MAX_HEAT, if (on) ON else OFF)
    fun uvcSterilize(context: Context, on: Boolean): Boolean = setInt(context, UVC_STERILIZE, if (on) ON else OFF)

    // ---- Interior ambient lighting (comfort) -----------------------------

    fun ambient(context: Context, on: Boolean): Boolean          = setInt(context, AMBIENT_SWITCH, if (on) ON else OFF)
    /**
     * Brightness and color are passed through unclamped, unlike sunroofPercent and chargeSocLimit.
     */
    fun ambientBrightness(context: Context, lvl: Int): Boolean   = setInt(context, AMBIENT_BRIGHT, lvl)
    fun ambientColor(context: Context, color: Int): Boolean      = setInt(context, AMBIENT_COLOR, color)
    fun musicLampShow(context: Context, on: Boolean): Boolean    = setInt(context, MUSIC_LAMP_SHOW, if (on) ON else OFF)

    // ---- Scene modes (comfort) -------------------------------------------

    /** scene ∈ nap, cinema, bed, carwash, meditation, pet. Area 0. */
    fun scene(context: Context, scene: String, on: Boolean): Boolean =
        SCENES[scene.lowercase()]?.let { setInt(context, it, if (on) ON else OFF) } ?: false

    // ---- Charging / energy -----------------------------------------------

    /** Charge limit 0..100 % (clamped). Area 0. */
    fun chargeSocLimit(context: Context, pct: Int): Boolean =
        setInt(context, CHARGE_SOC_LIMIT, pct.coerceIn(0, 100))

    /** Scheduled-charge on/off. */
    fun scheduledCharge(context: Context, on: Boolean): Boolean =
        setInt(context, CHARGE_SCHEDULE, if (on) ON else OFF)

    // ---- Drive / steering / cargo / convenience (comfort) ----------------

    fun driveMode(context: Context, mode: Int): Boolean = setInt(context, DRIVE_MODE, mode)
    /**
     * Mode values are written as given; no range check is made here, and the return value only
     * reports whether the write call threw.
     */
    fun steeringMode(context: Context, mode: Int): Boolean = setInt(context, STEERING_MODE, mode)
    fun coolerBox(context: Context, mode: Int): Boolean = setInt(context, COOLER_BOX, mode)
    fun easyExit(context: Context, on: Boolean): Boolean = setInt(context, EASY_EXIT, if (on) ON else OFF)

    // ---- Raw helpers -----------------------------------------------------
    // Write or read any raw property id/value without a typed method.

    /** Generic setIntProperty — shared write path. Area 0. */
    fun setRaw(context: Context, propertyId: Int, value: Int): Boolean =
        setInt(context, propertyId, value)

    /** Generic getIntProperty — shared read path. Null if unavailable or the read fails. */
    fun getRaw(context: Context, propertyId: Int): Int? = getInt(context, propertyId)

    /** Availability as reported by HvacControl. */
    fun isAvailable(): Boolean = HvacControl.isAvailable

    // ----------------------------------------------------------------------
    // Shared write/read path through the reflected CarPropertyManager.

    private var cpm: Any? = null

    /** Lazily creates and caches the property manager; null off-car or on failure. */
    @Synchronized
    private fun mgr(context: Context): Any? {
        // The cache is checked first so the Car connection is created at most once per process
        // once it succeeds.
        cpm?.let { return it }
        // When HvacControl reports no car, return before any reflection so nothing is cached and
        // every later call checks again.
        if (!HvacControl.isAvailable) return null
        return runCatching {
            val carCls = Class.forName("android.car.Car")
            // The application context is passed because this object outlives any caller's Activity
            // or Service.
            val car = carCls.getMethod("createCar", Context::class.java)
                .invoke(null, context.applicationContext)
            // cpm is assigned only after both reflective calls return, so a throw leaves it null
            // and the next call retries the whole setup.
            cpm = carCls.getMethod("getCarManager", String::class.java)
                .invoke(car, "property")
            cpm
        }.onFailure { Log.w(TAG, "init failed: ${it.message}") }.getOrNull()
    }

    /**
     * Returns true only when setIntProperty was invoked without throwing; off-car, it logs and
     * returns false without touching the car.
     */
    private fun setInt(context: Context, prop: Int, v: Int): Boolean {
        val m = mgr(context) ?: run {
            Log.i(TAG, "set $prop=$v (no car; no-op off-car)"); return false
        }
        return runCatching {
            // The argument order is (propertyId, areaId, value); the area is always AREA_GLOBAL
            // here.
            m.javaClass.getMethod(
                "setIntProperty", Int::class.java, Int::class.java, Int::class.java
            ).invoke(m, prop, AREA_GLOBAL, v)
            Log.i(TAG, "set $prop=$v ok")
        }.onFailure { Log.w(TAG, "set $prop=$v failed: ${it.message}") }.isSuccess
    }

    /**
     * Returns null off-car, on any reflective failure, or when the returned value is not an Int;
     * unlike setInt, failures here are not logged.
     */
    private fun getInt(context: Context, prop: Int): Int? {
        val m = mgr(context) ?: return null
        return runCatching {
            // The getter is looked up on the runtime class of the manager on every call; nothing
            // is cached besides the manager itself.
            m.javaClass.getMethod(
                "getIntProperty", Int::class.java, Int::class.java
            ).invoke(m, prop, AREA_GLOBAL) as? Int
        }.getOrNull()
    }
}
