package com.cynefen.vehicle

import android.content.Context
import com.cynefen.location.LocationProvider

/**
 * Timed park detection. A stopped state must be continuously sustained for
 * [SUSTAIN_MS] — any contrary sample resets the timer — before we report
 * "parked".
 *
 *   Gear                        0 = P
 *   Engine                      0 = off
 *
 * Reads go through [CheryPlatform.getSignalInt]. An unknown value (read failed)
 * does not count as parked; we fall back to speed, which also still requires
 * the sustained window.
 */
object ParkState {
    const val GEAR_PARK = 0
    private const val ENGINE_OFF = 0

    private const val GPS_STOPPED_KMH = 3f

    private const val SUSTAIN_MS = 10_000L
    @Volatile private var stoppedSince = 0L

    /**
     * True only when the car has been continuously stopped for at least
     * [SUSTAIN_MS]. Any non-stopped sample resets the timer. P-gear /
     * engine-off report parked immediately.
     */
    fun isParked(context: Context): Boolean {
        CheryPlatform.init(context)
        // Gear signal
        val gear = CheryPlatform.getSignalInt(CheryPlatform.Signal.DRV_INFO_GEAR_POSITION)
        if (gear != CheryPlatform.UNKNOWN && gear == GEAR_PARK) {
            stoppedSince = 0; return true
        }
        // Engine signal
        val engine = CheryPlatform.getSignalInt(CheryPlatform.Signal.ENGINE_STATUS)
        if (engine != CheryPlatform.UNKNOWN && engine == ENGINE_OFF) {
            stoppedSince = 0; return true
        }

        val vehicleSpeed = CheryPlatform.carSpeed()
        val stopped = (vehicleSpeed == CheryPlatform.UNKNOWN || vehicleSpeed == 0) &&
            (LocationProvider.last()?.speedKmh ?: 0f) < GPS_STOPPED_KMH
        if (!stopped) { stoppedSince = 0; return false }

        val now = System.currentTimeMillis()
        if (stoppedSince == 0L) stoppedSince = now
        return now - stoppedSince >= SUSTAIN_MS
    }
}
