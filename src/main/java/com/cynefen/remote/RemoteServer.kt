package com.cynefen.remote

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * A tiny threaded HTTP server built on plain threads and a ServerSocket.
 * Serves the web panel at / and the JSON API under /api/<command>?pin=...&...
 *
 * Every /api call requires the PIN from [pinProvider].
 */
class RemoteServer(
    private val appContext: Context,
    private val port: Int,
    private val pinProvider: () -> String
) {
    private var server: ServerSocket? = null
    @Volatile private var running = false
    private var pool = Executors.newCachedThreadPool()
    private val dispatcher = CommandDispatcher(appContext)

    fun start() {
        if (running) return
        running = true
        // stop() shut the pool down; a restarted server needs a fresh one.
        if (pool.isShutdown) pool = Executors.newCachedThreadPool()
        thread(name = "RemoteServer", isDaemon = false) {
            try {
                // use() closes the socket however the loop ends, also when stop() ran before it was set.
                ServerSocket(port).also { server = it }.use { ss ->
                    Log.i(TAG, "listening on :$port")
                    while (running) {
                        val client = ss.accept()
                        pool.submit { runCatching { handle(client) }.onFailure { it.printStackTrace() } }
                    }
                }
            } catch (e: Exception) {
                if (running) Log.w(TAG, "server error: ${e.message}")
            }
        }
    }

    fun stop() {
        running = false
        runCatching { server?.close() }
        pool.shutdownNow()
    }

    private fun handle(socket: Socket) {
        socket.use { s ->
            val input = BufferedReader(InputStreamReader(s.getInputStream()))
            val requestLine = input.readLine() ?: return
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            val method = parts[0]
            val target = parts[1]
            val path = target.substringBefore('?')
            val query = parseQuery(target.substringAfter('?', ""))
            // consume headers; none of them are used
            while (true) {
                val h = input.readLine() ?: break
                if (h.isEmpty()) break
            }
            val out = s.getOutputStream()
            when {
                path == "/" -> respond(out, 200, "text/html; charset=utf-8", RemotePanel.html(port))
                path.startsWith("/api/") -> handleApi(out, method, path, query)
                else -> respond(out, 404, "text/plain", "not found")
            }
        }
    }

    private fun handleApi(out: OutputStream, @Suppress("UNUSED_PARAMETER") method: String, path: String, q: Map<String, String>) {
        if (q["pin"] != pinProvider()) {
            respond(out, 401, JSON, """{"error":"bad or missing pin"}""")
            return
        }
        val command = path.removePrefix("/api/")
        if (command.isBlank()) {
            respond(out, 404, JSON, """{"error":"unknown endpoint"}""")
            return
        }
        respond(out, 200, JSON, dispatcher.dispatch(command, q))
    }

    private fun parseQuery(raw: String): Map<String, String> =
        if (raw.isBlank()) emptyMap() else raw.split("&").mapNotNull { pair ->
            val i = pair.indexOf('=')
            if (i < 0) null else dec(pair.substring(0, i)) to dec(pair.substring(i + 1))
        }.toMap()

    private fun dec(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun respond(out: OutputStream, code: Int, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val status = STATUS[code] ?: "OK"
        val head = buildString {
            append("HTTP/1.1 $code $status\r\n")
            append("Content-Type: $contentType\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(head.toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    companion object {
        private const val TAG = "RemoteServer"
        private const val JSON = "application/json; charset=utf-8"
        private val STATUS = mapOf(200 to "OK", 401 to "Unauthorized", 404 to "Not Found", 501 to "Not Implemented")
    }
}
