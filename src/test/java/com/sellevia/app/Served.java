package com.sellevia.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A plain HTTP server on 127.0.0.1 that serves the bytes a test puts at a path. */
final class Served implements AutoCloseable {

  final AtomicInteger hits = new AtomicInteger();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final HttpServer server;

  Served() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      hits.incrementAndGet();
      byte[] body = files.get(ex.getRequestURI().getPath());
      // A length of -1 tells HttpServer the response has no body, so a 404 sends none.
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      ex.close();
    });
    server.start();
  }

  String put(String path, byte[] body) {
    files.put(path, body);
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
