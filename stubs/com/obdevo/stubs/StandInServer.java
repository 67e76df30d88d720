/*
 * Stand-in for the two outside servers that photo upload talks to, on 127.0.0.1:
 * - Amazon S3, path-style, as the AWS Android SDK's TransferManager uses it for a small upload:
 *   PUT /bucket/key (aws-chunked body, answered with the MD5 ETag the SDK checks) and
 *   GET /bucket/key. A PUT signed with another access key than the server's gets 403 AccessDenied.
 * - The web site's endpoints. POST /site/locator...: records the posted location fix and answers
 *   how many fixes that path got and the last one, or {"locator":{}} (stop) once the count reaches
 *   the query's "stop" number. Any other POST /site/...: the add-photo endpoint, answering JSON
 *   about the stored object named by the posted bucket and key (its size and MD5), or 404.
 * Run alone: java stubs/com/obdevo/stubs/StandInServer.java PORT ACCESS_KEY
 */
package com.obdevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
  private final HttpServer server;
  private final String accessKey;
  private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  private final Map<String, List<Map<String, String>>> fixes = new ConcurrentHashMap<>();

  /** Port 0 takes a free port. */
  public StandInServer(int port, String accessKey) throws IOException {
    this.accessKey = accessKey;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::s3);
    server.createContext("/site/", this::site);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    StandInServer stub = new StandInServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("stand-in listening on " + stub.url());
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The bytes stored under bucket/key, or null. */
  public byte[] object(String bucketAndKey) {
    return objects.get(bucketAndKey);
  }

  private void s3(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring(1);
    String method = exchange.getRequestMethod();
    if (method.equals("PUT")) {
      String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      int credential = auth.indexOf("Credential=");
      // Only the access key in Credential= is compared; the signature is never checked, unlike S3,
      // which answers a mismatched signature with 403.
      String key = credential < 0 ? "" : auth.substring(credential + 11, auth.indexOf('/', credential));
      if (!key.equals(accessKey)) {
        reply(exchange, 403, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>");
        return;
      }
      byte[] body = read(exchange.getRequestBody());
      String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
      if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(sha))
        body = unchunk(body);
      objects.put(name, body);
      exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
      reply(exchange, 200, "application/xml", "");
    } else if (method.equals("GET") && objects.containsKey(name)) {
      exchange.sendResponseHeaders(200, objects.get(name).length);
      exchange.getResponseBody().write(objects.get(name));
      exchange.close();
    } else {
      // HEAD and DELETE get 404 here even for a stored object, unlike S3.
      reply(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>" + name + "</Message></Error>");
    }
  }

  /** aws-chunked: "hex size;chunk-signature=...\r\n" data "\r\n", up to a chunk of size 0. */
  private static byte[] unchunk(byte[] body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int at = 0;
    while (at < body.length) {
      int eol = at;
      while (body[eol] != '\r')
        eol++;
      String header = new String(body, at, eol - at, StandardCharsets.US_ASCII);
      int size = Integer.parseInt(header.split(";")[0], 16);
      if (size == 0)
        break;
      out.write(body, eol + 2, size);
      at = eol + 2 + size + 2;
    }
    return out.toByteArray();
  }

  private void site(HttpExchange exchange) throws IOException {
    Map<String, String> form = parseForm(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/site/locator")) {
      locator(exchange, path, form);
      return;
    }
    String name = form.get("bucket") + "/" + form.get("key");
    byte[] object = objects.get(name);
    if (object == null) {
      reply(exchange, 404, "application/json", "{\"error\":" + quote("no object " + name) + "}");
      return;
    }
    reply(exchange, 200, "application/json", "{\"bucket\":" + quote(form.get("bucket")) + ",\"key\":" + quote(form.get("key"))
        + ",\"size\":" + object.length + ",\"md5\":" + quote(md5(object)) + "}");
  }

  private void locator(HttpExchange exchange, String path, Map<String, String> fix) throws IOException {
    List<Map<String, String>> got = fixes.computeIfAbsent(path, p -> new ArrayList<>());
    got.add(fix);
    String query = exchange.getRequestURI().getQuery();
    Map<String, String> options = parseForm(query == null ? "" : query);
    if (options.containsKey("stop") && got.size() >= Integer.parseInt(options.get("stop"))) {
      reply(exchange, 200, "application/json", "{\"locator\":{}}");
      return;
    }
    StringBuilder last = new StringBuilder();
    for (String field : new String[] {"lat", "lon", "accuracy", "accuracylimit"})
      last.append(last.length() == 0 ? "{" : ",").append(quote(field)).append(':').append(quote(fix.get(field)));
    reply(exchange, 200, "application/json", "{\"fixes\":" + got.size() + ",\"last\":" + last + "}}");
  }

  static Map<String, String> parseForm(String body) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return form;
  }

  static String quote(String s) {
    return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  public static String md5(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(data))
        hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
