/*
 * Stand-in for Android's own HttpURLConnection (the platform's HTTP stack, which the JVM that runs
 * the app under Robolectric does not have): the JVM's one refuses the method PATCH, which
 * HttpClient sends. install() makes URL.openConnection() give this one for http and https; it
 * sends each request with the JDK's java.net.http client and keeps the HttpURLConnection contract
 * that HttpClient relies on (status, input stream for 2xx, error stream otherwise).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlatformHttpURLConnection extends HttpURLConnection {
  /** Headers that java.net.http sets itself and refuses from callers. */
  private static final Set<String> RESTRICTED = Set.of("content-length", "host", "connection", "expect", "upgrade");
  private static boolean installed;

  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private HttpResponse<byte[]> response;

  private PlatformHttpURLConnection(URL url) {
    super(url);
  }

  /** Once per JVM: http and https URLs open this connection from then on. */
  public static synchronized void install() {
    if (!installed) {
      URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https")
          ? new URLStreamHandler() {
            @Override
            protected java.net.URLConnection openConnection(URL url) {
              return new PlatformHttpURLConnection(url);
            }
          }
          : null);
      installed = true;
    }
  }

  @Override
  public void setRequestMethod(String method) throws ProtocolException {
    if (connected) {
      throw new ProtocolException("Can't reset method: already connected");
    }
    // Any method name is accepted; Android's HttpURLConnection throws ProtocolException for one it
    // does not permit.
    this.method = method;
  }

  @Override
  public OutputStream getOutputStream() {
    // Bytes written after connect() are never sent; Android throws ProtocolException once the
    // response is read.
    return body;
  }

  @Override
  public void connect() throws IOException {
    if (response != null) {
      return;
    }
    HttpRequest.Builder request = HttpRequest.newBuilder();
    try {
      request.uri(url.toURI());
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
    request.method(method, body.size() > 0
        ? HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) : HttpRequest.BodyPublishers.noBody());
    for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
      if (header.getKey() != null && !RESTRICTED.contains(header.getKey().toLowerCase())) {
        header.getValue().forEach(value -> request.header(header.getKey(), value));
      }
    }
    if (getReadTimeout() > 0) {
      request.timeout(Duration.ofMillis(getReadTimeout()));
    }
    // Redirects are not followed, since the client's default is NEVER; Android follows them unless
    // told otherwise.
    HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
    if (getConnectTimeout() > 0) {
      client.connectTimeout(Duration.ofMillis(getConnectTimeout()));
    }
    try {
      response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    connected = true;
    responseCode = response.statusCode();
  }

  @Override
  public int getResponseCode() throws IOException {
    connect();
    return responseCode;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    if (getResponseCode() >= 400) {
      throw new FileNotFoundException(url.toString());
    }
    return new ByteArrayInputStream(response.body());
  }

  @Override
  public InputStream getErrorStream() {
    return response != null && responseCode >= 400 ? new ByteArrayInputStream(response.body()) : null;
  }

  @Override
  public String getHeaderField(String name) {
    return response == null ? null : response.headers().firstValue(name).orElse(null);
  }

  @Override
  public void disconnect() {
  }

  @Override
  public boolean usingProxy() {
    return false;
  }
}
