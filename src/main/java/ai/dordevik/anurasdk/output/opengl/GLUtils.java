/*
 * Wraps the GLES20 calls that compile and link a shader program and that create or refresh an RGBA
 * texture. loadProgram compiles the vertex shader, then the fragment shader, and stops at the
 * first failure. On failure it logs an error and returns 0 rather than throwing. uploadTexture
 * takes the id returned by its previous call and returns the id to store for the next call. Both
 * methods need a current GL context on the calling thread.
 */
package ai.dordevik.anurasdk.output.opengl;

import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * This class is used to manage texture shader and load texture
 */
public abstract class GLUtils {
    /**
     * Texture coordinates for the four corners in triangle-strip order, matched index by index
     * with VERTEX_COORDS, so (0,0) pairs with (-1,-1) and (1,1) pairs with (1,1).
     */
    public static final float[] TEXTURE_COORDS = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Clip-space corners of a quad that fills the viewport, two floats each, in the order
     * bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] VERTEX_COORDS = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};

    public static int loadProgram(String vertShaderSrc, String fragShaderSrc) {
        int[] linkStatus = new int[1];
        int[] vertexCompileStatus = new int[1];
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        int fragmentShader = 0;
        // glCreateShader returns 0 on failure; compilation is then skipped and the code falls
        // through to the vertex-shader failure branch below.
        if (vertexShader != 0) {
            GLES20.glShaderSource(vertexShader, vertShaderSrc);
            GLES20.glCompileShader(vertexShader);
            GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, vertexCompileStatus, 0);
            if (vertexCompileStatus[0] == 0) {
                AnuLogUtil.e("b", "Load shader failed on compilation" + GLES20.glGetShaderInfoLog(vertexShader));
                GLES20.glDeleteShader(vertexShader);
                // Zeroing the handle after deleting it stops the cleanup at the end of the method
                // from deleting the same shader a second time.
                vertexShader = 0;
            }
        }

        int program;
        if (vertexShader == 0) {
            AnuLogUtil.e("b", "Load program failed on loading vertex shader");
            program = 0;
        } else {
            int[] fragmentCompileStatus = new int[1];
            fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            // Same pattern as the vertex shader. It runs only when the vertex shader compiled, so
            // a bad vertex source never creates a fragment shader.
            if (fragmentShader != 0) {
                GLES20.glShaderSource(fragmentShader, fragShaderSrc);
                GLES20.glCompileShader(fragmentShader);
                GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, fragmentCompileStatus, 0);
                if (fragmentCompileStatus[0] == 0) {
                    AnuLogUtil.e("b", "Load shader failed on compilation" + GLES20.glGetShaderInfoLog(fragmentShader));
                    GLES20.glDeleteShader(fragmentShader);
                    fragmentShader = 0;
                }
            }

            if (fragmentShader == 0) {
                AnuLogUtil.e("b", "Load program failed on loading fragment Shader");
                program = 0;
            } else {
                program = GLES20.glCreateProgram();
                if (program == 0) {
                    AnuLogUtil.e("b", "Load program failed on creating program");
                } else {
                    GLES20.glAttachShader(program, vertexShader);
                    GLES20.glAttachShader(program, fragmentShader);
                    GLES20.glLinkProgram(program);
                    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                    // A program that fails to link is deleted and 0 is returned for it.
                    if (linkStatus[0] <= 0) {
                        AnuLogUtil.e("b", "Load program failed on linking");
                        GLES20.glDeleteProgram(program);
                        program = 0;
                    }
                }
            }
        }

        // Both shaders are released on every path. A shader that is still attached stays alive
        // until its program is deleted, so a linked program that is returned keeps working.
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
        }

        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
        }

        return program;
    }

    /**
     * A textureId of -1 creates and configures a new texture with glTexImage2D. Any other value
     * writes the pixels with glTexSubImage2D into whatever texture is bound to GL_TEXTURE_2D on
     * the active unit, so width and height must fit inside the size first uploaded.
     */
    public static int uploadTexture(ByteBuffer buffer, int width, int height, int textureId) {
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Linear filtering without mipmaps plus edge clamping; in GLES 2.0 these settings also
            // allow textures whose sides are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            textureId = textures[0];
            // buffer must hold width * height * 4 bytes (one RGBA byte each); for example, a
            // 640x480 frame needs 1,228,800 bytes.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        }

        return textureId;
    }
}
