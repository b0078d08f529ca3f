package com.cynefen.vehicle

import android.content.Context
import android.util.Log

/**
 * Access to the Chery-proprietary signal / config / audio layer (`com.chery.platform`).
 *
 * The layer is reached purely by reflection so the APK still loads and degrades cleanly on a
 * unit that lacks it. Three wrappers, each a static `getInstance()` followed by instance calls:
 *  - CarInfoControl: init(Context), getInt(int), getString(int), getVin(),
 *    plus convenience reads (getCarSpeed, rangeavalDynamic, MaxMileage, powerPercent).
 *  - CarConfigUtil: isDataPointOpen(int) -> boolean, whether a vehicle config bit is open.
 *  - CarAudioControl: setNaviMute(boolean).
 *
 * Every reflective read returns null/false/[UNKNOWN] (never throws) so the caller degrades
 * gracefully when the platform is not present.
 */
object CheryPlatform {

    private const val TAG = "CheryPlatform"

    // ─── OEM property keys ───────────────────────────────────────────────

    /** Vendor config property keys, readable through [getProp]. */
    object ConfigKey {
        // Pedestrian warning sound / switch.
        const val PEDESTRIAN_SOUND = "persist.vendor.autolink.cfg.a.set_pedestrian_sound_integration"
        const val PEDESTRIAN_SWITCH = "persist.vendor.autolink.cfg.a.set_pedestrian_switch"

        // Instrument / ADAS.
        /** Instrument overspeed warning. */
        const val OVERSPEED_WARNING = "persist.vendor.autolink.cfg.a.set_intrument_overspeed"
        const val SCREENS_ADAS = "persist.vendor.autolink.cfg.a.screens_adas"

        // AEB / APA.
        const val AEB = "persist.vendor.oem.cfg.vci.a.aeb"
        const val APA_360 = "persist.vendor.oem.cfg.cc.ihu.apa"
    }

    /**
     * VehicleSignal IDs (addressed via getInt/getString).
     */
    object Signal {
        const val OUTSIDE_TEMPERATURE = 0x11600703
        const val ENGINE_COOLANT_TEMP = 0x11600602
        const val DISPLAY_HUD_MODE = 0x0300002C
        const val DAY_AND_NIGHT = 0x6700010F
        const val CHARGE_STATE = 0x670000F8
        const val POWER_STATUS = 0x670000B8
        const val HV_PERCENT = 0x0500001D
        const val ENGINE_STATUS = 0x05000042
        const val DC_CHARGE_PLUGGED = 0x0600000F
        const val DRV_INFO_GEAR_POSITION = 0x0400000A
        const val DRV_RAW_SPEED_INFO = 0x0400000B
    }

    /** Returned by the int reads when no value is available (off-car / unsupported id). */
    const val UNKNOWN = Int.MIN_VALUE

    // ─── Availability + init ─────────────────────────────────────────────
    private val isAvailableLazy: Boolean by lazy {
        try {
            // Only CarInfoControl is probed; the lazy caches the result for the life of the
            // process, so later installs or removals are not seen.
            Class.forName("com.chery.platform.CarInfoControl"); true
        } catch (t: Throwable) {
            false
        }
    }

    /** True iff the Chery platform layer is on this unit (false off-car). */
    fun isAvailable(): Boolean = isAvailableLazy

    @Volatile private var initialized = false

    /** init(ctx) on the three helpers. Safe/no-op off-car. */
    @Synchronized
    fun init(context: Context) {
        // When the layer is absent, initialized stays false, so every call re-runs this cheap
        // check and returns here.
        if (initialized || !isAvailable()) return
        // The application context is handed to the process-wide helpers so that no Activity is
        // held by them.
        val app = context.applicationContext
        for (cls in listOf(CLS_INFO, CLS_CONFIG, CLS_AUDIO)) {
            try {
                val obj = instanceOf(cls)
                invoke(obj, "init", arrayOf(Context::class.java), arrayOf(app))
            } catch (t: Throwable) {
                // A failure here is non-fatal; the remaining helpers are still initialised.
                Log.w(TAG, "init($cls) failed: ${t.message}")
            }
        }
        // Set even when some or all helpers failed, so a failed init(Context) is never retried.
        initialized = true
    }

    // ─── CarInfoControl reads ────────────────────────────────────────────
    private const val CLS_INFO = "com.chery.platform.CarInfoControl"
    private const val CLS_CONFIG = "com.chery.platform.CarConfigUtil"
    private const val CLS_AUDIO = "com.chery.platform.CarAudioControl"

    /** Current speed (getCarSpeed()), or [UNKNOWN] off-car. */
    fun carSpeed(): Int = infoInt("getCarSpeed")

    /** Raw int signal value by id, or [UNKNOWN] off-car / unsupported. */
    fun getSignalInt(signalId: Int): Int = callInt(CLS_INFO, "getInt", intArrayOf(signalId))

    /** String signal value by id, or null off-car / unsupported. */
    fun getSignalString(signalId: Int): String? = callString(CLS_INFO, "getString", intArrayOf(signalId))

    /** VIN (getVin()). null off-car. */
    fun vin(): String? = infoNoArg("getVin") as? String

    /** Available range (rangeavalDynamic), or null off-car. */
    fun rangeKm(): Int? = (infoNoArg("rangeavalDynamic") as? Number)?.toInt()

    /** Odometer/max mileage (MaxMileage), or null off-car. */
    fun odometerKm(): Int? = (infoNoArg("MaxMileage") as? Number)?.toInt()

    /** Battery percent (powerPercent), or null off-car. */
    fun powerPercent(): Int? = (infoNoArg("powerPercent") as? Number)?.toInt()

    // ─── CarConfigUtil ───────────────────────────────────────────────────

    /** isDataPointOpen(id): is a vehicle config bit open on this unit. false off-car. */
    fun isConfigOpen(configId: Int): Boolean = try {
        // A null or non-Boolean result counts as closed, the same as a missing class or method.
        val o = instanceOf(CLS_CONFIG)
        (invoke(o, "isDataPointOpen", arrayOf(Int::class.javaPrimitiveType!!), arrayOf(configId)) as? Boolean) ?: false
    } catch (t: Throwable) { false }

    // ─── CarAudioControl ─────────────────────────────────────────────────

    /** Mute/unmute navi audio. Returns false off-car or on failure. */
    fun setNaviMute(mute: Boolean): Boolean = try {
        val o = instanceOf(CLS_AUDIO)
        invoke(o, "setNaviMute", arrayOf(Boolean::class.javaPrimitiveType!!), arrayOf(mute))
        // True only means the call did not throw; whatever setNaviMute returns is ignored.
        true
    } catch (t: Throwable) { Log.w(TAG, "setNaviMute failed: ${t.message}"); false }

    // ─── Reflection plumbing ─────────────────────────────────────────────

    private fun instanceOf(cls: String): Any {
        val c = Class.forName(cls)
        val getInstance = c.getMethod("getInstance")
        // getInstance is static, hence the null receiver. A null instance throws here so that
        // every caller falls into its own catch and degrades.
        return getInstance.invoke(null) ?: error("$cls.getInstance() returned null")
    }

    /**
     * getMethod matches exact parameter types and finds only public methods, inherited ones
     * included.
     */
    private fun invoke(target: Any, name: String, types: Array<Class<*>>, args: Array<Any?>): Any? =
        target.javaClass.getMethod(name, *types).invoke(target, *args)

    /** Call a no-arg accessor on CarInfoControl. null off-car / on failure. */
    private fun infoNoArg(method: String): Any? = try {
        val o = instanceOf(CLS_INFO); o.javaClass.getMethod(method).invoke(o)
    } catch (t: Throwable) { null }

    /**
     * A null or non-Number result maps to UNKNOWN, so it cannot be told apart from a failure.
     */
    private fun infoInt(method: String): Int = try {
        val o = instanceOf(CLS_INFO)
        ((o.javaClass.getMethod(method).invoke(o) as? Number)?.toInt()) ?: UNKNOWN
    } catch (t: Throwable) { UNKNOWN }

    private fun callInt(cls: String, method: String, ints: IntArray): Int = try {
        val o = instanceOf(cls)
        // The primitive int class is required. getMethod with Integer would not match a
        // getInt(int) signature.
        val types = Array(ints.size) { Int::class.javaPrimitiveType!! }
        // The boxed Integers are unboxed by reflection into the int parameters.
        val args = Array<Any?>(ints.size) { ints[it] }
        ((o.javaClass.getMethod(method, *types).invoke(o, *args) as? Number)?.toInt()) ?: UNKNOWN
    } catch (t: Throwable) { UNKNOWN }

    private fun callString(cls: String, method: String, ints: IntArray): String? = try {
        val o = instanceOf(cls)
        val types = Array(ints.size) { Int::class.javaPrimitiveType!! }
        val args = Array<Any?>(ints.size) { ints[it] }
        // A non-String result gives null, the same as a failure.
        o.javaClass.getMethod(method, *types).invoke(o, *args) as? String
    } catch (t: Throwable) { null }

    // ─── OEM property probe ──────────────────────────────────────────────

    /** Reflective `SystemProperties.get(key)`; null when missing or on failure. */
    fun getProp(key: String): String? = try {
        // Read by reflection because SystemProperties is not in the public SDK. Any failure gives
        // null.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as? String
    } catch (t: Throwable) { null }
}
