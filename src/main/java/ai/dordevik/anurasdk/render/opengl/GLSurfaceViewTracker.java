/*
 * A GLSurfaceView that redraws only on demand: setRenderer wires a renderer that implements Render
 * to call back onUpdateFrame, which requests one render pass per new frame. The view also keeps
 * the screen on and preserves its EGL context across pause.
 */
package ai.dordevik.anurasdk.render.opengl;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.output.opengl.HistogramRenderer;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLSurfaceViewTracker extends GLSurfaceView implements Render.UpdateFrameListener {

    private static final String TAG = GLSurfaceViewTracker.class.getSimpleName();

    public GLSurfaceViewTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLSurfaceViewTracker(Context context) {
        super(context);
        init();
    }

    private void init() {
        setKeepScreenOn(true);
        setPreserveEGLContextOnPause(true);
    }

    @Override
    public void onUpdateFrame(AnuraVideoFrame frame) {
        requestRender();
    }

    @Override
    public void setRenderer(Renderer renderer) {
        // setEGLContextClientVersion has to run before super.setRenderer, so the ES 2.0 choice is
        // made here.
        if (renderer instanceof HistogramRenderer) {
            // Use an OpenGL ES 2.0 context.
            setEGLContextClientVersion(2);
            AnuLogUtil.d(TAG, "Render is using GL 2.0");
        }
        // Registering the view as listener is what turns each new frame into a requestRender call.
        if (renderer instanceof Render) {
            ((Render) renderer).setUpdateFrameListener(this);
        }
        // 8 bits per color channel including alpha, no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        super.setRenderer(renderer);
        // Do this last, after setEGLContextClientVersion and setRenderer.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
