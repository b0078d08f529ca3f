/*
 * Lets callers switch climate power, AC and auto mode, and set or read fan speed and target
 * temperature. Each public call passes a fixed property id to a typed helper, which hands a lambda
 * to write or read. Those fetch the manager through mgr, which calls init on first use, and turn
 * any thrown error into false or null. The manager and car handle are shared object state filled
 * by init. Every call targets the zone held in areaId.
 */
package com.cynefen.vehicle

import android.content.Context
import android.util.Log

// Climate control through the android.car property manager, reached by reflection.
object HvacControl {
    private const val TAG = "HvacControl"
    /**
     * Only init fills this; while it stays null, mgr retries init on every call.
     */
    private var carPropertyManager: Any? = null
    private var car: Any? = null

    private const val HVAC_POWER_ON = 0x15200510      // BOOLEAN
    private const val HVAC_AC_ON = 0x15200505         // BOOLEAN
    private const val HVAC_AUTO_ON = 0x1520050A       // BOOLEAN
    private const val HVAC_FAN_SPEED = 0x15400500     // INT
    private const val HVAC_TEMPERATURE_SET = 0x15600503 // FLOAT

    /**
     * Sent with every read and write, so changing it redirects all later calls; it starts at 0.
     */
    var areaId: Int = 0

    /** True iff the framework android.car API is present. */
    val isAvailable: Boolean by lazy {
        // Worked out once; if the class is missing or fails to load, this stays false for the life
        // of the process.
        try { Class.forName("android.car.Car"); true } catch (t: Throwable) { false }
    }

    @Synchronized
    fun init(context: Context): Boolean {
        // Returns early once a manager exists, so repeated calls create no second Car.
        if (carPropertyManager != null) return true
        if (!isAvailable) return false
        return try {
            val carCls = Class.forName("android.car.Car")
            car = carCls.getMethod("createCar", Context::class.java)
                .invoke(null, context.applicationContext)
            carPropertyManager = carCls.getMethod("getCarManager", String::class.java)
                .invoke(car, "property")
            // A null manager reports false, and the next mgr call tries init again.
            carPropertyManager != null
        } catch (t: Throwable) {
            Log.w(TAG, "init failed: ${t.message}")
            false
        }
    }

    // --- setters (return true on a successful property write) ---
    fun setPower(context: Context, on: Boolean) = setBool(context, HVAC_POWER_ON, on)
    fun setAc(context: Context, on: Boolean) = setBool(context, HVAC_AC_ON, on)
    fun setAuto(context: Context, on: Boolean) = setBool(context, HVAC_AUTO_ON, on)
    fun setFanSpeed(context: Context, speed: Int) = setInt(context, HVAC_FAN_SPEED, speed)
    fun setTemperature(context: Context, celsius: Float) =
        setFloat(context, HVAC_TEMPERATURE_SET, celsius)

    // --- readers ---
    fun getPower(context: Context): Boolean? = getBool(context, HVAC_POWER_ON)
    fun getAc(context: Context): Boolean? = getBool(context, HVAC_AC_ON)
    fun getFanSpeed(context: Context): Int? = getInt(context, HVAC_FAN_SPEED)
    fun getTemperature(context: Context): Float? = getFloat(context, HVAC_TEMPERATURE_SET)

    private fun mgr(context: Context): Any? {
        if (carPropertyManager == null) init(context)
        return carPropertyManager
    }

    /**
     * Looks up the method on the manager's runtime class each time, with int, int, boolean
     * primitive parameters.
     */
    private fun setBool(context: Context, prop: Int, v: Boolean): Boolean =
        write(context) { it.javaClass.getMethod("setBooleanProperty",
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
            .invoke(it, prop, areaId, v) }

    private fun setInt(context: Context, prop: Int, v: Int): Boolean =
        write(context) { it.javaClass.getMethod("setIntProperty",
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(it, prop, areaId, v) }

    private fun setFloat(context: Context, prop: Int, v: Float): Boolean =
        write(context) { it.javaClass.getMethod("setFloatProperty",
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Float::class.javaPrimitiveType)
            .invoke(it, prop, areaId, v) }

    /**
     * A result that isn't a Boolean becomes null through the safe cast, just like a failed call.
     */
    private fun getBool(context: Context, prop: Int): Boolean? =
        read(context) { it.javaClass.getMethod("getBooleanProperty",
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(it, prop, areaId) as? Boolean }

    private fun getInt(context: Context, prop: Int): Int? =
        read(context) { it.javaClass.getMethod("getIntProperty",
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(it, prop, areaId) as? Int }

    private fun getFloat(context: Context, prop: Int): Float? =
        read(context) { it.javaClass.getMethod("getFloatProperty",
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(it, prop, areaId) as? Float }

    /**
     * True means only that the invoked method returned without throwing.
     */
    private fun write(context: Context, block: (Any) -> Unit): Boolean {
        val m = mgr(context) ?: return false
        return try {
            block(m)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "write failed: ${t.message}")
            false
        }
    }

    /**
     * Failures are dropped without logging, so null can mean either that there is no manager or
     * that the call failed.
     */
    private fun <T> read(context: Context, block: (Any) -> T): T? {
        val m = mgr(context) ?: return null
        return try {
            block(m)
        } catch (t: Throwable) {
            null
        }
    }
}
