package com.google.gvr.exoplayersupport.sample;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;

import com.privaza.ybvrlib.YBVRLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class using OpenGL helper methods.
 */
public final class GLUtil {
  private static final String TAG = "GLUtil";
  /**
   * Size of a Java float in bytes.
   */
  public static final int FLOAT_SIZE_BYTES = 4;

  /**
   * Utility method for compiling a OpenGL shader.
   *
   * <p><b>Note:</b> When developing shaders, use the checkGlError method to debug shader coding
   * errors.
   *
   * @param type - Vertex or fragment shader type.
   * @param shaderCode - String containing the shader code.
   * @return - Returns an id for the shader.
   */
  private static int loadShader(int type, String shaderCode) {
    // Must run on a thread with a current GL context. Returns 0 if creation or compilation fails,
    // and a shader that fails to compile is deleted so its handle does not linger.
    int shader = GLES20.glCreateShader(type);
    if (shader != 0) {
      GLES20.glShaderSource(shader, shaderCode);
      GLES20.glCompileShader(shader);
      int[] compiled = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
      if (compiled[0] == 0) {
        YBVRLog.logError(TAG, "Could not compile shader " + type + ":");
        YBVRLog.logError(TAG, GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        shader = 0;
      }
    }
    return shader;
  }

  /**
   * Utility method for creating an OpenGL program from the given shaders.
   *
   * @param vertexSource - The GLShader vertex code.
   * @param fragmentSource - The GLShader fragment code.
   * @return - Returns an id for the program.
   */
  public static int createProgram(String[] vertexSource, String[] fragmentSource) {
    // Array elements are joined with newlines, so each element becomes one source line.
    int vertexShader = GLUtil.loadShader(GLES20.GL_VERTEX_SHADER, TextUtils.join("\n", vertexSource));
    if (vertexShader == 0) {
      return 0;
    }
    int pixelShader = GLUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, TextUtils.join("\n", fragmentSource));
    if (pixelShader == 0) {
      GLES20.glDeleteShader(vertexShader);
      return 0;
    }

    // Returns 0 when either shader fails or the link fails.
    int program = GLES20.glCreateProgram();
    if (program != 0) {
      GLES20.glAttachShader(program, vertexShader);
      GLUtil.checkGlError(TAG, "glAttachShader");
      GLES20.glAttachShader(program, pixelShader);
      GLUtil.checkGlError(TAG, "glAttachShader");
      GLES20.glLinkProgram(program);
      int[] linkStatus = new int[1];
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
      if (linkStatus[0] != GLES20.GL_TRUE) {
        YBVRLog.logError(TAG, "Could not link program: ");
        YBVRLog.logError(TAG, GLES20.glGetProgramInfoLog(program));
        GLES20.glDeleteProgram(program);
        program = 0;
      }
    }
    // Deleting attached shaders only marks them for deletion. GL frees them together with the
    // program, so the linked program keeps working.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(pixelShader);
    return program;
  }

  /**
   * Utility method for debugging OpenGL calls. Provide the name of the call just after making it:
   *
   * <pre>
   * mColorParam = GLES20.glGetUniformLocation(mProgram, "u_Color");
   * GLUtil.checkGlError(TAG, "glGetUniformLocation");
   * </pre>
   *
   * <p>If the operation is not successful, the check throws an error.
   *
   * @param tag - Tag to display in LogCat.
   * @param glOperation - Name of the OpenGL call to check.
   */
  public static void checkGlError(String tag, String glOperation) {
    int error;
    // The throw ends the loop at the first error, so any further error flags stay queued for the
    // next glGetError call. The log shows the code in decimal and the exception shows it in hex.
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
    	YBVRLog.logError(tag, glOperation + ": glError " + error);
      throw new RuntimeException(glOperation + ": glError 0x" + Integer.toHexString(error));
    }
  }

  /**
   * Utility method for creating an OpenGL texture from a resource.
   *
   * @param textureId - Set to the texture id created to represent the resource in OpenGL.
   * @param resourceId - The resource id of the texture to load.
   */
  public static void createResourceTexture(Context context, int textureId, int resourceId) {
    // Bind the texture handle to the 2D texture target.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

    // Configure min/mag filtering, i.e. what scaling method do we use if what we're rendering
    // is smaller or larger than the source image.
    GLES20.glTexParameterf(
        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    // The min filter set above uses no mipmaps, so loading only level 0 below is enough to make
    // the texture complete.
    GLES20.glTexParameterf(
        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

    // Set parameters on the texture to control behavior when clamped or tiled.
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
    // In OpenGL ES 2.0, GL_REPEAT requires power-of-two dimensions, so the resource image must
    // have them.
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

    // Load the texture from the resource.
    InputStream is = context.getResources().openRawResource(resourceId);
    Bitmap bitmap;
    try {
      // The resource must decode to an image. Otherwise decodeStream returns null and the upload
      // below fails.
      bitmap = BitmapFactory.decodeStream(is);
    } finally {
      // The stream is closed even if decoding throws, and a failing close is ignored.
      try {
        is.close();
      } catch (IOException e) {
        // Ignore.
      }
    }

    // Set the bitmap as the texture for the currently bound texture.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

    // Recycle the bitmap now that texture is loaded.
    bitmap.recycle();
  }
}
