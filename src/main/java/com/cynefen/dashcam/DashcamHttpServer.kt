/*
 * Serves the clip directory and a live camera view over HTTP from a plain server socket, with one
 * short-lived connection per request. start() runs an accept loop on a daemon thread and hands
 * each socket to a cached pool. On that thread, handle() parses the request line and headers,
 * checks the pin query parameter against pinProvider, and routes by path. Clip routes resolve
 * names through safeClip and stream file bytes, whole or by Range, and thumbnails are decoded
 * frames compressed to JPEG. The live route attaches an ImageReader surface to the active recorder
 * and writes JPEG frames until the client leaves, frames stop, or stop() clears the running flag.
 */
package com.cynefen.dashcam

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.ImageReader
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Minimal local web server on a plain java.net.ServerSocket.
 *
 * Endpoints (all need ?pin=):
 *   GET /                       → gallery (thumbnails + Download)
 *   GET /live                   → live MJPEG stream
 *   GET /clip?f=name&pin=       → video file, supports Range seek
 *   GET /clips?pin=             → JSON clip list
 *   GET /thumb?f=name&pin=      → JPEG thumbnail
 *
 * Open in a browser:  http://<car-ip>:8081/?pin=YOUR_PIN
 */
class DashcamHttpServer(
    private val store: ClipStore,
    private val port: Int,
    private val pinProvider: () -> String,
) {
    /**
     * Shared flag read by the accept loop and by every MJPEG loop, so clearing it ends both;
     * getAndSet in start() keeps a second call from opening another socket.
     */
    private val running = AtomicBoolean(false)
    /**
     * Volatile because stop() runs on a different thread from the accept thread that assigns it;
     * closing the socket makes a blocked accept() throw.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    /**
     * This is a var because start() replaces it after stop() has shut it down; a cached pool gives
     * each connection, including long MJPEG streams, its own thread.
     */
    private var pool = Executors.newCachedThreadPool()

    fun start() {
        if (running.getAndSet(true)) return
        // stop() shut the pool down; a restarted server needs a fresh one.
        if (pool.isShutdown) pool = Executors.newCachedThreadPool()
        acceptThread = Thread({
            try {
                // use() closes the socket however the loop ends, also when stop() ran before it was set.
                ServerSocket(port).also { serverSocket = it }.use { ss ->
                    Log.i(TAG, "dashcam web server on http://${localIp() ?: "<car-ip>"}:$port")
                    while (running.get()) {
                        // When stop() closes the socket, accept() throws; with running already
                        // false the loop exits quietly, otherwise the error is logged and the loop
                        // still ends.
                        val sock = try { ss.accept() } catch (e: Exception) {
                            if (running.get()) Log.w(TAG, "accept: ${e.message}"); break
                        }
                        // Each connection runs on the pool so a long download or live stream never
                        // blocks accept(); any exception from handle is only logged.
                        pool.execute { runCatching { handle(sock) }.onFailure { Log.w(TAG, "handle: ${it.message}") } }
                    }
                }
            } catch (e: Exception) { Log.w(TAG, "server: ${e.message}") }
        }, "dashcam-http").apply { isDaemon = true; start() }
    }

    fun stop() {
        // The flag is cleared before the close so the accept loop treats the resulting exception
        // as shutdown rather than an error.
        running.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        // shutdownNow interrupts pool threads, which can break the Thread.sleep inside an active
        // MJPEG stream and end it.
        pool.shutdownNow()
    }

    // ---- request handling (one socket, HTTP/1.1, Connection: close) ----

    private fun handle(sock: Socket) {
        // use closes the socket, and with it both streams, on every return path; every response
        // says Connection: close, so each socket carries one request.
        sock.use { s ->
            val input = BufferedInputStream(s.getInputStream())
            // A connection closed before any byte arrives, or a request line with fewer than two
            // space-separated parts, is dropped without a response.
            val req = readRequestLine(input) ?: return
            var range: String? = null
            // read remaining headers until blank line; capture Range
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                // The header name is matched ignoring case; if Range appears twice, the last one
                // wins.
                if (line.startsWith("Range:", true)) range = line.substringAfter(':').trim()
            }
            val (method, target) = req
            // The method check comes before the pin check, so a non-GET request gets 405 even
            // without a pin.
            if (method != "GET") { respond(s.getOutputStream(), 405, "text/plain", "method not allowed".toByteArray()); return }
            val path = target.substringBefore('?')
            // With no '?' in the target the query string is empty, giving an empty map, so pin is
            // null and the check below fails.
            val q = parseQuery(target.substringAfter('?', ""))
            val out = s.getOutputStream()

            // Every path, unknown ones included, needs the pin; the provider is called per
            // request, so a changed pin applies at once.
            if (q["pin"] != pinProvider()) {
                respond(out, 401, "text/plain", "bad or missing pin".toByteArray()); return
            }
            when (path) {
                "/" -> respond(out, 200, "text/html; charset=utf-8", gallery(q["pin"] ?: "").toByteArray())
                "/live" -> streamMjpeg(out)
                "/clip" -> serveClip(out, q["f"], range)
                "/thumb" -> serveThumb(out, q["f"])
                "/clips" -> respond(out, 200, "application/json", clipsJson().toByteArray())
                else -> respond(out, 404, "text/plain", "not found".toByteArray())
            }
        }
    }

    /**
     * Newest first by modification time; listFiles returns null when the directory can't be
     * listed, which becomes an empty list.
     */
    private fun clipFiles(): List<File> =
        store.dir().listFiles { f -> f.isFile && f.name.endsWith(".mp4") }?.sortedByDescending { it.lastModified() } ?: emptyList()

    private fun safeClip(name: String?): File? {
        // Separators and '..' are rejected before the file system is touched: '../x.mp4' or
        // 'a/b.mp4' gives null, which callers answer with 404.
        if (name.isNullOrBlank() || name.contains('/') || name.contains('\\') || name.contains("..")) return null
        val f = File(store.dir(), name)
        // File equality compares abstract paths, so the parent check only passes when store.dir()
        // yields the same path form as the parent built here.
        return if (f.isFile && f.parentFile == store.dir()) f else null
    }

    /**
     * Builds the JSON by hand: size is File.length() in bytes and mtime is lastModified() in epoch
     * milliseconds.
     */
    private fun clipsJson(): String = buildString {
        append("[")
        clipFiles().forEachIndexed { i, f ->
            if (i > 0) append(",")
            append("""{"name":"${f.name}","size":${f.length()},"mtime":${f.lastModified()}}""")
        }
        append("]")
    }

    private fun gallery(pin: String): String {
        val clips = clipFiles()
        // The pin is repeated in every link so following them keeps passing the check in handle().
        // Size is in MiB with one decimal: 5,242,880 bytes shows 5.0, with the default locale's
        // decimal mark.
        val cards = clips.joinToString("") { f ->
            val size = String.format("%.1f", f.length() / (1024.0 * 1024))
            """<div class="c"><a href="/clip?f=${f.name}&pin=$pin"><img loading="lazy" src="/thumb?f=${f.name}&pin=$pin"></a>
               <div class="m"><span>${f.name}</span><span>${size} MB</span></div>
               <a class="dl" href="/clip?f=${f.name}&pin=$pin" download>Download</a></div>"""
        }
        // When no card was built the grid shows a placeholder paragraph instead.
        return """<!doctype html><html><head><meta charset=utf-8><meta name=viewport content="width=device-width,initial-scale=1">
<title>Dashcam</title><style>:root{color-scheme:dark}body{margin:0;background:#0f1215;color:#e6e9ed;font-family:system-ui,sans-serif;padding:16px}
h1{font-size:20px}.g{display:grid;grid-template-columns:repeat(auto-fill,minmax(220px,1fr));gap:14px}
.c{background:#161a1f;border:1px solid #272d34;border-radius:12px;overflow:hidden}
.c img{width:100%;aspect-ratio:16/9;object-fit:cover;background:#000;display:block}
.m{display:flex;justify-content:space-between;font-size:12px;color:#98a1ac;padding:8px 10px 4px;gap:8px}
.m span:first-child{overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.dl{display:block;text-align:center;color:#f5a524;text-decoration:none;padding:6px;border-top:1px solid #272d34;font-size:13px}
.live{display:inline-block;margin:0 0 14px;color:#3fb950;text-decoration:none;border:1px solid #276b39;border-radius:8px;padding:8px 14px}
</style></head><body><h1>🎥 Dashcam — ${clipFiles().size} clip(s)</h1>
<a class="live" href="/live?pin=$pin">▶ Live view</a>
<div class="g">${if (cards.isBlank()) "<p>No recordings yet.</p>" else cards}</div></body></html>"""
    }

    private fun serveClip(out: OutputStream, name: String?, range: String?) {
        val f = safeClip(name) ?: run { respond(out, 404, "text/plain", "no such clip".toByteArray()); return }
        val len = f.length()
        // An empty start group asks for the last N bytes, so with len 1000 "bytes=-500" serves
        // bytes 500-999 (count 500) and "bytes=100-" serves 100-999 (count 900).
        val r = Regex("bytes=(\\d*)-(\\d*)").find(range ?: "")
        if (r != null) {
            val suffix = r.groupValues[1].isEmpty()
            // With len 1000, 'bytes=-' has both groups empty, so start is 1000-1000=0 and end is
            // 999, the whole file; 'bytes=-5000' clamps start to 0.
            val start = if (suffix) (len - (r.groupValues[2].toLongOrNull() ?: len)).coerceAtLeast(0L) else r.groupValues[1].toLongOrNull() ?: 0L
            // An explicit end past the file is cut to len-1, so 'bytes=0-99999' on 1000 bytes
            // serves 0-999.
            val end = if (suffix) len - 1 else (r.groupValues[2].toLongOrNull() ?: (len - 1)).coerceAtMost(len - 1)
            // 'bytes=1000-' on len 1000 hits start >= len and gets 416; an empty file makes end
            // -1, so any range on it gets 416.
            if (start > end || start >= len) { respond(out, 416, "text/plain", "bad range".toByteArray()); return }
            val count = end - start + 1
            writeHeader(out, 206, "video/mp4", count, mapOf("Content-Range" to "bytes $start-$end/$len", "Accept-Ranges" to "bytes"))
            // Content-Length was set to count, so streamN stops after exactly count bytes or at
            // end of file.
            RandomAccessFile(f, "r").use { it.seek(start); streamN(it, out, count) }
        } else {
            writeHeader(out, 200, "video/mp4", len, mapOf("Accept-Ranges" to "bytes"))
            f.inputStream().use { it.copyTo(out) }
        }
    }

    private fun serveThumb(out: OutputStream, name: String?) {
        val f = safeClip(name) ?: run { respond(out, 404, "text/plain", "no such clip".toByteArray()); return }
        // The retriever holds native resources, so release runs in finally even when decoding
        // throws; runCatching turns any failure into a null result.
        val mmr = MediaMetadataRetriever()
        val jpeg = try {
            runCatching {
                mmr.setDataSource(f.absolutePath)
                // The time is in microseconds, so this asks for one second in; OPTION_CLOSEST_SYNC
                // takes the nearest sync frame rather than that exact instant.
                val bmp = mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                val bos = ByteArrayOutputStream()
                // A null bitmap leaves bos empty, which below counts as no thumbnail.
                bmp?.compress(Bitmap.CompressFormat.JPEG, 60, bos)
                bmp?.recycle()
                bos.toByteArray()
            }.getOrNull()
        } finally {
            runCatching { mmr.release() }
        }
        // A failed decode or missing frame answers 204 with an empty body rather than an error
        // code.
        if (jpeg == null || jpeg.isEmpty()) respond(out, 204, "image/jpeg", ByteArray(0))
        else respond(out, 200, "image/jpeg", jpeg)
    }

    /**
     * LIVE MJPEG stream (multipart/x-mixed-replace): pushes JPEG frames to the browser over a plain
     * HTTP socket. An ImageReader surface is attached to the recording, and each frame is encoded to JPEG.
     */
    private fun streamMjpeg(out: OutputStream) {
        val mgr = DashcamService.live
        // DashcamService.live is read once; with no recorder or no recording there is no camera
        // output to attach to.
        if (mgr == null || !mgr.isRecording) {
            respond(out, 503, "text/plain", "not recording".toByteArray()); return
        }
        // Capture at the recording size
        val (width, height) = mgr.recordingSize()
        // Three buffers let the camera keep filling frames while one image is held for encoding;
        // acquireLatestImage discards the older ones.
        val reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3)
        val ht = HandlerThread("dashcam-mjpeg"); ht.start()
        // The listener needs a Handler on a looper thread, which this private HandlerThread
        // supplies until finally quits it.
        val handler = Handler(ht.looper)
        // No-op listener; frames are pulled via acquireLatestImage() (always the newest)
        reader.setOnImageAvailableListener({ /* pull via acquireLatestImage */ }, handler)
        // From here on the surface is attached, so the finally block must detach it before the
        // reader is closed.
        mgr.attachLiveSurface(reader.surface)
        try {
            // This header has no Content-Length; each part carries its own, and the stream ends
            // only when the socket closes.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n" +
                "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
            out.flush()
            // last holds the time of the last frame sent, starting at stream start, for the
            // 8-second stall check.
            var last = System.currentTimeMillis()
            while (running.get()) {
                val image = reader.acquireLatestImage()
                if (image == null) {
                    if (System.currentTimeMillis() - last > 8_000) break  // no frames → stream died
                    Thread.sleep(40); continue
                }
                // Closing the image in finally returns its buffer to the reader even if encoding
                // throws, so the three slots don't fill up.
                val jpeg = try { yuv420ToJpeg(image, 55) } finally { image.close() }
                last = System.currentTimeMillis()
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n").toByteArray())
                out.write(jpeg); out.write("\r\n".toByteArray()); out.flush()
                Thread.sleep(66) // ~15 fps cap
            }
        } catch (_: Exception) { /* client disconnected / encode error */ } finally {
            // Each cleanup step is wrapped on its own so a failing detach still lets the reader
            // close and the thread quit.
            runCatching { mgr.detachLiveSurface() }
            runCatching { reader.close() }
            ht.quitSafely()
        }
    }

    // YUV_420_888 → NV21 (repacking by row/pixel stride) → JPEG via YuvImage
    private fun yuv420ToJpeg(image: Image, quality: Int): ByteArray {
        val w = image.width; val h = image.height
        // NV21 is a full-size Y plane followed by interleaved V/U at quarter size: 640x480 needs
        // 307,200 + 153,600 = 460,800 bytes.
        val nv21 = ByteArray(w * h * 3 / 2)
        var pos = 0
        // Y plane
        val yP = image.planes[0]; val yB = yP.buffer; val yRow = yP.rowStride; val yPix = yP.pixelStride
        for (row in 0 until h) {
            // Each row starts at row*rowStride because rows may be padded past the width; the
            // branch below copies bytes directly when pixelStride is 1.
            var idx = row * yRow
            if (yPix == 1) { for (c in 0 until w) { nv21[pos++] = yB[idx + c] } }
            else { for (c in 0 until w) { nv21[pos++] = yB[idx]; idx += yPix } }
        }
        // interleaved VU (NV21 = V then U)
        val uP = image.planes[1]; val vP = image.planes[2]
        val uB = uP.buffer; val vB = vP.buffer
        val uRow = uP.rowStride; val uPix = uP.pixelStride; val vRow = vP.rowStride; val vPix = vP.pixelStride
        // Chroma is half width and half height, so 640x480 gives 320x240 V/U pairs.
        val cw = w / 2; val ch = h / 2
        for (row in 0 until ch) {
            // U and V keep separate offsets and strides because their planes can be laid out
            // differently.
            var ui = row * uRow; var vi = row * vRow
            for (c in 0 until cw) {
                nv21[pos++] = vB[vi]; nv21[pos++] = uB[ui]   // V, U
                ui += uPix; vi += vPix
            }
        }
        // Passing null strides tells YuvImage the rows are packed at width, which is how nv21 was
        // filled.
        val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
        val bos = ByteArrayOutputStream()
        yuv.compressToJpeg(Rect(0, 0, w, h), quality, bos)
        return bos.toByteArray()
    }

    // ---- tiny HTTP helpers ----

    private fun readRequestLine(input: BufferedInputStream): Pair<String, String>? {
        val line = readLine(input) ?: return null
        // 'GET /clips?pin=1 HTTP/1.1' splits into method GET and target '/clips?pin=1'; the
        // version is ignored.
        val parts = line.split(" ")
        if (parts.size < 2) return null
        return parts[0] to parts[1]
    }

    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        var c = input.read(); if (c == -1) return null
        // CR is dropped and LF ends the line; each byte becomes one char, so only ASCII text reads
        // correctly. Null comes back only at end of stream before the first byte.
        while (c != -1 && c != '\n'.code) { if (c != '\r'.code) sb.append(c.toChar()); c = input.read() }
        return sb.toString()
    }

    private fun parseQuery(q: String): Map<String, String> {
        if (q.isBlank()) return emptyMap()
        // Pairs without '=' are skipped, and toMap keeps the last value for a repeated key, so
        // '?pin=1&pin=2' checks 2.
        return q.split("&").mapNotNull { kv ->
            val i = kv.indexOf('='); if (i < 0) null else dec(kv.substring(0, i)) to dec(kv.substring(i + 1))
        }.toMap()
    }

    /**
     * URLDecoder turns '+' into a space and %XX into bytes; a malformed escape such as '%zz'
     * throws, and the raw text is kept.
     */
    private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
        writeHeader(out, code, type, body.size.toLong(), emptyMap()); out.write(body); out.flush()
    }

    private fun writeHeader(out: OutputStream, code: Int, type: String, length: Long, extra: Map<String, String>) {
        // Codes without an entry in STATUS use the reason phrase OK.
        val status = STATUS[code] ?: "OK"
        val sb = StringBuilder()
        sb.append("HTTP/1.1 $code $status\r\nContent-Type: $type\r\nContent-Length: $length\r\nConnection: close\r\n")
        // Extra headers follow the fixed ones; serveClip passes Content-Range and Accept-Ranges
        // this way.
        extra.forEach { (k, v) -> sb.append("$k: $v\r\n") }
        sb.append("\r\n")
        out.write(sb.toString().toByteArray())
    }

    private fun streamN(raf: RandomAccessFile, out: OutputStream, count: Long) {
        // Reads in 64 KiB chunks with the last read cut to what remains: count 100,000 reads
        // 65,536 then 34,464.
        val buf = ByteArray(64 * 1024); var remaining = count
        while (remaining > 0) {
            // n <= 0 means end of file, so the loop stops early and sends fewer bytes than count.
            val n = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt()); if (n <= 0) break
            out.write(buf, 0, n); remaining -= n
        }
        out.flush()
    }

    companion object {
        /**
         * Public for callers building the server; the port actually bound is the one passed to the
         * constructor.
         */
        const val DEFAULT_PORT = 8081
        private const val TAG = "DashcamHttpServer"
        private val STATUS = mapOf(200 to "OK", 204 to "No Content", 206 to "Partial Content", 401 to "Unauthorized",
            404 to "Not Found", 405 to "Method Not Allowed", 416 to "Range Not Satisfiable")

        /**
         * Walks every interface's addresses and returns the first non-loopback one whose text
         * contains a dot, an IPv4 address; any exception gives null, which the start log replaces
         * with a placeholder.
         */
        fun localIp(): String? = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains('.') == true }
                ?.hostAddress
        }.getOrNull()
    }
}
