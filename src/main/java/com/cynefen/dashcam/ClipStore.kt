package com.cynefen.dashcam

import android.content.Context
import com.cynefen.Prefs
import java.io.File

/**
 * The clip folder in the app's own storage. A clip stays here until the backend accepts it, so
 * every clip in the folder is pending.
 */
class ClipStore(context: Context) {
    private val appContext = context.applicationContext

    /** Made on demand, so a cleared folder comes back on the next call. */
    fun dir(): File = File(appContext.filesDir, "dashcam").also { it.mkdirs() }

    /** Clips not yet uploaded, oldest first. */
    fun pending(): List<File> =
        dir().listFiles { f -> f.isFile && f.name.endsWith(".mp4") }
            ?.sortedWith(compareBy({ it.lastModified() }, { it.name })) ?: emptyList()

    fun totalBytes(): Long = pending().sumOf { it.length() }

    /** Deletes the oldest clips until the total is under [Prefs.dashcamMaxMb]. */
    fun enforceCap() {
        val cap = Prefs.dashcamMaxMb(appContext) * 1024L * 1024L
        var total = totalBytes()
        for (f in pending()) {
            if (total < cap) break
            total -= f.length()
            f.delete()
        }
    }
}
