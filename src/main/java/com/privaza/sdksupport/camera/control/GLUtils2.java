package com.privaza.sdksupport.camera.control;

import android.opengl.GLES30;
import android.text.TextUtils;

import com.privaza.ybvrlib.YBVRLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 3 helpers for the geometry manager. Every call needs a GL context current on the calling thread.
 */
public final class GLUtils2 {

    private static final String TAG = "GLUtils2";

    private GLUtils2() {
    }

    /** Throws when the last GL calls left an error. */
    public static void checkGlError() {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            YBVRLog.logError(TAG, "glError " + error);
            throw new RuntimeException("glError 0x" + Integer.toHexString(error));
        }
    }

    /** A direct, native-order buffer holding data, positioned at 0, as GL reads it. */
    public static FloatBuffer createFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * Float.BYTES).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    /** Compiles the source lines, joined with line breaks, as a vertex or fragment shader; throws when it fails. */
    public static int compileShader(String[] lines, boolean isVertexShader) {
        int shader = GLES30.glCreateShader(isVertexShader ? GLES30.GL_VERTEX_SHADER : GLES30.GL_FRAGMENT_SHADER);
        GLES30.glShaderSource(shader, TextUtils.join("\n", lines));
        GLES30.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            YBVRLog.logError(TAG, "Could not compile shader: " + log);
            throw new RuntimeException("Unable to compile shader: \n" + log);
        }
        return shader;
    }

    /** The location of an attribute, -1 when the program does not use it. */
    public static int getAttribLocation(int program, String name) {
        int location = GLES30.glGetAttribLocation(program, name);
        checkGlError();
        return location;
    }

    /** The location of a uniform, -1 when the program does not use it. */
    public static int getUniformLocation(int program, String name) {
        int location = GLES30.glGetUniformLocation(program, name);
        checkGlError();
        return location;
    }

    /** Disables a vertex attribute array; a location of -1 (unused attribute) is skipped. */
    public static void disableVertexAttrib(int location) {
        if (location >= 0) {
            GLES30.glDisableVertexAttribArray(location);
        }
    }
}
