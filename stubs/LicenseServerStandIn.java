// Stand-in for the licence server and the subscription server: it refuses every licence, lease and token.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class LicenseServerStandIn {

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: java stubs/LicenseServerStandIn.java PORT");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", LicenseServerStandIn::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("Stand-in listening on 127.0.0.1:" + port);
    System.out.flush();
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      String target = query == null ? path : path + "?" + query;
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (System.out) {
        System.out.println(exchange.getRequestMethod() + " " + target + " " + body);
        System.out.flush();
      }
      byte[] bytes = answerFor(path).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    } finally {
      exchange.close();
    }
  }

  private static String answerFor(String path) {
    if (path.contains("/jrebel/license-status") || path.contains("/api/rebel-client/state/")) {
      return "{\"code\":\"REBEL_CLIENT_PENDING\",\"status\":\"The stand-in never confirms a client\","
          + "\"protocolVersion\":\"1.1\"}";
    }
    if (path.contains("/jrebel/leases")) {
      return "{\"code\":\"NO_FREE_SEATS\",\"status\":\"The stand-in refuses every lease\","
          + "\"protocolVersion\":\"1.1\"}";
    }
    if (path.endsWith("/agent/features")) {
      boolean bulk = Boolean.parseBoolean(System.getProperty("standin.bulk", "false"));
      return "{\"code\":\"SUCCESS\",\"protocolVersion\":\"1.1\",\"features\":{\"bulk-statistics\":"
          + bulk + "}}";
    }
    if (path.contains("/jrebel/statistics") || path.contains("/agent/bulk-statistics")
        || path.contains("/agent/on-reactivate") || path.contains("/agent/client-migrated")) {
      return "{\"code\":\"SUCCESS\",\"protocolVersion\":\"1.1\"}";
    }
    if (path.contains("/subscription")) {
      String result = "invalid-token".equals(System.getProperty("standin.subscription"))
          ? "responseStatusInvalidAuthenticationToken"
          : "responseStatusNoActiveProduct";
      return "{\"resultCode\":\"" + result + "\"}";
    }
    return "{\"code\":\"SUCCESS\",\"protocolVersion\":\"1.1\"}";
  }
}
