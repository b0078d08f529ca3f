// Stand-in for the dashcam clip backend, which these machines lack: it takes each clip the app
// POSTs, stores it in a folder under the name in its X-Clip-Name header and answers 201.
// Run: java stubs/java/com/cynefen/stubs/ClipBackend.java <port> <folder>
package com.cynefen.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class ClipBackend {
    /** Starts the backend on localhost:port, storing clips in folder; stop it with stop(0). */
    public static HttpServer start(int port, File folder) throws Exception {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestHeaders().getFirst("X-Clip-Name");
            int code;
            if (!"POST".equals(ex.getRequestMethod())) code = 405;
            else if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) code = 400;
            else {
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("clip backend <- " + name);
                code = 201;
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("clip backend on http://127.0.0.1:" + args[0] + "/ storing in " + args[1]);
    }
}
