/*
 * Builds a cube of side 10, centred on the origin shifted by GeometryPresets.zeroVec3. The
 * constructor sets 24 vertices and 36 indices. buildPositions stores each of the 8 corners three
 * times, and buildIndices supplies 12 triangles over those 24 vertices.
 */
package com.privaza.sdksupport.geometry;

public abstract class CubeMesh extends BaseGeometry {

    public CubeMesh() {
        this.vertexCount = 24;
        this.indexCount = 36;
    }

    @Override
    public void buildPositions() {

        final float scale = 10;

        // The array is sized from the vertexCount set in the constructor, so 24 vertices need 72
        // floats.
        this.vertexPositions = new float[this.vertexCount * 3];

        for (int t = 0; t < 8; ++t) {
            float[] offset = GeometryPresets.zeroVec3;
            // Bit 0 of t picks x, bit 1 picks y and bit 2 picks z. For example, t=5 (binary 101)
            // gives (5, -5, 5) before the offset.
            float[] position = {
                    ((float) (t & 1) - 0.5f + offset[0]) * scale,
                    ((float) ((t & (1 << 1)) >> 1) - 0.5f + offset[1]) * scale,
                    ((float) ((t & (1 << 2)) >> 2) - 0.5f + offset[2]) * scale
            };

            // Each cube corner is shared by three faces, so it is stored three times.
            for (int i = 0; i < 3; ++i) {
                // The copies land at vertices 3t to 3t+2, so corner t=7 fills floats 63 to 71.
                this.vertexPositions[i * 3 + (t * 3 * 3) + 0] = position[0];
                this.vertexPositions[i * 3 + (t * 3 * 3) + 1] = position[1];
                this.vertexPositions[i * 3 + (t * 3 * 3) + 2] = position[2];
            }
        }
    }

    @Override
    public void buildIndices() {
        this.indices = new short[]{
                4, 17, 10, 10, 17, 22, 13, 2, 20, 20, 2, 7,
                8, 11, 19, 19, 11, 23, 14, 16, 1, 1, 16, 5,
                0, 3, 6, 6, 3, 9, 15, 12, 21, 21, 12, 18
        };
    }
}
