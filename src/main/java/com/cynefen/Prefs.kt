/*
 * Wraps one private SharedPreferences file with typed getters and setters, plus the key names the
 * rest of the app reads and writes. Every access reopens the file through of(), and every write
 * uses apply(), so it is queued to disk asynchronously. The relay device id and the remote PIN are
 * created on their first read and persisted, so later reads return the same stored value.
 */
package com.cynefen

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom

object Prefs {
    private const val FILE = "cynefen.prefs"

    // keys used across the app
    const val FLOATING_BUTTON = "floating_button"
    const val EDGE_SWIPE = "edge_swipe"
    const val AEB = "aeb"
    const val AVAS = "avas"
    const val AVAS_MODE = "avas_mode"
    const val DMS_SILENCE = "dms_silence"
    const val ADAS_SILENCE = "adas_silence"
    const val HUD_ENABLED = "hud_enabled"
    const val REMOTE_ENABLED = "remote_enabled"
    const val REMOTE_PORT = "remote_port"
    const val SPEED_WARNING = "speed_warning"

    // HUD projection rendering toggle
    const val HUD_DISPLAY = "hud_display"

    // Remote-view signalling relay
    const val RELAY_URL = "relay_url"
    const val RELAY_TOKEN = "relay_token"
    const val RELAY_ENABLED = "relay_enabled"

    // Dashcam recorder
    const val DASHCAM_ENABLED = "dashcam_enabled"
    const val DASHCAM_QUALITY = "dashcam_quality"
    const val DASHCAM_MAX_MB = "dashcam_max_mb"

    // Cluster nav mirror
    const val CLUSTER_NAV = "cluster_nav_enabled"

    const val RELAY_DEVICE_ID = "relay_device_id"
    const val REMOTE_PIN = "remote_pin"
    const val DEFAULT_REMOTE_PORT = 8766
    const val DEFAULT_DASHCAM_QUALITY = "MED"
    const val DEFAULT_DASHCAM_MAX_MB = 4096     // ~4 GB cap

    fun dashcamEnabled(ctx: Context) = bool(ctx, DASHCAM_ENABLED, false)
    fun dashcamMaxMb(ctx: Context) = int(ctx, DASHCAM_MAX_MB, DEFAULT_DASHCAM_MAX_MB)
    fun dashcamQuality(ctx: Context) = str(ctx, DASHCAM_QUALITY, DEFAULT_DASHCAM_QUALITY)

    // Backend upload URL + upload-on-park policy
    const val BACKEND_URL = "backend_url"
    const val UPLOAD_ON_PARK = "upload_on_park"
    fun backendUrl(ctx: Context) = str(ctx, BACKEND_URL, "")
    fun uploadOnPark(ctx: Context) = bool(ctx, UPLOAD_ON_PARK, true)

    /**
     * With a non-null default, getString returns it when the key is absent. The elvis only narrows
     * the nullable platform return type to String.
     */
    fun str(ctx: Context, key: String, default: String = ""): String =
        of(ctx).getString(key, default) ?: default

    fun setStr(ctx: Context, key: String, v: String) {
        of(ctx).edit().putString(key, v).apply()
    }

    /**
     * The car's stable device id for the relay. Generated once and persisted.
     */
    fun deviceId(ctx: Context): String {
        val p = of(ctx)
        p.getString(RELAY_DEVICE_ID, null)?.let { return it }
        // A UUID string's first 12 characters are 8 hex digits, a dash and 3 more, giving ids such
        // as "ctg-1b4e28ba-2fa".
        val id = "ctg-" + UUID.randomUUID().toString().take(12)
        p.edit().putString(RELAY_DEVICE_ID, id).apply()
        return id
    }

    /**
     * 6-digit connection PIN. Generated once and persisted.
     */
    fun remotePin(ctx: Context): String {
        val p = of(ctx)
        p.getString(REMOTE_PIN, null)?.let { return it }
        // The inclusive range keeps the PIN at exactly six digits with no leading zero, for
        // example 482913. It is drawn from SecureRandom rather than the default Kotlin random.
        val pin = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
        p.edit().putString(REMOTE_PIN, pin).apply()
        return pin
    }

    /** Regenerates and persists a fresh 6-digit connection PIN; returns it. */
    fun regenerateRemotePin(ctx: Context): String {
        // Overwrites any stored PIN, so every later remotePin call returns this new value instead.
        val pin = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
        of(ctx).edit().putString(REMOTE_PIN, pin).apply()
        return pin
    }

    /**
     * MODE_PRIVATE limits the file to this app's uid. Every helper below goes through this call,
     * so they all share the one file.
     */
    fun of(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Reading a key that was stored with another type throws ClassCastException, so each key must
     * keep one type across bool/int/str.
     */
    fun bool(ctx: Context, key: String, default: Boolean = false): Boolean =
        of(ctx).getBoolean(key, default)

    fun setBool(ctx: Context, key: String, v: Boolean) {
        of(ctx).edit().putBoolean(key, v).apply()
    }

    fun int(ctx: Context, key: String, default: Int = 0): Int =
        of(ctx).getInt(key, default)

    fun setInt(ctx: Context, key: String, v: Int) {
        of(ctx).edit().putInt(key, v).apply()
    }
}
