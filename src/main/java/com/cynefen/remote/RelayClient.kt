package com.cynefen.remote

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Reaches the car from anywhere: long-polls the relay at [url] as [deviceId] with [token], runs
 * each command a phone sent through [CommandDispatcher] and posts the JSON result back.
 *
 *   GET  <url>/car/poll?device=&token=          → 200 {"id":..,"command":..,"params":{..}}, or 204
 *   POST <url>/car/reply?device=&token=&id=     ← the result JSON
 */
class RelayClient(
    appContext: Context,
    private val url: String,
    private val deviceId: String,
    private val token: String,
) {
    private val dispatcher = CommandDispatcher(appContext)
    @Volatile private var running = false
    @Volatile private var poll: HttpURLConnection? = null
    private var worker: Thread? = null

    fun start() {
        if (running) return
        running = true
        worker = thread(name = "RelayClient", isDaemon = true) { loop() }
    }

    fun stop() {
        running = false
        // Disconnecting ends a poll that is waiting on the relay; the interrupt ends a retry wait.
        runCatching { poll?.disconnect() }
        worker?.interrupt()
    }

    private fun loop() {
        while (running) {
            try {
                val c = open("poll", "")
                poll = c
                c.readTimeout = POLL_TIMEOUT_MS
                when (val code = c.responseCode) {
                    // A poll that stop() could not reach (opened as it ran) drops its command.
                    200 -> if (running) answer(JSONObject(c.inputStream.bufferedReader().use { it.readText() }))
                    204 -> {}
                    else -> throw IOException("relay answered $code")
                }
            } catch (e: Exception) {
                if (!running) break
                Log.w(TAG, "relay error, dialing again in ${RETRY_MS} ms: ${e.message}")
                try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { break }
            }
        }
    }

    private fun answer(msg: JSONObject) {
        val p = msg.optJSONObject("params")
        val params = p?.keys()?.asSequence()?.associateWith { p.getString(it) } ?: emptyMap()
        val result = dispatcher.dispatch(msg.getString("command"), params)
        val c = open("reply", "&id=" + enc(msg.getString("id")))
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(result.toByteArray(Charsets.UTF_8)) }
        if (c.responseCode !in 200..299) throw IOException("reply refused: ${c.responseCode}")
        c.disconnect()
    }

    private fun open(path: String, extra: String): HttpURLConnection =
        URL("${url.trimEnd('/')}/car/$path?device=${enc(deviceId)}&token=${enc(token)}$extra")
            .openConnection() as HttpURLConnection

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val TAG = "RelayClient"
        private const val POLL_TIMEOUT_MS = 40_000
        const val RETRY_MS = 3_000L
    }
}
