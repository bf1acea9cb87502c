// Stand-in for the app's content server, which can't be had here: an HTTP server on 127.0.0.1 that
// serves a folder's files by the request's path. The JVM's proxy setting names it, so the app keeps
// its server's address and each of its requests reaches this one.
package contentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ContentServer {
    private final HttpServer server;

    public ContentServer(Path root) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                boolean text = file.toString().endsWith(".txt");
                exchange.getResponseHeaders().set("Content-Type", text ? "text/plain" : "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
