package com.cynefen.vehicle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Command surface for vehicle settings. Each action takes a boolean/int extra. Declared in the
 * manifest, it gets only broadcasts that name this package (Android 8+), hence -p:
 *
 *   adb shell am broadcast -p com.cynefen -a com.cynefen.action.SET_AVAS_MODE --ei mode 2
 *   adb shell am broadcast -p com.cynefen -a com.cynefen.action.SET_DMS_SILENCER --ez enabled false
 */
class VehicleCommandReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_AVAS = "com.cynefen.action.SET_AVAS"
        const val ACTION_AVAS_MODE = "com.cynefen.action.SET_AVAS_MODE"
        const val ACTION_AEB = "com.cynefen.action.SET_AEB"
        const val ACTION_DMS_SILENCER = "com.cynefen.action.SET_DMS_SILENCER"
        const val ACTION_ADAS_SILENCER = "com.cynefen.action.SET_ADAS_SILENCER"
        const val ACTION_SPEED_WARNING = "com.cynefen.action.SET_SPEED_WARNING"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val enabled = intent.getBooleanExtra("enabled", false)
        when (intent.action) {
            ACTION_AVAS -> VehicleController.setAvas(context, intent.getIntExtra("option", 0))
            ACTION_AVAS_MODE -> VehicleController.setAvas(context, intent.getIntExtra("mode", 0))
            ACTION_AEB -> VehicleController.setAeb(context, enabled)
            ACTION_DMS_SILENCER -> VehicleController.setDriverMonitorSilenced(context, enabled)
            ACTION_ADAS_SILENCER -> VehicleController.setAdasSilenced(context, enabled)
            ACTION_SPEED_WARNING -> VehicleController.setSpeedWarning(context, enabled)
        }
    }
}
