package com.cynefen.vehicle

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import dalvik.system.DexClassLoader
import java.lang.reflect.Method

/**
 * Bridge to the DesaySV "carinfo" vendor service (`com.desaysv.ivi.vds.carinfo.CarInfoProxy`),
 * loaded by reflection from the vendor APK, for the speed-warning and AEB items.
 */
object DesaySVBridge {
    private const val TAG = "DesaySVBridge"
    private const val VENDOR_PKG = "com.desaysv.ivi.vds.carinfo"
    private const val PROXY_CLASS = "$VENDOR_PKG.CarInfoProxy"
    private const val MODULE = 0
    private const val ITEM_SPEED_WARNING = 13
    private const val ITEM_AEB = 37

    private val isAvailableLazy: Boolean by lazy {
        // This looks only in this app's own class loader and is independent of the vendor-APK load
        // in ensure.
        try { Class.forName(PROXY_CLASS); true } catch (t: Throwable) { false }
    }
    fun isAvailable(): Boolean = isAvailableLazy

    @Volatile private var proxy: Any? = null
    @Volatile private var sendItemValue: Method? = null
    @Volatile private var initialized = false

    @Synchronized
    private fun ensure(context: Context): Boolean {
        // Only one load attempt is made per process, and its outcome, success or failure, is
        // reused by every later send.
        if (initialized) return proxy != null && sendItemValue != null
        // Set before the try so that a failed load is not repeated on every send.
        initialized = true
        try {
            // Load CarInfoProxy from the vendor APK, with our cache dir as the optimized
            // directory and our own classloader as parent. Only a preinstalled system app under
            // the vendor package name is trusted to run code in this process.
            val info = context.packageManager.getApplicationInfo(VENDOR_PKG, 0)
            check(info.flags and ApplicationInfo.FLAG_SYSTEM != 0) { "$VENDOR_PKG is not a system app" }
            val apkPath = info.sourceDir
            // A null library path means no native libraries are searched in the vendor APK. Our
            // loader is the parent.
            val loader = DexClassLoader(
                apkPath,
                context.cacheDir.absolutePath,
                null,
                this.javaClass.classLoader
            )
            val cls = loader.loadClass(PROXY_CLASS)
            proxy = cls.getMethod("getInstance").invoke(null)
            sendItemValue = cls.getMethod(
                "sendItemValue",
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
            )
        } catch (t: Throwable) {
            Log.i(TAG, "DesaySV carinfo unavailable (off-car / not a T2 unit): ${t.message}")
        }
        // True only when both the instance and the three-int sendItemValue were resolved.
        return proxy != null && sendItemValue != null
    }

    /** sendItemValue(module=0, itemId, value). Returns true if sent. No-op off-car. */
    private fun sendItem(context: Context, itemId: Int, value: Int): Boolean = try {
        // Returns false without logging when ensure failed, because ensure has already logged the
        // cause once.
        if (!ensure(context)) false
        else { sendItemValue!!.invoke(proxy, MODULE, itemId, value); Log.i(TAG, "sendItemValue($MODULE, $itemId, $value)"); true }
    } catch (t: Throwable) { Log.w(TAG, "sendItem($itemId,$value) failed: ${t.message}"); false }

    /** Speed-warning enable/disable via the vendor service. */
    fun setSpeedWarning(context: Context, enabled: Boolean): Boolean =
        sendItem(context, ITEM_SPEED_WARNING, if (enabled) 1 else 0)

    /**
     * AEB enable/disable via the vendor service. The value is inverted:
     * enabling sends 0, disabling sends 1.
     */
    fun setAeb(context: Context, enabled: Boolean): Boolean =
        sendItem(context, ITEM_AEB, if (enabled) 0 else 1)
}
