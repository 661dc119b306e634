/*
 * Runs one cloud measurement over a websocket client: startAnalyzing creates a measurement, the
 * create response stores its ID and subscribes to results, and the subscribe response releases the
 * queued chunk payloads. Payloads go out one at a time, and each data acknowledgement records the
 * chunk order and sends the next chunk; chunks that arrive in the meantime wait in the
 * MeasurementParam list. Every server reply reaches onDfxMessage, which parses a fixed header,
 * turns HTTP failures into AnuraError values for the listener and dispatches successes by action
 * ID. The stopped flag and measurementParam, both reset by stopAnalyzing, gate all of this.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.CloudAnalyzer;
import ai.dordevik.anurasdk.core.CloudAnalyzerListener;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.entity.MeasurementParam;
import ai.dordevik.anurasdk.core.result.AnalyzerResult2Impl;
import ai.dordevik.anurasdk.core.result.AnalyzerResultImpl;
import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.core.result.ResultParserKt;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.network.DeepAffexAPIObject;
import ai.dordevik.anurasdk.network.DeepFXClient;
import ai.dordevik.anurasdk.network.MeasurementAddDataResponse;
import ai.dordevik.anurasdk.network.MeasurementCreateResponse;
import ai.dordevik.anurasdk.network.RestClient;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.Helpers;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.Collector;

import android.os.Handler;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

public class CloudAnalyzerImpl implements CloudAnalyzer, DeepFXClient.Listener {
  private static final String TAG = CloudAnalyzerImpl.class.getSimpleName();

  private final DeepFXClient dfxClient;
  private Core core;
  private CloudAnalyzerListener listener;
  private MeasurementParam measurementParam;
  /**
   * Chunk count reported by the collector on the latest payload; used to spot the last payload and
   * result, and passed to the result objects.
   */
  private long totalNumberChunks;
  /**
   * Starts true, so payloads and messages are ignored until startAnalyzing runs.
   */
  private volatile boolean stopped;
  /**
   * Flag to indicate handling expired or invalid token to prevent from handling it twice or more
   * times
   */
  private boolean handlingExpiredOrInvalidToken = false;

  public CloudAnalyzerImpl(Core core, DeepFXClient dfxClient, CloudAnalyzerListener listener) {
    this.core = core;
    this.dfxClient = dfxClient;
    this.listener = listener;

    stopped = true;
  }

  @Override
  public void setNewHandler(Handler handler) {
    // do nothing
  }

  @Override
  public void onChunkPayloadReceived(ChunkPayload chunkPayload, Collector collector) {
    // Compares against the count saved by the previous callback, because the refresh comes after
    // this check.
    if (chunkPayload.chunkNumber == totalNumberChunks - 1) {
      AnuLogUtil.d(TAG, "Last payload received at: " + System.currentTimeMillis());
    }
    totalNumberChunks = collector.getNumberChunks();
    AnuLogUtil.d(TAG, "Chunk payload received: " + chunkPayload
        + " chunk duration: " + chunkPayload.duration_s
        + " number of chunks: " + chunkPayload.numberChunks + "-" + totalNumberChunks);

    // While stopped, payloads are dropped rather than queued, and this check keeps the code below
    // away from the null measurementParam left by stopAnalyzing.
    if (stopped) {
      AnuLogUtil.w(TAG, "Flag stopped:" + stopped + ", ignore the payload");
      return;
    }
    // Every accepted payload is queued, even before the measurement exists; getPayloadToSend later
    // picks from this list by chunk number.
    measurementParam.getPayloads().add(chunkPayload);
    if (!isCreateMeasurementSuccess()) {
      AnuLogUtil.w(TAG, "Measurement not created yet!");
      return;
    }

    AnuLogUtil.d(TAG, "isSubscribeResultsSuccess:" + measurementParam.isSubscribeResultsSuccess());
    // Sending starts here only when nothing is in flight; otherwise the data response handler
    // sends the next chunk, so only one send is outstanding at a time.
    if (measurementParam.isSubscribeResultsSuccess() && !measurementParam.isPayloadSending()) {
      startSendPayload(getPayloadToSend());
    }
  }

  @Override
  public void onDfxConnect() {
    // On reconnect, pending requests are cancelled and the unfinished stage is repeated: a create
    // still in progress is reissued, or, with an ID already known, the subscription is renewed.
    // The token flag is cleared afterwards so that a later token error is handled again.
    if (isCreatingMeasurement()) {
      AnuLogUtil.d(TAG, "Websocket reconnected, recreate measurement");
      dfxClient.cancelAllRequests();
      startCreateMeasurement();
    } else if (isCreateMeasurementSuccess()) {
      AnuLogUtil.d(TAG, "Websocket reconnected, resubscribe measurement results");
      dfxClient.cancelAllRequests();
      startSubscribeMeasurementResults();
    }
    handlingExpiredOrInvalidToken = false;
  }

  @Override
  public void onDfxDisconnect(int code, String reason, boolean remote) {
    AnuLogUtil.e(TAG, "onDfxDisconnect: code: " + code + " reason: " + reason);
    if (handlingExpiredOrInvalidToken) {
      // Already handled as an expired or invalid token
      return;
    }

    if (!stopped) {
      AnuraError error = AnuraError.Network.DFX_DISCONNECTED_ERROR;
      // Only a reason equal to the NETWORK_UNAVAILABLE enum name gives that error; any other
      // reason, including an empty or null one, gives DFX_DISCONNECTED_ERROR.
      if (!TextUtils.isEmpty(reason) && reason.equals(AnuraError.Network.NETWORK_UNAVAILABLE.name())) {
        AnuLogUtil.e(TAG, "Network is unavailable, stop analyzing");
        error = AnuraError.Network.NETWORK_UNAVAILABLE;
      }
      handleError(error);
    }
  }

  @Override
  public void onDfxError(Exception ex) {
    // Errors are not handled here
  }

  @Override
  public void onDfxMessage(ByteBuffer buffer) {
    if (stopped) {
      AnuLogUtil.e(TAG, "CloudAnalyzer has stopped");
      handleError(AnuraError.Core.ERROR);
      return;
    }

    AnuLogUtil.d(TAG, "Received message from DFX server, size: " + buffer.remaining());
    // Read the message header from the buffer
    int actionId = getActionId(buffer);
    // Both header reads advance the buffer's position: the action ID takes the first 10 bytes and
    // the status the next 3, so swapping the two calls would misread both. Whatever remains is the
    // body.
    int httpStatusCode = getHttpStatusCode(buffer);

    String contentStr = "";
    byte[] content = new byte[0];
    if (buffer.hasRemaining()) {
      int length = buffer.remaining();
      content = new byte[length];
      buffer.get(content, 0, length);
      contentStr = new String(content);
    }

    AnuLogUtil.d(TAG, "    actionId: "+ actionId + " httpStatusCode=" + httpStatusCode);
    AnuLogUtil.d(TAG, "    Http response: " + Helpers.HttpCodeToTitle(httpStatusCode) + " (" + Helpers.HttpCodeToDescription(httpStatusCode) + ")");
    AnuLogUtil.d(TAG, "content="+contentStr);

    // A body naming TOKEN_EXPIRED or INVALID_TOKEN is consumed here whatever the status code.
    // After that, 401 becomes LICENSE_EXPIRED, any code other than 200 or 201 becomes a listener
    // error, and only those two codes reach the action dispatch.
    if (!contentStr.isBlank() && handleExpiredOrInvalidToken(contentStr, httpStatusCode)) {
      return;
    } else if (httpStatusCode == HTTP_UNAUTHORIZED) {
      handleError(AnuraError.Network.LICENSE_EXPIRED);
      return;
    } else if (httpStatusCode != HTTP_OK && httpStatusCode != HTTP_CREATED) {
      if (!contentStr.isBlank()) {
        AnuLogUtil.e(TAG, "DeepFx server returns error: " + httpStatusCode + " content = " + contentStr);
      } else {
        AnuLogUtil.e(TAG, "DeepFx server returns error: " + httpStatusCode);
      }

      // 400 maps to DFX_VALIDATION_ERROR, 403 to MEASUREMENT_ACCESS_DENIED, 408 to
      // DFX_REQUEST_TIMEOUT, and any other code, for example 500, to DFX_GENERAL_ERROR.
      if (httpStatusCode == HTTP_BAD_REQUEST) {
        handleError(AnuraError.Network.DFX_VALIDATION_ERROR);
      } else if (httpStatusCode == HTTP_FORBIDDEN) {
        handleError(AnuraError.Network.MEASUREMENT_ACCESS_DENIED);
      } else if (httpStatusCode == HTTP_CLIENT_TIMEOUT) {
        AnuLogUtil.e(TAG, "Request to DeepFx server timeout after three attempts!" +
                " httpStatusCode: " + httpStatusCode + " content = " + contentStr);
        handleError(AnuraError.Network.DFX_REQUEST_TIMEOUT);
      } else {
        handleError(AnuraError.Network.DFX_GENERAL_ERROR);
      }
      return;
    }

    // Action IDs that match none of these are ignored without an error.
    if (actionId == DeepFXClient.Action.CreateMeasurements.value()) {
      handleDfxCreateMeasurementResponse(content);
    } else if (actionId == DeepFXClient.Action.SubscribeMeasurementsResults.value()) {
      handleDfxSubscribeMeasurementResponse(content);
    } else if (actionId == DeepFXClient.Action.MeasurementsData.value()) {
      handleDfxMeasurementDataResponse(content);
    } else if (actionId == DeepFXClient.Action.ChunkResults.value()) {
      handleChunkResults(content);
    }
  }

  /**
   * Returns true whenever the body mentions either token string, so the caller treats the message
   * as consumed. Only the first occurrence asks RestClient to handle it; a true answer sets the
   * flag and skips repeats until the next reconnect, while a false answer reports
   * LICENSE_TOKEN_EXPIRED if TOKEN_EXPIRED appears and LICENSE_TOKEN_INVALID otherwise.
   */
  private boolean handleExpiredOrInvalidToken(String content, int httpStatusCode) {
    if (!content.contains("TOKEN_EXPIRED") && !content.contains("INVALID_TOKEN"))
      return false;

    AnuLogUtil.e(TAG, "httpStatusCode=" + httpStatusCode + " content=" + content);
    AnuLogUtil.e(TAG, "handlingExpiredOrInvalidToken=" + handlingExpiredOrInvalidToken);
    if (!handlingExpiredOrInvalidToken) { // If haven't handled yet
      handlingExpiredOrInvalidToken = RestClient.getInstance().handleError(-1000, httpStatusCode, content);
      if (!handlingExpiredOrInvalidToken) { // If has not been handled properly
        // Report the expired/invalid token error instead of a generic error
        handleError(content.contains("TOKEN_EXPIRED") ?
                AnuraError.Network.LICENSE_TOKEN_EXPIRED : AnuraError.Network.LICENSE_TOKEN_INVALID);
      }
    }
    return true;
  }

  @Override
  public AnuraError startAnalyzing(String studyID, String partnerID) {
    AnuLogUtil.d(TAG, "startAnalyzing() called with: studyID = [" + studyID + "], partnerId = [" + partnerID + "]");
    // An empty profile ID is stored, and each start replaces the earlier MeasurementParam with its
    // queue and IDs. The client is set up before stopped is cleared and the create request is
    // sent.
    measurementParam = new MeasurementParam(studyID, "", partnerID);
    dfxClient.setupForStartAnalyzing(this);
    stopped = false;
    startCreateMeasurement();
    return AnuraError.Core.OK;
  }

  @Override
  public AnuraError startAnalyzing(String studyID, String partnerID, String profileID) {
    AnuLogUtil.d(TAG, "startAnalyzing() called with: studyID = [" + studyID + "], partnerID = [" + partnerID + "], profileID = [" + profileID + "]");
    measurementParam = new MeasurementParam(studyID, profileID, partnerID);
    dfxClient.setupForStartAnalyzing(this);
    stopped = false;
    startCreateMeasurement();
    return AnuraError.Core.OK;
  }

  @Override
  public AnuraError stopAnalyzing() {
    AnuLogUtil.d(TAG, "stopAnalyzing() called");
    dfxClient.cleanupForStopAnalyzing();
    stopped = true;
    measurementParam = null;
    return AnuraError.Core.OK;
  }

  /**
   * Returns the first queued payload if nothing has been acknowledged (order -1), otherwise the
   * payload numbered one past the last acknowledged order. Example: after order 2 it returns chunk
   * 3, or null if chunk 3 has not arrived yet; the chunk callback then sends chunk 3 when it
   * comes.
   */
  private ChunkPayload getPayloadToSend() {
    if (measurementParam.getPayloads().isEmpty()) {
      AnuLogUtil.w(TAG, "No payload generated yet!");
      return null;
    }
    if (measurementParam.getPreviousSentChunkOrder() == -1) {
      return measurementParam.getPayloads().get(0);
    } else {
      for (ChunkPayload payload : measurementParam.getPayloads()) {
        if (payload.chunkNumber == measurementParam.getPreviousSentChunkOrder() + 1) {
          return payload;
        }
      }
    }
    return null;
  }

  private void handleDfxCreateMeasurementResponse(byte[] content) {
    AnuLogUtil.d(TAG, "    Got CreateMeasurement response from DFX server");
    try {
      // Clearing the creating flag before subscribing makes a later reconnect resubscribe instead
      // of recreating. A parse failure is only logged, and creation stays marked as in progress.
      MeasurementCreateResponse response = DeepAffexAPIObject.Companion.fromByteArray(content, MeasurementCreateResponse.class);
      String measurementsId = response.getId();
      AnuLogUtil.d(TAG, "    subscribing results with measurementId " + measurementsId);
      measurementParam.setMeasurementId(measurementsId);
      measurementParam.setCreatingMeasurement(false);

      if (listener != null) {
        listener.onMeasurementCreated(measurementsId);
      }

      startSubscribeMeasurementResults();
    } catch (Exception ex) {
      AnuLogUtil.e(TAG, ex);
      AnuLogUtil.e(TAG, "    Serialization Error in CreateMeasurement response: " + ex.getMessage());
    }
  }

  private void handleDfxSubscribeMeasurementResponse(byte[] content) {
    AnuLogUtil.d(TAG, "    Got SubscribeMeasurementsResults response from DFX server");
    AnuLogUtil.d(TAG, "    SubscribeMeasurement response: " + new String(content));
    // Marks the subscription live and sends one payload if any were queued earlier; the listener
    // is told that analysis started even when the queue is empty.
    measurementParam.setSubscribeResultsSuccess(true);
    if (!measurementParam.getPayloads().isEmpty()) {
      startSendPayload(getPayloadToSend());
    }

    if (listener != null) {
      listener.onStartAnalyzing();
    }
  }

  private void handleDfxMeasurementDataResponse(byte[] content) {
    AnuLogUtil.d(TAG, "    Got Measurement Data response from DFX server");
    try {
      MeasurementAddDataResponse response = DeepAffexAPIObject.Companion.fromByteArray(content, MeasurementAddDataResponse.class);
      int chunkOrder = response.getChunkOrder();
      // The acknowledged order drives getPayloadToSend, and clearing the sending flag lets a chunk
      // that arrives later start the next send when none is queued.
      measurementParam.setPreviousSentChunkOrder(chunkOrder);
      AnuLogUtil.d(TAG, "Measurement data: " + response.getId() + " chunk order: " + chunkOrder);
      measurementParam.setPayloadSending(false);
      ChunkPayload payload = getPayloadToSend();
      if (payload != null) {
        startSendPayload(payload);
      }
    } catch (Exception ex) {
      AnuLogUtil.d(TAG, "Measurement data on error: ", ex);
    }
  }

  /**
   * The same UTF-8 JSON reaches the listener in three parsed forms, each given the chunk count;
   * nothing is parsed when no listener is set.
   */
  private void handleChunkResults(byte[] content) {
    AnuLogUtil.d(TAG, "    Got onChunkResults response from DFX server");
    String result = new String(content, StandardCharsets.UTF_8);
    if (listener != null) {
      AnalyzerResultImpl analyzerResult = new AnalyzerResultImpl(result, (int) totalNumberChunks);
      AnalyzerResult2Impl analyzerResult2 = new AnalyzerResult2Impl(result, (int) totalNumberChunks);
      MeasurementResults measurementResult = ResultParserKt.parseMeasurementResult(result);
      AnuLogUtil.d(TAG, "JSON result index:" + analyzerResult.getResultIndex() +
          " json:" + result);

      if (measurementResult.getChunkOrder() == (totalNumberChunks - 1)) {
        AnuLogUtil.e("TIME-PERF", "Last result received at: " + System.currentTimeMillis());
      }
      listener.onResult(analyzerResult);
      listener.onResult(analyzerResult2);
      listener.onResult(measurementResult, (int) totalNumberChunks);
    }
  }

  private void handleError(AnuraError error) {
    if (listener != null) {
      listener.onError(error);
    }
  }

  private boolean isCreateMeasurementSuccess() {
    return measurementParam != null && !TextUtils.isEmpty(measurementParam.getMeasurementId());
  }

  private boolean isCreatingMeasurement() {
    return measurementParam != null && measurementParam.isCreatingMeasurement();
  }

  private void startCreateMeasurement() {
    // Once a measurement ID exists this returns early, so a reconnect never creates a second
    // measurement for the same run.
    if (isCreateMeasurementSuccess()) {
      AnuLogUtil.w(TAG, "Create measurement is already success, no need to create it again");
      return;
    }

    AnuLogUtil.d(TAG, "Start CreateMeasurement");
    measurementParam.setCreatingMeasurement(true);
    // No partner ID
    if (TextUtils.isEmpty(measurementParam.getPartnerID())) {
      dfxClient.createMeasurement(measurementParam.getStudyID(),
              measurementParam.getProfileID(), measurementParam.getResolution());
    } else { // With partner ID
      dfxClient.createMeasurement(measurementParam.getStudyID(),
              measurementParam.getProfileID(),
              measurementParam.getResolution(),
              measurementParam.getPartnerID());
    }
  }

  private void startSubscribeMeasurementResults() {
    String measurementsId = measurementParam.getMeasurementId();
    if (TextUtils.isEmpty(measurementsId)) {
      AnuLogUtil.e(TAG, "Start SubscribeMeasurementResults, measurementsId is empty!");
      return;
    }
    AnuLogUtil.d(TAG, "Start SubscribeMeasurementResults");
    // Cleared until the new subscribe response arrives, which holds back sends from the chunk
    // callback during a resubscription.
    measurementParam.setSubscribeResultsSuccess(false);
    dfxClient.subscribeMeasurementsResults(measurementsId);
  }

  private void startSendPayload(ChunkPayload payload) {
    if (payload == null) {
      AnuLogUtil.e(TAG, "Attempting to send null payload");
      return;
    }

    AnuLogUtil.d(TAG, "Start Sending payload: " + payload.chunkNumber);
    measurementParam.setPayloadSending(true);

    PayloadAction payloadAction;
    // The last-chunk test runs first, so a single-chunk measurement (chunkNumber 0, numberChunks
    // 1) is sent as LAST_PROCESS; with 5 chunks, chunk 0 is FIRST, chunks 1 to 3 are CHUNK and
    // chunk 4 is LAST.
    if (payload.chunkNumber == payload.numberChunks - 1) {
        payloadAction = PayloadAction.LAST_PROCESS;
    } else if (payload.chunkNumber == 0) {
        payloadAction = PayloadAction.FIRST_PROCESS;
    } else {
        payloadAction = PayloadAction.CHUNK_PROCESS;
    }

    dfxClient.sendMeasurementsData(measurementParam.getMeasurementId(), payload.payload, payloadAction.toString());
    // onFinishAnalyzing fires as soon as the last chunk is handed to the client, before its
    // acknowledgement or results arrive.
    if (payloadAction == PayloadAction.LAST_PROCESS) {
      AnuLogUtil.d(TAG, "Last payload sent at: " + System.currentTimeMillis());
      if (listener != null) {
        listener.onFinishAnalyzing();
      }
    }
  }

  /**
   * Parses the next three bytes as decimal digits; bytes that are not digits make parseInt throw
   * NumberFormatException.
   */
  private int getHttpStatusCode(ByteBuffer buffer) { // figure out status code of message
    byte[] array = new byte[3];
    buffer.get(array, 0, array.length);
    String statCode = new String(array);
    return Integer.parseInt(statCode);
  }

  /**
   * Consumes 10 bytes and parses the characters at indexes 7 to 9 as the action ID that is
   * compared with the DeepFXClient.Action values.
   */
  private int getActionId(ByteBuffer buffer) { // figure out action id of message
    byte[] array = new byte[10];
    buffer.get(array, 0, array.length);
    String frame = new String(array);
    String actionIdStr = frame.substring(7, 10);
    return Integer.parseInt(actionIdStr);
  }

  /**
   * Tags that tell the server where a data chunk sits; startSendPayload uses only the PROCESS
   * values, and toString gives the string that is passed on to the client.
   */
  public enum PayloadAction {
    FIRST_PROCESS("FIRST::PROCESS"),
    FIRST_IGNORE("FIRST::IGNORE"),
    CHUNK_PROCESS("CHUNK::PROCESS"),
    CHUNK_IGNORE("CHUNK::IGNORE"),
    LAST_PROCESS("LAST::PROCESS"),
    LAST_IGNORE("LAST::IGNORE");

    private final String value;

    PayloadAction(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }
}
