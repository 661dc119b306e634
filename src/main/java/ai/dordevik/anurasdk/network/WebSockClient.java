/*
 * Wraps a Java-WebSocket client that connects with the "json" subprotocol, caller-supplied headers
 * and a connect timeout, and forwards open, text, binary, close and error events to a single
 * Listener. Only one socket is kept; connect replaces it, and send and disconnect act on whichever
 * socket connect made last. Event callbacks and setListener share the wrapper's monitor, so the
 * listener cannot be swapped partway through a dispatch.
 */
package ai.dordevik.anurasdk.network;

import ai.dordevik.anurasdk.utils.AnuLogUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

public class WebSockClient {
  private final static String TAG = "anu_webSocketClient";
  private WebSocketClient webSocketClient;
  private Listener listener;

  /**
   * @param url
   * @param headers
   * @param timeOut in ms
   */
  public void connect(final String url, final Map<String, String> headers, final int timeOut) {

    URI uri;
    try {
      // A malformed url is reported to the listener and connect returns without touching the
      // current socket.
      uri = new URI(url);
    } catch (URISyntaxException e) {
      listener.onWebSocketError(e);
      AnuLogUtil.e(e);
      return;
    } catch (WebsocketNotConnectedException e) {
      AnuLogUtil.e(e);
      listener.onWebSocketError(e);
      return;
    }

    String subProtocol = "json";
    // Only the "json" subprotocol is offered in the handshake, and no extensions.
    Draft_6455 draft = new Draft_6455(
        Collections.emptyList(),
        Collections.singletonList(new Protocol(subProtocol))
    );

    // Any earlier connection is closed and waited for before being replaced, so two sockets never
    // report to the listener together; an interrupted wait gives up the new connection.
    if (webSocketClient != null) {
      try {
        webSocketClient.closeBlocking();
      } catch (InterruptedException e) {
        AnuLogUtil.d(TAG, "clock blocking error: ", e);
        Thread.currentThread().interrupt();
        return;
      }
    }

    // The callbacks below can run on the library's own thread, not the thread that called connect.
    webSocketClient = new WebSocketClient(uri, draft, headers, timeOut) {
          @Override
          public void onOpen(ServerHandshake serverHandshake) {
            AnuLogUtil.d(TAG, "    Http status " + serverHandshake.getHttpStatusMessage());
            // Locking on the outer instance uses the same monitor as the synchronized setListener,
            // so the null check and the call see the same listener.
            synchronized (WebSockClient.this) {
              if (listener != null) {
                listener.onWebSocketOpen();
              }
            }
          }

          @Override
          public void onMessage(String response) {
            synchronized (WebSockClient.this) {
              if (listener != null) {
                listener.onWebSocketMessage(response);
              }
            }
          }

          @Override
          public void onClose(int code, String reason, boolean remote) {
            AnuLogUtil.w(TAG, String.format(Locale.getDefault(), "Web Socket Closed! Code: %d, Reason: %s, Remote: %b",
                code, reason, remote));
            synchronized (WebSockClient.this) {
              if (listener != null) {
                listener.onWebSocketClose(code, reason, remote);
              }
            }
          }

          @Override
          public void onError(Exception ex) {
            AnuLogUtil.e(TAG, "Web Socket Error! " + ex.getMessage());
            synchronized (WebSockClient.this) {
              if (listener != null) {
                listener.onWebSocketError(ex);
              }
            }
          }

          @Override
          public void onMessage(ByteBuffer buffer) {
            synchronized (WebSockClient.this) {
              if (listener != null) {
                listener.onWebSocketMessage(buffer);
              }
            }
          }
        }
    ;
    // Returns at once; the handshake finishes in the background, and its outcome arrives through
    // onOpen or onError.
    webSocketClient.connect();
  }

  public void disconnect() {
    try {
      if (webSocketClient != null) {
        // Unlike connect, this does not wait for the close; onClose reports it later.
        webSocketClient.close();
      }
    } catch (NullPointerException e) {
      AnuLogUtil.e(e);
    }
  }

  public void send(byte[] bytes) {
    try {
      // Calling send before any connect leaves the field null and lands in the
      // NullPointerException branch. Sending on a socket that is not open raises
      // WebsocketNotConnectedException. Both are passed to the listener instead of being thrown.
      webSocketClient.send(bytes);
    } catch (WebsocketNotConnectedException wsException) {
      if (listener != null) {
        listener.onWebSocketError(wsException);
      }
    } catch (NullPointerException e) {
      AnuLogUtil.e(e);
      if (listener != null) {
        listener.onWebSocketError(e);
      }
    }
  }

  /**
   * Waits for any callback that is dispatching at that moment, so the old listener gets no events
   * once this returns.
   */
  public synchronized void setListener(Listener listener) {
    this.listener = listener;
  }

  // region listener interface
  public interface Listener {
    void onWebSocketOpen();

    void onWebSocketMessage(String message);

    void onWebSocketMessage(ByteBuffer bytes);

    void onWebSocketClose(int code, String reason, boolean remote);

    void onWebSocketError(Exception ex);
  }
  // endregion
}
