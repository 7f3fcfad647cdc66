/*
 * Stand-in for the server that hosts the app's tracks, which can't be had here: a small HTTP
 * server on 127.0.0.1 that serves the files of its own folder (stubs/musichost), each with the
 * Content-Type that its name gives, and answers 404 for any other path. The tests start it on a
 * free port, the start example on the port of the app's music_host setting.
 */
package musichost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class MusicHost {
    private final HttpServer server;

    /** Serves the files of folder on port, or on a free port when port is 0. */
    public MusicHost(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile() && file.getParentFile().equals(folder)) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().set("Content-Type",
                        type != null ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The address of a file that it serves. */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }
}
