package stubs.licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SDK's licence server, which can't be had: it answers every licence request
 * (POST {base}/license) on this machine with 403 and {"error":"licence refused"}. It grants no
 * licence, ever.
 * Run: java -cp target/classes stubs.licence.LicenceServer [port]  (default 8480, the port of the
 * base address in res/values/core_config.xml).
 */
public class LicenceServer {

    /** Serves on 127.0.0.1:port (0 picks a free port, see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            final byte[] body = "{\"error\":\"licence refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/license");
    }
}
