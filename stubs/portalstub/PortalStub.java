/*
 * Stand-in for the portal's server, which can't be had here: serves a portal made of files
 * (stubs/site) over loopback with the JDK's HTTP server. Like the real host, a path with no file
 * gets the document (text/html). The "apex.portal" setting points the app's cache at it.
 */
package portalstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PortalStub {
    private final HttpServer server;

    /** Starts serving root on a free loopback port. */
    public PortalStub(Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            Path file = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            if (!file.startsWith(root) || !Files.isRegularFile(file)) file = root.resolve("portal/index.html");
            byte[] body = Files.readAllBytes(file);
            x.getResponseHeaders().set("Content-Type", type(file.getFileName().toString()));
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** The base URL to give the "apex.portal" setting. */
    public String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private static String type(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
