/* Stand-in for the VIN prefix server (VinScanModule's VIN_PREFIX_SERVER, Scanner's default server), which can't be had here. It serves the OEM prefix table at GET /prefix-table from a data file (stubs/prefix-server/prefix-table.txt), on this machine. */
package com.oblato.prefixserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Serves the prefix table file on the loopback address; the file is read on each request. */
public class PrefixServer {
  private final HttpServer mServer;

  /** Listens on a free loopback port. */
  public PrefixServer(final File prefixTable) throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.createContext("/prefix-table", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = "GET".equals(exchange.getRequestMethod()) ? Files.readAllBytes(prefixTable.toPath()) : null;
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 405 : 200, body == null ? -1 : body.length);
        if (body != null) {
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        }
        exchange.close();
      }
    });
    mServer.start();
  }

  /** The address the scanner is pointed at (its scanner.server.address), e.g. http://127.0.0.1:PORT. */
  public String getAddress() {
    return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
  }

  public void stop() {
    mServer.stop(0);
  }
}
