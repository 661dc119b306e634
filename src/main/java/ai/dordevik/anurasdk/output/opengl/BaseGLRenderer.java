/*
 * Holds the state shared by the GL drawing subclasses and turns Render interface calls into
 * updates of a HistogramOverlay. Frame, region and histogram updates are stored in renderState.
 * Each update is dropped while renderState is null, which it is until the first onSurfaceChanged
 * creates it from the surface size and scale. Surface creation and every surface change call the
 * subclass's setupGL. render calls the subclass draw methods in a fixed order (image, feature
 * regions, region-to-histogram lines, histograms, face points), each only when its flag is set, so
 * later layers are drawn over earlier ones.
 */
package ai.dordevik.anurasdk.output.opengl;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.opengl.GLSurfaceView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.opencv.core.Point;

/**
 * This class is used to render Histogram in OpenGL ES 2.0
 */
public abstract class BaseGLRenderer implements GLSurfaceView.Renderer, Render {
    public static final String TAG = "c";

    /**
     * Single-slot texture handle. The value -1 means no texture exists yet, and
     * GLUtils.uploadTexture treats it as the signal to generate one.
     */
    public final int[] textureId = new int[]{-1};
    public HistogramOverlay renderState;
    /**
     * Handed to the HistogramOverlay built in onSurfaceChanged, so a change here takes effect only
     * at the next surface change.
     */
    public double scale = 1.0D;
    public Render.UpdateFrameListener updateFrameListener;
    /**
     * The image layer is the only layer shown by default; each overlay must be switched on through
     * its show method.
     */
    public boolean imageFrameEnabled = true;
    public boolean featureRegionEnabled = false;
    public boolean facePointsEnabled = false;
    public boolean histogramsEnabled = false;
    public boolean lineToHistEnabled = false;

    /**
     * Constructor
     *
     * @param videoFormat Video frame format
     */
    public BaseGLRenderer(final VideoFormat videoFormat) {
    }

    @Override
    public final void showImageFrame(boolean enabled) {
        this.imageFrameEnabled = enabled;
    }

    @Override
    public final void setUpdateFrameListener(Render.UpdateFrameListener listener) {
        this.updateFrameListener = listener;
    }

    @Override
    public final void updateFrame(final AnuraVideoFrame frame) {
        // Frames that arrive before the surface has been sized are dropped, and the listener is
        // not told about them.
        if (renderState != null) {
            this.renderState.frame = frame;
            // The pixel data is kept next to the frame so that the draw pass can upload it as a
            // texture.
            this.renderState.pixelBuffer = frame.getPixelData();
            if (this.updateFrameListener != null) {
                this.updateFrameListener.onUpdateFrame(frame);
            }
        }
    }

    @Override
    public final void updateRegionCenter(final Map regionCenter) {
        if (renderState != null) {
            if (regionCenter != null) {
                // A non-null map is merged in, so keys missing from it keep their values from
                // earlier calls; a null map clears every center.
                this.renderState.regionCenters.putAll(regionCenter);
            } else {
                this.renderState.regionCenters.clear();
            }
        }
    }

    @Override
    public final void showLineFromRegionToHist(boolean enabled) {
        this.lineToHistEnabled = enabled;
    }

    @Override
    public final void showFeatureRegion(boolean enabled) {
        this.featureRegionEnabled = enabled;
    }

    @Override
    public final void showFacePoints(boolean enabled) {
        this.facePointsEnabled = enabled;
    }

    @Override
    public final void updateRegions(final Map regions) {
        if (renderState != null) {
            if (regions != null) {
                // The point arrays are rebuilt from scratch on each call, one float array per map
                // value, in the map's iteration order.
                renderState.regionPoints.clear();
                final Iterator regionIterator = regions.values().iterator();

                while (regionIterator.hasNext()) {
                    final List list = (List) regionIterator.next();
                    // Three floats per point (x, y, z = 0), matching the three-component attribute
                    // pointer that drawFeatureRegions sets.
                    final float[] pointList = new float[list.size() * 3];

                    int pointIndex = 0;
                    for (Point point : (List<Point>) list) {
                        // Maps pixel x in [0, imageWidth] to clip-space x in [-1, 1]. With
                        // imageWidth 640, x = 0 gives -1, x = 320 gives 0 and x = 640 gives 1.
                        pointList[pointIndex * 3] = (float) (point.x * 2.0D / renderState.imageWidth - 1.0D);
                        pointList[pointIndex * 3 + 1] = HistogramOverlay.toGLCoordinate(point.y, renderState.imageHeight);
                        pointList[pointIndex * 3 + 2] = 0.0F;
                        ++pointIndex;
                    }

                    renderState.regionPoints.add(pointList);
                }
            } else {
                renderState.regionPoints.clear();
            }
        }
    }

    @Override
    public final void updateHistograms(final Map histograms) {
        if (renderState != null) {
            renderState.updateHistograms(histograms);
        }
    }

    @Override
    public final void showHistograms(boolean enabled) {
        this.histogramsEnabled = enabled;
    }

    @Override
    public void close() {
        // The listener is cleared first, so updateFrame stops calling it from this point on.
        this.updateFrameListener = null;
        if (renderState != null) {
            renderState.close();
        }
    }

    public abstract void setupGL();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.setupGL();
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        // A new overlay replaces the old one on every size change, so frames, centers and region
        // points set earlier are not seen until new updates arrive.
        this.renderState = new HistogramOverlay(width, height, this.scale);
        // setupGL runs here as well as in onSurfaceCreated, so a subclass's setup must be able to
        // run more than once.
        this.setupGL();
        AnuLogUtil.d(TAG, "GLCore is created");
    }

    public abstract void drawImageFrame();

    @Override
    public final void render() {
        if (this.imageFrameEnabled) {
            this.drawImageFrame();
        }

        if (this.featureRegionEnabled) {
            this.drawFeatureRegions();
        }

        if (this.lineToHistEnabled) {
            this.drawLineFromRegionToHist();
        }

        if (this.histogramsEnabled) {
            this.drawHistograms();
        }

        if (this.facePointsEnabled) {
            this.drawFacePoints();
        }
    }

    public abstract void drawFeatureRegions();

    public abstract void drawFacePoints();

    public abstract void drawHistograms();

    public abstract void drawLineFromRegionToHist();
}
