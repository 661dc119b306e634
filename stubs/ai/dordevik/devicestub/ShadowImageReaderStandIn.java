// Stand-in for the camera's side of ImageReader's buffer queue (part of the front-camera stand-in,
// see FrontCamera). Extends Robolectric's ImageReader shadow: frames the camera writes to the reader's
// surface wait here until the app acquires them, and each acquired image gets that frame's planes
// and capture time. As on a device, a frame is dropped while the reader already holds maxImages
// frames that were not acquired.
package ai.dordevik.devicestub;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageReader.class)
public class ShadowImageReaderStandIn extends ShadowImageReader {
    private static final Map<Surface, ShadowImageReaderStandIn> READERS = new WeakHashMap<>();

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<FrontCamera.Frame> pending = new ArrayDeque<>();
    private volatile boolean closed;

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        final Surface surface = super.nativeGetSurface();
        synchronized (READERS) {
            READERS.put(surface, this);
        }
        return surface;
    }

    @Override
    @Implementation
    protected void close() {
        closed = true;
        super.close();
    }

    /** The reader behind surface, or null if it is not an open ImageReader's. */
    static ShadowImageReaderStandIn of(Surface surface) {
        synchronized (READERS) {
            final ShadowImageReaderStandIn shadow = READERS.get(surface);
            return shadow == null || shadow.closed ? null : shadow;
        }
    }

    int getWidth() {
        return reader.getWidth();
    }

    int getHeight() {
        return reader.getHeight();
    }

    /** Queues a frame and signals it through the surface, as a producer posting a buffer. */
    void deliver(Surface surface, FrontCamera.Frame frame) {
        synchronized (pending) {
            if (pending.size() >= reader.getMaxImages()) {
                return;
            }
            pending.add(frame);
        }
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    private FrontCamera.Frame take() {
        synchronized (pending) {
            return pending.poll();
        }
    }

    /** An image acquired from the reader: it shows the oldest frame waiting. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowSurfaceImageStandIn extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;
        private Image.Plane[] planes;

        @Override
        public void setTimeStamp(long imageCount) {
            final ShadowImageReaderStandIn reader = Shadow.extract(ReflectionHelpers.getField(image, "this$0"));
            final FrontCamera.Frame frame = reader.take();
            // With no frame waiting, the image keeps Robolectric's timestamp and has no planes, so
            // getPlanes throws.
            if (frame == null) {
                super.setTimeStamp(imageCount);
                return;
            }
            planes = frame.planes;
            ReflectionHelpers.setField(image, "mTimestamp", frame.timestampNs);
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                throw new IllegalStateException("This image holds no camera frame");
            }
            return planes.clone();
        }
    }
}
