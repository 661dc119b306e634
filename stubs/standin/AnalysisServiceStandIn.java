/*
 * Stand-in for the remote analysis service (the REST API at DeepAffexDataSpec.REST_SERVER and the
 * measurement WebSocket at DeepAffexDataSpec.WS_SERVER; the real service cannot be reached here).
 * It is a licence server, so it always refuses: no licence key is accepted and no token is valid.
 * It listens on loopback ports that it picks, reads each request the client sends (method, path,
 * headers, body; on the socket the frame's action, id and body) and answers it:
 *   GET /status                      200 with its status;
 *   POST /organizations/licenses     400 {"Code":"INVALID_LICENSE",...};
 *   any other call of the API        401 {"Code":"INVALID_TOKEN",...} (every one needs a token);
 *   an unknown route                 404; a body that is not a JSON object 400;
 *   a binary socket frame            the frame's 10-byte id, "401", {"Code":"INVALID_TOKEN",...}.
 * Whoever starts the plug-ins points DeepAffexDataSpec.REST_SERVER and WS_SERVER at restUrl() and
 * wsUrl().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

public final class AnalysisServiceStandIn implements Closeable {

  /** One request as the stand-in read it; socket frames have method "WS" and the action as path. */
  public static final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> headers;
    public final String body;
    public final int status;

    Request(String method, String path, Map<String, String> headers, String body, int status) {
      this.method = method;
      this.path = path;
      this.headers = headers;
      this.body = body;
      this.status = status;
    }

    /** The body's string field, or null. */
    public String field(String name) {
      return AnalysisServiceStandIn.field(body, name);
    }

    @Override
    public String toString() {
      return method + " " + path + " -> " + status;
    }
  }

  /** Routes of the API that need a token, as "METHOD path-pattern". */
  private static final String[] TOKEN_ROUTES = {
      "POST /auths/renew", "GET /auth", "GET /devices/license",
      "GET /consents", "POST /consents", "PATCH /consents",
      "GET /organizations", "GET /organizations/policy/password", "GET /organizations/[^/]+/logo",
      "POST /studies/sdkconfig", "POST /studies/sdkconfig/hash", "GET /studies/[^/]+",
      "GET /studies/[^/]+/surveys", "GET /studies/[^/]+/surveys/[^/]+/language/[^/]+",
      "POST /studies/[^/]+/surveys/[^/]+/language/[^/]+",
      "GET /users", "POST /users", "PATCH /users", "DELETE /users",
      "GET /users/profiles", "POST /users/profiles", "PATCH /users/sendreset/mobile",
      "POST /users/auth", "DELETE /users/auth", "POST /users/auth/code", "GET /users/auth/code/[^/]+/[^/]+",
      "POST /users/auth/sso", "POST /users/verify/", "GET /users/verificationcode/[^/]+",
      "GET /meta/[^/]+", "PATCH /meta/[^/]+", "GET /api/search/history",
  };
  private static final Pattern TOKEN_ROUTE = Pattern.compile("(" + String.join("|", TOKEN_ROUTES) + ")");

  private final HttpServer http;
  private final Socket socket;
  /** Every request read so far, in order of arrival. */
  public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

  private AnalysisServiceStandIn() throws IOException, InterruptedException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    http.createContext("/", this::answer);
    http.start();
    socket = new Socket(new InetSocketAddress(loopback, 0));
    socket.setDaemon(true);
    socket.start();
    if (!socket.started.await(10, TimeUnit.SECONDS)) {
      throw new IOException("socket server did not start");
    }
  }

  /** Starts both servers on free loopback ports. */
  public static AnalysisServiceStandIn start() throws IOException {
    try {
      return new AnalysisServiceStandIn();
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  public String restUrl() {
    return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
  }

  public String wsUrl() {
    return "ws://" + socket.getAddress().getAddress().getHostAddress() + ":" + socket.getPort();
  }

  /** The requests read so far whose method and path match, e.g. "POST /organizations/licenses". */
  public List<Request> requests(String methodAndPath) {
    List<Request> found = new ArrayList<>();
    synchronized (requests) {
      for (Request request : requests) {
        if ((request.method + " " + request.path).equals(methodAndPath)) {
          found.add(request);
        }
      }
    }
    return found;
  }

  @Override
  public void close() {
    http.stop(0);
    try {
      socket.stop(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void answer(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
    String body;
    try (InputStream in = exchange.getRequestBody()) {
      body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    int status;
    String reply;
    String route = method + " " + path;
    if (!body.isBlank() && !isJsonObject(body)) {
      status = 400;
      reply = error("INVALID_REQUEST", "The body is not a JSON object");
    } else if (route.equals("GET /status")) {
      status = 200;
      reply = "{\"StatusID\":\"ACTIVE\",\"Version\":\"licence-server stand-in\",\"Requests\":" + requests.size() + "}";
    } else if (route.equals("POST /organizations/licenses")) {
      String key = field(body, "Key");
      status = 400;
      reply = error("INVALID_LICENSE", key == null || key.isEmpty()
          ? "No licence key was sent" : "The licence key " + key + " is not valid on this server");
    } else if (TOKEN_ROUTE.matcher(route).matches()) {
      status = 401;
      reply = tokenRefusal(headers.get("Authorization"));
    } else {
      status = 404;
      reply = error("NOT_FOUND", "No route " + route);
    }
    requests.add(new Request(method, path, headers, body, status));

    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String field(String body, String name) {
    if (body.isBlank()) {
      return null;
    }
    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
    return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
  }

  private static boolean isJsonObject(String body) {
    try {
      return JsonParser.parseString(body).isJsonObject();
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static String error(String code, String message) {
    JsonObject json = new JsonObject();
    json.addProperty("Code", code);
    json.addProperty("Message", message);
    return new Gson().toJson(json);
  }

  private static String tokenRefusal(String authorization) {
    return error("INVALID_TOKEN", authorization == null || authorization.isBlank()
        || authorization.equals("Bearer") || authorization.equals("Bearer null")
        ? "No token was sent" : "The token is not valid on this server");
  }

  /** The measurement socket: subprotocol "json", each frame "ddd " + 10-byte id + JSON body. */
  private final class Socket extends WebSocketServer {
    final CountDownLatch started = new CountDownLatch(1);

    Socket(InetSocketAddress address) {
      super(address, Collections.<Draft>singletonList(
          new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("json")))));
      setReuseAddr(true);
    }

    @Override
    public void onStart() {
      started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
      conn.setAttachment(handshake.getFieldValue("Authorization"));
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
      byte[] bytes = new byte[frame.remaining()];
      frame.get(bytes);
      String text = new String(bytes, StandardCharsets.UTF_8);
      Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      String authorization = conn.getAttachment();
      if (authorization != null) {
        headers.put("Authorization", authorization);
      }
      // action digits, a space, the 10-byte request id (7 random + the action digits), the body
      if (bytes.length < 14 || bytes[3] != ' ' || !text.substring(0, 3).chars().allMatch(Character::isDigit)) {
        requests.add(new Request("WS", "?", headers, text, 1003));
        conn.close(1003, "Not a request frame");
        return;
      }
      String action = text.substring(0, 3);
      String id = text.substring(4, 14);
      String body = text.substring(14);
      int status = isJsonObject(body) ? 401 : 400;
      requests.add(new Request("WS", action + " " + id, headers, body, status));
      String reply = status == 401 ? tokenRefusal(authorization)
          : error("INVALID_REQUEST", "The body is not a JSON object");
      conn.send((id + status + reply).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
      requests.add(new Request("WS", "text", Collections.emptyMap(), message, 1003));
      conn.close(1003, "Requests are binary frames");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
      started.countDown();
    }
  }
}
