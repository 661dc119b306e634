/*
 * Runs each frame of an active session through a face tracker adapter, attaches the most recently
 * tracked faces to the frame, and then passes it down the video pipe. The adapter reports back
 * through the FaceTrackerAdapterListener callbacks. These refresh a cached face map and forward
 * detection, no-face and liveness events to the registered listeners. The frame path and the
 * callbacks share that cache under one ReentrantLock. The callbacks only try the lock and skip the
 * update when it is held, while the frame path, close and sessionStopped block on it.
 * sessionStarted opens the adapter, and sessionStopped clears the cache before stopping tracking.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.FaceTrackerPipeListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.internal.listeners.FaceTrackerPipeListenerModel;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;
import ai.dordevik.anurasdk.face.FaceTrackerAdapterListener;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.dfx.Face;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class FaceTrackerPipeImpl extends VideoPipeImpl
    implements FaceTrackerAdapterListener {

  private static final String TAG = FaceTrackerPipeImpl.class.getSimpleName();
  private FaceTrackerAdapter faceTracker;
  /**
   * Faces from the latest accepted onFacePointsTracked callback, keyed by face id; copied into
   * every frame in onFrameReceived and emptied on a zero face count, session stop or close.
   */
  private Map<String, Face> cachedFaces;
  private final ReentrantLock lock;
  private FaceTrackerPipeListenerModel listenerModel;

  public FaceTrackerPipeImpl(
      final String name,
      final Core core,
      final VideoFormat format,
      final FaceTrackerAdapter faceTracker,
      final FaceTrackerPipeListener... listeners) {
    super(name, core, format);
    this.faceTracker = faceTracker;
    cachedFaces = new HashMap<>();
    lock = new ReentrantLock();
    this.listenerModel = new FaceTrackerPipeListenerModel();

    // Null entries in the varargs are skipped, so the listener model only holds real listeners.
    for (final var listener : listeners) {
      if (null != listener) {
        this.listenerModel.addListener(listener);
      }
    }
  }

  /** Reset the face tracker */
  private void resetInternal() {
    faceTracker.reset();
  }

  @Override
  public void close() throws IOException {
    super.close();
    lock.lock();
    cachedFaces.clear();
    lock.unlock();
  }

  @Override
  public void onAnuraApp() {
    listenerModel.onAnuraApp();
  }

  @Override
  public void onFaceDetected(int faceCount) {
    if (faceCount == 0) {
      // If the frame path holds the lock, the clear is skipped and the old faces stay cached until
      // a later callback gets the lock; listeners are notified either way.
      if (lock.tryLock()) {
        cachedFaces.clear();
        lock.unlock();
      }
      listenerModel.onNoFaceDetected();
    }
  }

  @Override
  public void onFacePointsTracked(Map<String, Face> faces) {
    // An empty map returns at once, so no event fires and the cache keeps its previous faces.
    if (faces.size() <= 0) {
      return;
    }
    final var faceIds =
        new ArrayList<String>() {
          {
            addAll(faces.keySet());
          }
        };
    final HashMap<String, List<FaceTrackerPipeListener.LivenessState>> livenessMap = new HashMap<>();

    for (Map.Entry<String, Face> faceEntry : faces.entrySet()) {
      // The loop ends at the first face with null attributes, so faces reached after it in the
      // map's iteration order get no liveness check.
      if (null == faceEntry.getValue().attributes) break;
      final ArrayList<FaceTrackerPipeListener.LivenessState> livenessStates = new ArrayList<>();

      // A state is recorded only when its attribute is present and exactly 0.0; for example
      // attributes blink=0.0, smile=1.0 and no brow key give the list [BLINK].
      final var isBlink = faceEntry.getValue().attributes.get("liveness:blink");
      if (null != isBlink && isBlink == 0.0) {
        AnuLogUtil.d(TAG, "Liveness is verified by blink");
        livenessStates.add(FaceTrackerPipeListener.LivenessState.BLINK);
      }

      final var isSmile = faceEntry.getValue().attributes.get("liveness:smile");
      if (null != isSmile && isSmile == 0.0) {
        livenessStates.add(FaceTrackerPipeListener.LivenessState.SMILE);
        AnuLogUtil.d(TAG, "Liveness is verified by smile");
      }

      final var isBrow = faceEntry.getValue().attributes.get("liveness:brow");
      if (null != isBrow && isBrow == 0.0) {
        livenessStates.add(FaceTrackerPipeListener.LivenessState.BROW);
        AnuLogUtil.d(TAG, "Liveness is verified by brow");
      }

      if (!livenessStates.isEmpty()) {
        livenessMap.put(faceEntry.getKey(), livenessStates);
      }
    }

    // Any liveness result resets the tracker through resetState before listeners receive the map.
    if (!livenessMap.isEmpty()) {
      this.resetState();
      this.listenerModel.onLiveness(livenessMap);
    }

    this.listenerModel.onFaceDetected(faceIds);

    // As in onFaceDetected, the cache is replaced only when the lock is free; a skipped update
    // leaves the previous faces attached to later frames.
    if (lock.tryLock()) {
      cachedFaces.clear();
      cachedFaces.putAll(faces);
      lock.unlock();
    }
  }

  @Override
  public void onFrameReceived(AnuraVideoFrame frame) {
    // Ignore frame when session is not active
    if (state != VideoSessionState.SESSION_ACTIVE) {
      return;
    }

    // track face with provided types
    String[] trackTypes = {"translation", "rotation"};
    // The faces attached below are whatever the callbacks have cached by the time the lock is
    // taken.
    faceTracker.track(frame, trackTypes);

    // attach the last tracked faces to the frame; the frame waits for a callback holding the lock
    lock.lock();
    if (frame.getVideoFormat().getColorFormat() == VideoFormat.ColorFormat.INFRARED) {
      for (final var faceEntry : cachedFaces.entrySet()) {
        frame.addIrFace(faceEntry.getKey(), faceEntry.getValue());
      }
    } else {
      for (final var faceEntry : cachedFaces.entrySet()) {
        frame.addFace(faceEntry.getKey(), faceEntry.getValue());
      }
    }
    // Downstream delivery happens inside the lock, so callbacks arriving meanwhile fail tryLock
    // and drop their cache update.
    super.onFrameReceived(frame);
    lock.unlock();
  }

  @Override
  public void resetState() {
    resetInternal();
  }

  @Override
  public void sessionStarted(String invokerInfo) {
    super.sessionStarted(invokerInfo);

    // The adapter is opened with this pipe as its listener. On failure, listeners hear the error
    // and then an exception is thrown after super.sessionStarted has already run.
    if (faceTracker.open(this) != AnuraError.Core.OK) {
      AnuLogUtil.e(TAG, "Face tracker adapter can NOT be opened!");
      listenerModel.onFaceTrackerError(AnuraError.Core.FACE_TRACKER_ERROR);
      throw new AnuraRuntimeError(AnuraError.Core.FACE_TRACKER_ERROR.name());
    }
  }

  @Override
  public void sessionStopped(String invokerInfo, boolean forced) {
    // The cache is emptied before tracking stops so no frame picks up faces from the ended
    // session.
    lock.lock();
    cachedFaces.clear();
    lock.unlock();
    faceTracker.stopTrack();
    super.sessionStopped(invokerInfo, forced);
  }

  @Override
  public Configuration getConfiguration() {
    return null;
  }
}
