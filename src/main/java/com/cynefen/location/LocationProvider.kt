/*
 * Subscribes to the system GPS and network location providers and keeps the newest reading as one
 * immutable fix that callers poll through last(). requestUpdates registers a single shared
 * listener on the main looper for each enabled provider. If nothing has arrived yet, it seeds the
 * cache from a last-known location. It marks itself listening only when at least one provider was
 * registered. stop unregisters that listener and clears the flag, so a later requestUpdates can
 * subscribe again.
 */
package com.cynefen.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log

/**
 * 基于系统 [LocationManager] 订阅 GPS/网络定位并缓存最新一帧。
 */
object LocationProvider {

    private const val TAG = "LocationProvider"
    /**
     * Providers are asked for updates no more than every 2 s, and a distance of 0 m means any
     * movement is reported.
     */
    private const val MIN_INTERVAL_MS = 2_000L
    private const val MIN_DISTANCE_M = 0f

    data class LocationFix(
        val lat: Double,
        val lng: Double,
        val speedKmh: Float,
        val bearing: Float,
        val accuracyM: Float,
        val ts: Long,
    )

    /**
     * Volatile because the listener writes it on the main looper while last() reads it without
     * taking the object's lock.
     */
    @Volatile private var lastFix: LocationFix? = null
    private var manager: LocationManager? = null
    private var listening = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // The whole fix is replaced at once, so a reader never sees fields mixed from two
            // readings.
            lastFix = location.toFix()
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    @Synchronized
    fun requestUpdates(context: Context) {
        // An early return while already subscribed keeps the same listener from being registered a
        // second time.
        if (listening) return
        val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return
        manager = lm
        try {
            val looper = Looper.getMainLooper()
            var registered = false
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, MIN_DISTANCE_M, listener, looper)
                registered = true
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_INTERVAL_MS, MIN_DISTANCE_M, listener, looper)
                registered = true
            }
            // 即时拿一个最近位置（不覆盖已有的定位）
            (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
                ?.let { if (lastFix == null) lastFix = it.toFix() }
            // Set only once a provider was registered without throwing, so a failed attempt, or
            // one made while location was off, can be retried by a later call.
            listening = registered
            Log.i(TAG, "location updates requested")
        } catch (e: SecurityException) {
            Log.w(TAG, "location permission missing: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "requestUpdates failed: ${e.message}")
        }
    }

    @Synchronized
    fun stop() {
        try {
            manager?.removeUpdates(listener)
        } catch (e: SecurityException) {
            Log.w(TAG, "stop: ${e.message}")
        }
        // The flag is cleared even when removeUpdates threw, and manager is kept for the next stop
        // or request.
        listening = false
    }

    fun last(): LocationFix? = lastFix

    /**
     * Speed arrives in m/s and is multiplied by 3.6, so 10 m/s becomes 36 km/h. Missing speed,
     * bearing or accuracy become 0, and a non-positive time falls back to the current clock.
     */
    private fun Location.toFix(): LocationFix = LocationFix(
        lat = latitude,
        lng = longitude,
        speedKmh = if (hasSpeed()) (speed * 3.6f) else 0f,
        bearing = if (hasBearing()) bearing else 0f,
        accuracyM = if (hasAccuracy()) accuracy else 0f,
        ts = if (time > 0) time else System.currentTimeMillis(),
    )
}
