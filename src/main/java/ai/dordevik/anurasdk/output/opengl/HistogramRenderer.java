/*
 * Draws the camera frame as a textured quad that fills the viewport, then overlays feature-region
 * outlines, histogram bars and region-to-histogram lines using a single-color line program.
 * setupGL builds two shader programs and two static vertex buffers. onDrawFrame clears the screen,
 * resets the viewport and histogram layout when renderState.updateViewport() returns true, uploads
 * the latest pixel buffer into the texture, then calls render. The image pass and the line passes
 * change the same program and attribute state, and the buffersBound flag makes the image setup run
 * again after any line pass. Native FloatBuffers for each region are cached in lists by index and
 * passed back to be refilled on each frame.
 */
package ai.dordevik.anurasdk.output.opengl;

import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.BufferUtils;
import ai.dordevik.anurasdk.utils.ImageUtils;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class is used to render Video and Histogram in OpenGL ES 2.0
 */
public final class HistogramRenderer extends BaseGLRenderer {
    public static final String TAG = "a";

    public final VideoFormat format;
    /**
     * One cached native buffer per region index, used by drawFeatureRegions; the list grows when
     * more regions appear but is not shrunk while drawing.
     */
    public final ArrayList regionBuffers;
    public final ArrayList histogramBuffers;
    /**
     * The same kind of cache, for the outlines drawn in drawLineFromRegionToHist.
     */
    public final ArrayList centerBuffers;
    /**
     * GL buffer names, filled by glGenBuffers in setupGL; each holds -1 until then.
     */
    public final int[] textureCoordBuffer = {-1};
    public final int[] vertexBuffer = {-1};
    public int textureProgram;
    public int positionLocation = -1;
    public int texCoordLocation = -1;
    public int lineProgram;
    public int linePositionLocation = -1;
    public int colorLocation = -1;
    /**
     * Overlay color channels in GL's 0-1 range, white and opaque until setHistogramsColor is
     * called.
     */
    public float red = 1.0f;
    public float green = 1.0f;
    public float blue = 1.0f;
    public float alpha = 1.0f;
    /**
     * Histogram line width in pixels; it stays -1 until updateHistogramBinWidth first runs.
     */
    public int lineWidth = -1;
    /**
     * Set once drawImageFrame has bound the texture program and attribute pointers, so later
     * frames skip that setup; releaseBuffers and the line drawing methods, which unbind the
     * program and change the attribute state, clear it.
     */
    public boolean buffersBound = false;
    /**
     * Native copy of renderState.lineVertices, passed back on later frames so it can be refilled.
     */
    public FloatBuffer pointBuffer;

    /**
     * Constructor
     *
     * @param videoFormat Video frame format
     */
    public HistogramRenderer(VideoFormat videoFormat) {
        super(videoFormat);
        this.format = videoFormat;
        regionBuffers = new ArrayList();
        histogramBuffers = new ArrayList();
        centerBuffers = new ArrayList();
    }

    public HistogramRenderer(VideoFormat videoFormat, boolean smallSize) {
        super(videoFormat);
        this.format = videoFormat;
        regionBuffers = new ArrayList();
        histogramBuffers = new ArrayList();
        centerBuffers = new ArrayList();
        if (smallSize) {
            // 0.85 replaces the default scale of 1.0 that onSurfaceChanged hands to the overlay.
            scale = 0.85F;
        }
    }

    @Override
    public final void setupGL() {
        AnuLogUtil.d(TAG, "Setup GL20...");
        // Resets the attribute arrays and buffer data of any earlier setup before the new programs
        // and buffers are made.
        releaseBuffers();

        // Image shader program
        if (format.getColorFormat() == VideoFormat.ColorFormat.BGRA) {
            this.textureProgram = GLUtils.loadProgram(
                    "attribute vec4 aPosition;\n" +
                            "attribute vec2 aTextureCoord;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "void main() {\n" +
                            "\tgl_Position = aPosition;\n" +
                            "\tvTextureCoord = aTextureCoord;\n" +
                            "}\n",
                    "precision mediump float;\n" +
                            "uniform sampler2D sTexture;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "void main() {\n" +
                            "  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                            "  gl_FragColor = vec4(color.z,color.y,color.x,color.w);\n" +
                            "}");
        } else {
            this.textureProgram = GLUtils.loadProgram(
                    "attribute vec4 aPosition;\n" +
                            "attribute vec2 aTextureCoord;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "void main() {\n" +
                            "\tgl_Position = aPosition;\n" +
                            "\tvTextureCoord = aTextureCoord;\n" +
                            "}\n",
                    "precision mediump float;\n" +
                            "uniform sampler2D sTexture;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                            "}");
        }

        // Locations are looked up once per setup; the draw methods reuse them.
        this.positionLocation = GLES20.glGetAttribLocation(this.textureProgram, "aPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.textureProgram, "aTextureCoord");
        int textureUniformLocation = GLES20.glGetUniformLocation(this.textureProgram, "sTexture");
        this.lineProgram = GLUtils.loadProgram(
                "attribute vec4 vPosition;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = vPosition;\n" +
                        "}",
                "precision mediump float;\n" +
                        "uniform vec4 u_color;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_FragColor = u_color;\n" +
                        "}");

        this.linePositionLocation = GLES20.glGetAttribLocation(this.lineProgram, "vPosition");
        this.colorLocation = GLES20.glGetUniformLocation(this.lineProgram, "u_color");
        GLES20.glUseProgram(this.textureProgram);
        // The sampler reads texture unit 5, which is why drawImageFrame activates GL_TEXTURE5
        // before binding the frame texture.
        GLES20.glUniform1i(textureUniformLocation, 5);
        GLES20.glUseProgram(0);
        GLES20.glGenBuffers(1, this.textureCoordBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.textureCoordBuffer[0]);
        final float[] textureCoords = new float[8];
        textureCoords[0] = GLUtils.TEXTURE_COORDS[0];
        textureCoords[1] = GLUtils.TEXTURE_COORDS[1];
        textureCoords[2] = GLUtils.TEXTURE_COORDS[2];
        textureCoords[3] = GLUtils.TEXTURE_COORDS[3];
        textureCoords[4] = GLUtils.TEXTURE_COORDS[4];
        textureCoords[5] = GLUtils.TEXTURE_COORDS[5];
        textureCoords[6] = GLUtils.TEXTURE_COORDS[6];
        textureCoords[7] = GLUtils.TEXTURE_COORDS[7];
        // Flip the texture vertically
        textureCoords[1] = textureCoords[1] == 0.0F ? 1.0F : 0.0F;
        textureCoords[3] = textureCoords[3] == 0.0F ? 1.0F : 0.0F;
        textureCoords[5] = textureCoords[5] == 0.0F ? 1.0F : 0.0F;
        textureCoords[7] = textureCoords[7] == 0.0F ? 1.0F : 0.0F;
        // After the flip, the coordinates are (0,1), (1,1), (0,0), (1,0), so row 0 of the uploaded
        // image appears at the top of the quad. The size 32 is 8 floats times 4 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32, BufferUtils.getNativeOrderBuffer(textureCoords, null), GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glGenBuffers(1, this.vertexBuffer, 0);
        FloatBuffer vertexCoordsBuffer = BufferUtils.getNativeOrderBuffer(GLUtils.VERTEX_COORDS, null);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32, vertexCoordsBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Standard alpha blending, so an overlay color with alpha below 1 mixes with the image
        // drawn under it.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
    }

    /**
     * Empties both vertex buffers to zero size, disables the texture attributes and unbinds the
     * program. Clearing buffersBound makes drawImageFrame bind everything again on its next call.
     */
    public final void releaseBuffers() {
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 0, null, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.textureCoordBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 0, null, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
        this.buffersBound = false;
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // The screen is cleared to transparent black on every frame; without the clear, overlays
        // from earlier frames would stay on screen.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Until updateFrame has delivered at least one frame, each draw does nothing but clear the
        // screen.
        if (renderState != null && renderState.frame != null) {
            if (renderState.updateViewport()) {
                GLES20.glViewport(renderState.viewportX, renderState.viewportY, renderState.viewportWidth, renderState.viewportHeight);
                updateHistogramBinWidth();
            }
            // The stored pixel array is uploaded on every draw, even when no new frame has
            // arrived; ByteBuffer.wrap shares the array without copying it.
            if (renderState.pixelBuffer != null && renderState.imageWidth >= 0 && renderState.imageHeight >= 0) {
                byte[] pixelBuffer = renderState.pixelBuffer;
                ByteBuffer data = ByteBuffer.wrap(pixelBuffer);
                // The returned id is stored, so the first upload creates the texture and later
                // uploads write into it.
                textureId[0] = GLUtils.uploadTexture(data, renderState.imageWidth, renderState.imageHeight, textureId[0]);
            }
            render();
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // renderState is non-null here because super.onSurfaceChanged has just created it, so the
        // viewport and bin width are set before the first draw.
        if (renderState.updateViewport()) {
            GLES20.glViewport(renderState.viewportX, renderState.viewportY, renderState.viewportWidth, renderState.viewportHeight);
            updateHistogramBinWidth();
        }
    }

    @Override
    public final void drawImageFrame() {
        // Attribute state is set once and reused until a line drawing method or releaseBuffers
        // unbinds the program and clears buffersBound.
        if (!this.buffersBound) {
            GLES20.glUseProgram(this.textureProgram);
            GLES20.glEnableVertexAttribArray(this.positionLocation);
            GLES20.glEnableVertexAttribArray(this.texCoordLocation);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer[0]);
            // Stride 8 is two floats of 4 bytes each, read from offset 0 of the bound buffer.
            GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.textureCoordBuffer[0]);
            GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, 0);
            // Unbound again, so the line drawing methods' client-side arrays are not read as
            // offsets into this buffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            this.buffersBound = true;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);
        // The four strip vertices form two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }


    @Override
    public final void drawLineFromRegionToHist() {
        GLES20.glLineWidth(4);
        GLES20.glUseProgram(lineProgram);
        GLES20.glEnableVertexAttribArray(linePositionLocation);
        GLES20.glUniform4f(colorLocation, red, green, blue, alpha);
        if (renderState.lineVertices != null) {
            if (this.pointBuffer == null) {
                // The first frame allocates the buffer; later frames pass the previous buffer back
                // in.
                this.pointBuffer = BufferUtils.getNativeOrderBuffer(renderState.lineVertices, null);
            } else {
                this.pointBuffer = BufferUtils.getNativeOrderBuffer(renderState.lineVertices, this.pointBuffer);
            }

            // This is a client-side array pointer, which works because no GL_ARRAY_BUFFER is bound
            // at this point.
            GLES20.glVertexAttribPointer(linePositionLocation, 2, GLES20.GL_FLOAT, false, 0, this.pointBuffer);
            // Two floats per vertex, and GL_LINES joins vertices in pairs, so 8 floats give 4
            // vertices and 2 segments.
            final int points = renderState.lineVertices.length / 2;
            short[] drawOrder = new short[points];

            // Indices 0 to n-1 draw the vertices in the order they are stored.
            for (int i = 0; i < points; i++) {
                drawOrder[i] = (short) i;
            }

            final ShortBuffer drawListBuffer = BufferUtils.getNativeOrderBuffer(drawOrder);
            GLES20.glDrawElements(GLES20.GL_LINES, points, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

            int regionIndex = 0;
            for (float[] pointList : Collections.unmodifiableList(renderState.regionOutlines)) {
                final FloatBuffer buffer;
                if (centerBuffers.size() <= regionIndex) {
                    buffer = BufferUtils.getNativeOrderBuffer(pointList, null);
                    centerBuffers.add(buffer);

                    AnuLogUtil.d(TAG, "Allocate center buffer " + regionIndex);
                } else {
                    buffer = BufferUtils.getNativeOrderBuffer(pointList, (FloatBuffer) centerBuffers.get(regionIndex));
                }
                ++regionIndex;
                GLES20.glVertexAttribPointer(linePositionLocation, 2, GLES20.GL_FLOAT, false, 0, buffer);
                // Each outline is drawn as a filled fan of exactly 30 vertices, so every
                // regionOutlines array must hold at least 60 floats.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 30);
            }
        }
        GLES20.glDisableVertexAttribArray(linePositionLocation);
        GLES20.glUseProgram(0);
        this.buffersBound = false;
    }

    @Override
    public final void drawFeatureRegions() {
        GLES20.glLineWidth(5);
        GLES20.glUseProgram(lineProgram);
        GLES20.glEnableVertexAttribArray(linePositionLocation);
        // Outlines are drawn in opaque white at width 5, whatever histogram color has been set.
        GLES20.glUniform4f(colorLocation, 1, 1, 1, 1);
        int regionIndex = 0;

        for (float[] pointList : Collections.unmodifiableList(renderState.regionPoints)) {
            final FloatBuffer buffer;
            if (regionBuffers.size() <= regionIndex) {
                buffer = BufferUtils.getNativeOrderBuffer(pointList, null);
                regionBuffers.add(buffer);

                AnuLogUtil.d(TAG, "Allocate region buffer " + regionIndex);
            } else {
                buffer = BufferUtils.getNativeOrderBuffer(pointList, (FloatBuffer) regionBuffers.get(regionIndex));
            }
            ++regionIndex;
            // Three components per vertex, matching the x, y, 0 triples that updateRegions builds.
            GLES20.glVertexAttribPointer(linePositionLocation, 3, GLES20.GL_FLOAT, false, 0, buffer);
            final int points = pointList.length / 3;
            short[] drawOrder = new short[points];

            for (int i = 0; i < points; i++) {
                drawOrder[i] = (short) i;
            }

            final ShortBuffer drawListBuffer = BufferUtils.getNativeOrderBuffer(drawOrder);
            // GL_LINE_LOOP joins the last point back to the first, which closes each outline.
            GLES20.glDrawElements(GLES20.GL_LINE_LOOP, points, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        }
        GLES20.glDisableVertexAttribArray(linePositionLocation);
        GLES20.glUseProgram(0);
        this.buffersBound = false;
    }

    @Override
    public final void setHistogramsColor(int alpha, int red, int green, int blue) {
        // Converts 0-255 channel values to GL's 0-1 range, so 128 becomes about 0.502. Note that
        // the argument order puts alpha first.
        this.red = (float) red / 255.0F;
        this.green = (float) green / 255.0F;
        this.blue = (float) blue / 255.0F;
        this.alpha = (float) alpha / 255.0F;
    }

    public final void updateHistogramBinWidth() {
        if (renderState == null) {
            return;
        }

        int[] lineWidthRange = new int[2];
        // Reads the driver's aliased line-width range into the two slots, smallest then largest.
        GLES20.glGetIntegerv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, lineWidthRange, 0);
        AnuLogUtil.d(TAG, "LINE_WIDTH_RANGE " + lineWidthRange[0] + "-" + lineWidthRange[1]);

        // Taking min and max accepts the two range values in either order.
        int minWidth = Math.min(lineWidthRange[0], lineWidthRange[1]);
        int maxWidth = Math.max(lineWidthRange[0], lineWidthRange[1]);

        // Derive the bin width from the viewport and clamp it to the supported line widths
        this.lineWidth = (int) (renderState.viewportWidth / 8.0f / 32.0f);
        if (this.lineWidth < minWidth) {
            this.lineWidth = minWidth;
        }

        if (this.lineWidth > maxWidth) {
            this.lineWidth = maxWidth;
        }

        int binWidth = this.lineWidth;
        AnuLogUtil.d(HistogramOverlay.TAG, "setHistogramBinWidth histogramBinWidth=" + binWidth);
        renderState.spacing = binWidth;
        // One histogram spans 32 bins, each one line width wide; with a width of 4 it spans 128.
        renderState.histogramSize = binWidth * 32;
        // The histogram anchor point and the region size come from the circle that
        // ImageUtils.getCircle returns for the display size and 0.45.
        ImageUtils.Circle circle = ImageUtils.getCircle(renderState.displayWidth, renderState.displayHeight, 0.45F);
        AnuLogUtil.d(HistogramOverlay.TAG, circle.toString());
        renderState.histogramX = circle.centerX;
        renderState.histogramY = circle.centerY;
        renderState.regionSize = circle.radius;
    }

    @Override
    public final void drawFacePoints() {
        GLES20.glLineWidth(4);
        GLES20.glUseProgram(lineProgram);
        GLES20.glEnableVertexAttribArray(linePositionLocation);
        GLES20.glUniform4f(colorLocation, 1.0F, 0.0F, 0.0F, this.alpha);
        GLES20.glDisableVertexAttribArray(linePositionLocation);
        GLES20.glUseProgram(0);
        this.buffersBound = false;
    }

    @Override
    public final void drawHistograms() {
        GLES20.glLineWidth(4);
        GLES20.glUseProgram(lineProgram);
        GLES20.glEnableVertexAttribArray(linePositionLocation);
        GLES20.glUniform4f(colorLocation, red, green, blue, alpha);
        // This replaces the width of 4 set above, so each GL_LINES segment is as wide as one
        // histogram bin.
        GLES20.glLineWidth(this.lineWidth);
        int regionIndex = 0;

        for (float[] vertices : Collections.unmodifiableList(renderState.histogramVertices)) {
            final FloatBuffer buffer;
            if (histogramBuffers.size() <= regionIndex) {
                buffer = BufferUtils.getNativeOrderBuffer(vertices, null);
                histogramBuffers.add(buffer);

                AnuLogUtil.d(TAG, "Allocate histogram buffer " + regionIndex);
            } else {
                buffer = BufferUtils.getNativeOrderBuffer(vertices, (FloatBuffer) histogramBuffers.get(regionIndex));
            }

            ++regionIndex;
            GLES20.glVertexAttribPointer(linePositionLocation, 2, GLES20.GL_FLOAT, false, 0, buffer);
            // Two floats per vertex and two vertices per bar segment, so 128 floats draw 32 bars.
            final int points = vertices.length / 2;
            short[] drawOrder = new short[points];

            for (int i = 0; i < points; i++) {
                drawOrder[i] = (short) i;
            }

            final ShortBuffer drawListBuffer = BufferUtils.getNativeOrderBuffer(drawOrder);
            GLES20.glDrawElements(GLES20.GL_LINES, points, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        }
        GLES20.glDisableVertexAttribArray(linePositionLocation);
        GLES20.glUseProgram(0);
        this.buffersBound = false;
    }

    /**
     * Close OpenGL Renderer and releases its buffers
     */
    @Override
    public final void close() {
        // super.close clears the listener and closes the overlay before the GL state is released.
        super.close();
        this.releaseBuffers();
        // Emptying the region and histogram caches makes the draw methods allocate new buffers if
        // drawing starts again.
        regionBuffers.clear();
        histogramBuffers.clear();
        this.pointBuffer = null;
    }
}
