// Stand-in for the cloud relay, which these machines lack. The car long-polls it (RelayClient):
//   GET  /car/poll?device=&token=       -> 200 {"id","command","params"}, or 204 after 25 s
//   POST /car/reply?device=&token=&id=  <- the result JSON
// A user: GET /send/<command>?device=&token=&<param>=<value> -> the car's reply JSON, or 504
// {"error":"no car"} after 10 s. A wrong token gets 401.
// Run: java stubs/java/com/cynefen/stubs/RelayServer.java <port> <token>
package com.cynefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

public final class RelayServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String token;
    private final long pollMs, sendMs;
    private final Map<String, BlockingQueue<String>> queues = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<String>> replies = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public RelayServer(int port, String token, long pollMs, long sendMs) throws IOException {
        this.token = token; this.pollMs = pollMs; this.sendMs = sendMs;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static void main(String[] a) throws IOException {
        new RelayServer(Integer.parseInt(a[0]), a[1], 25_000, 10_000).start();
        System.out.println("relay on :" + a[0]);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
        }
        String path = ex.getRequestURI().getPath(), device = q.remove("device");
        try {
            if (!token.equals(q.remove("token")) || device == null) { send(ex, 401, "{\"error\":\"bad token\"}"); return; }
            BlockingQueue<String> queue = queues.computeIfAbsent(device, d -> new LinkedBlockingQueue<>());
            if (path.equals("/car/poll")) {
                String msg = queue.poll(pollMs, TimeUnit.MILLISECONDS);
                if (msg == null) send(ex, 204, null); else send(ex, 200, msg);
            } else if (path.equals("/car/reply")) {
                CompletableFuture<String> f = replies.remove(q.getOrDefault("id", ""));
                if (f != null) f.complete(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, f == null ? 404 : 200, "{\"ok\":" + (f != null) + "}");
            } else if (path.startsWith("/send/")) {
                String id = String.valueOf(ids.incrementAndGet());
                StringBuilder params = new StringBuilder();
                q.forEach((k, v) -> params.append(params.length() == 0 ? "" : ",").append(js(k)).append(':').append(js(v)));
                String msg = "{\"id\":" + js(id) + ",\"command\":" + js(path.substring(6)) + ",\"params\":{" + params + "}}";
                CompletableFuture<String> f = new CompletableFuture<>();
                replies.put(id, f);
                queue.add(msg);
                try {
                    send(ex, 200, f.get(sendMs, TimeUnit.MILLISECONDS));
                } catch (TimeoutException e) {
                    queue.remove(msg); replies.remove(id);
                    send(ex, 504, "{\"error\":\"no car\"}");
                }
            } else send(ex, 404, "{}");
        } catch (InterruptedException | ExecutionException e) {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        if (body == null) { ex.sendResponseHeaders(code, -1); ex.close(); return; }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
