/*
 * Base for meshes whose subclasses fill CPU arrays of positions, texture coordinates, indices,
 * colors and layers. uploadBuffers copies those arrays into GL buffer objects, setupVertexArray
 * records them in a vertex array object against shader attribute locations, and draw issues one
 * indexed triangle call. The order is: build the arrays and set vertexCount and indexCount, then
 * call uploadBuffers, setupVertexArray and draw, and finally deleteBuffers. GL handles live in
 * one-element arrays because the GLES30 gen and delete calls write into an int[] at an offset.
 */
package com.privaza.sdksupport.geometry;

import android.opengl.GLES30;

import com.privaza.sdksupport.camera.control.GLUtils2;
import com.privaza.ybvrlib.GeometryID;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@SuppressWarnings({ "WeakerAccess", "unused" })
public abstract class BaseGeometry {
    // Drawn as GL_UNSIGNED_SHORT, so every vertex index must fit in 16 bits.
    protected short[] indices;
    protected float[] vertexPositions;
    protected float[] vertexColors;
    protected float[] texCoords;
    protected float[] vertexLayers;
    protected GeometryColorUniform style;
    protected GeometryID geometryType = GeometryID.Unknown;
    // The upload byte sizes come from these counts and not from the array lengths, so they must
    // match the built arrays.
    protected int vertexCount = 0;
    protected int indexCount = 0;

    // -1 means never generated and 0 means deleted; draw and deleteBuffers treat both as having no
    // buffer.
    private int[] positionBuffer = {-1};
    private int[] texCoordBuffer = {-1};
    private int[] indexBuffer = {-1};
    private int[] colorBuffer = {-1};
    private int[] layerBuffer = {-1};
    private int[] vertexArray = {-1};

    protected BaseGeometry() {
    }

    public void draw() {
        // A check of <= 0 covers both a buffer that was never uploaded and one already passed to
        // deleteBuffers.
        if (positionBuffer[0] <= 0 || indexBuffer[0] <= 0) {
            // Not yet uploaded.
            return;
        }
        GLES30.glBindVertexArray(vertexArray[0]);

        // Offset 0 points into the element buffer that the vertex array object recorded in
        // setupVertexArray.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0);

        GLES30.glBindVertexArray(0);
        GLUtils2.checkGlError();
    }

    // Handles reset to 0 after deletion, so a later draw returns early and a second call deletes
    // nothing.
    public void deleteBuffers() {
        if (positionBuffer[0] > 0) {
            GLES30.glDeleteBuffers(positionBuffer.length, positionBuffer, 0);
            positionBuffer[0] = 0;
        }
        if (texCoordBuffer[0] > 0) {
            GLES30.glDeleteBuffers(texCoordBuffer.length, texCoordBuffer, 0);
            texCoordBuffer[0] = 0;
        }
        if (indexBuffer[0] > 0) {
            GLES30.glDeleteBuffers(positionBuffer.length, indexBuffer, 0);
            indexBuffer[0] = 0;
        }
        if (colorBuffer[0] > 0) {
            GLES30.glDeleteBuffers(colorBuffer.length, colorBuffer, 0);
            colorBuffer[0] = 0;
        }
        if (layerBuffer[0] > 0) {
            GLES30.glDeleteBuffers(layerBuffer.length, layerBuffer, 0);
            layerBuffer[0] = 0;
        }
        if (vertexArray[0] > 0) {
            GLES30.glDeleteVertexArrays(vertexArray.length, vertexArray, 0);
            vertexArray[0] = 0;
        }
    }

    /**
     * Initializes one layer value per vertex, all set to 0.0.
     * Derived geometry classes override this when they need other layer values.
     */
    protected float[] initVertexLayers() {
        vertexLayers = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            vertexLayers[i] = 0.0f;
        }
        return vertexLayers;
    }


    /**
     * Uploads the position, texture coordinate, index, color and layer data to GL buffers.
     * All arrays are converted to packed native-order buffers first.
     * Must be called after the build methods to transfer the geometry data to the GPU.
     */
    public void uploadBuffers() {
        FloatBuffer positionBuff = GLUtils2.createFloatBuffer(vertexPositions);
        FloatBuffer texCoordBuff = GLUtils2.createFloatBuffer(texCoords);
        // The index data goes into a direct native-order buffer; its position is rewound to 0 so
        // GL reads from the first index.
        ByteBuffer indexBuff = ByteBuffer.allocateDirect(indices.length * Short.BYTES);
        indexBuff.order(ByteOrder.nativeOrder());
        ShortBuffer indexArray = indexBuff.asShortBuffer();
        indexArray.put(indices);
        indexArray.position(0);
        FloatBuffer colorBuff = GLUtils2.createFloatBuffer(vertexColors);
        FloatBuffer layerBuff = GLUtils2.createFloatBuffer(vertexLayers);

        // All five handles are generated before any upload; uploadBuffer skips a handle that
        // stayed <= 0.
        GLES30.glGenBuffers(1, positionBuffer, 0);
        GLES30.glGenBuffers(1, texCoordBuffer, 0);
        GLES30.glGenBuffers(1, indexBuffer, 0);
        GLES30.glGenBuffers(1, colorBuffer, 0);
        GLES30.glGenBuffers(1, layerBuffer, 0);
        GLUtils2.checkGlError();

        // 3 floats per vertex for position
        int numBytes = vertexCount * 3 * Float.BYTES;
        uploadBuffer(GLES30.GL_ARRAY_BUFFER, positionBuffer[0], numBytes, positionBuff, GLES30.GL_STATIC_DRAW);

        // 2 floats per vertex for texture coords
        numBytes = vertexCount * 2 * Float.BYTES;
        // This is the only attribute uploaded with GL_DYNAMIC_DRAW; the rest use GL_STATIC_DRAW.
        uploadBuffer(GLES30.GL_ARRAY_BUFFER, texCoordBuffer[0], numBytes, texCoordBuff, GLES30.GL_DYNAMIC_DRAW);

        // 1 short indices
        numBytes = indexCount * Short.BYTES;
        uploadBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0], numBytes, indexArray, GLES30.GL_STATIC_DRAW);

        // 4 floats per vertex for color
        numBytes = vertexCount * 4 * Float.BYTES;
        uploadBuffer(GLES30.GL_ARRAY_BUFFER, colorBuffer[0], numBytes, colorBuff, GLES30.GL_STATIC_DRAW);

        // 1 float per vertex for layer
        numBytes = vertexCount * 1 * Float.BYTES;
        uploadBuffer(GLES30.GL_ARRAY_BUFFER, layerBuffer[0], numBytes, layerBuff, GLES30.GL_STATIC_DRAW);
    }
    // Unbinding after each copy keeps the next call from inheriting this binding.
    private void uploadBuffer(int target, int bufferID, int numBytes, Buffer data, int usage) {
        if (bufferID > 0) {
            GLES30.glBindBuffer(target, bufferID);
            GLES30.glBufferData(target, numBytes, data, usage);
            GLUtils2.checkGlError();
            GLES30.glBindBuffer(target, 0);
        }
    }

    // A location of -1 is skipped, which is what GL reports for an attribute the shader lacks. The
    // stride equals one vertex's components because each attribute has its own tightly packed
    // buffer starting at offset 0.
    private void enableAttribute(int attr, int attrSize) {
        if (attr > -1) {
            GLES30.glEnableVertexAttribArray(attr);
            GLES30.glVertexAttribPointer(attr, attrSize, GLES30.GL_FLOAT, false, Float.BYTES * (attrSize), 0);
            GLUtils2.checkGlError();
        }
    }

    // Must run after uploadBuffers, because glVertexAttribPointer captures whichever
    // GL_ARRAY_BUFFER is bound at that moment; that is why each buffer is bound just before its
    // attribute is enabled.
    public void setupVertexArray(int positionAttributeHandle, int texCoordAttributeHandle, int colorAttributeHandle, int layerAttributeHandle) {
        GLES30.glGenVertexArrays(1, vertexArray, 0);
        GLES30.glBindVertexArray(vertexArray[0]);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, positionBuffer[0]);
        enableAttribute(positionAttributeHandle, 3);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, texCoordBuffer[0]);
        enableAttribute(texCoordAttributeHandle, 2);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, colorBuffer[0]);
        enableAttribute(colorAttributeHandle, 4);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, layerBuffer[0]);
        enableAttribute(layerAttributeHandle, 1);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);

        // The vertex array is unbound first; unbinding GL_ELEMENT_ARRAY_BUFFER while it was still
        // bound would drop the index buffer from its state.
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    protected abstract void buildPositions();
    protected abstract void buildTexCoords();
    protected abstract void buildIndices();

}
