/*
 * Holds a stride, a block size, a scale and vertex and index counts for several meshes. It also
 * declares build hooks that subclasses override; calling the base buildTexCoords, buildPositions
 * or buildIndices throws AbstractMethodError.
 */
package com.privaza.sdksupport.geometry;

public class MeshConfig extends BaseGeometry {

    /**
     * Each vertex takes six 4-byte values, which is 24 bytes.
     */
    protected int vertexStride = 6 * 4;
    protected int blockSize = 32;
    protected int sphereVertexCount = 4753;
    protected int tileVertexCount = 825;
    protected int capVertexCount = 1261;
    protected int bandVertexCount = 1625;
    protected int sphereIndexCount = 27648;
    protected int tileIndexCount = 4608;
    protected int capIndexCount = 6912;
    protected int bandIndexCount = 9216;
    protected float scale = 5;

    /**
     * Mirrors the point across x by negating that value, so (1, 2, 3) becomes (-1, 2, 3).
     */
    protected float[] toPosition(float x, float y, float z) {
        return new float[]{-x, y, z};
    }

    //Virtual functions

    protected void buildTexCoords() {
        throw new AbstractMethodError();
    }

    protected void buildPositions() {
        throw new AbstractMethodError();
    }

    protected void buildIndices() {
        throw new AbstractMethodError();
    }

}
