/*
 * Fills texture coordinates for the cube mesh from a 4×6 lattice: u steps by thirds per column
 * pair and v by halves per row pair. Each vertex is then inset toward its cell, with a different
 * inset on each axis.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

@SuppressWarnings("unused")
public class Cm32GeometryBuilder extends CubeMesh {
    public Cm32GeometryBuilder() {
        style = GeometryPresets.cm32Style;
        geometryType = GeometryID.CM32;
    }

    @Override
    public void buildTexCoords() {
        // Each vertex index 0..23 appears exactly once, so every lattice point gets a vertex.
        int[][] idxGrid = new int[][]{ {10, 22, 20,  7, 19, 23},
                                       {4,  17, 13,  2,  8, 11},
                                       {1,   5,  6,  9, 21, 18},
                                       {14, 16,  0,  3, 15, 12} };
        texCoords = new float[vertexCount * 2];

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
                float inv32x = (col % 2 == 0) ? 0.004854361f : -0.004854361f;
                float inv32y = (row % 2 == 0) ? 0.007281542f : -0.007281542f;
                float u = inv32x + GeometryPresets.unitVec2[0] * (float) Math.ceil(col / 2.0f) / 3.f;
                // Example: row 1, col 3 is vertex 2, so u = -0.004854361 + 2/3 ≈ 0.66181 and v =
                // -0.007281542 + 1/2 ≈ 0.49272.
                float v = inv32y + GeometryPresets.unitVec2[1] * (float) Math.ceil(row / 2.0f) / 2.f;

                texCoords[idxGrid[row][col] * 2 + 0] = u;
                texCoords[idxGrid[row][col] * 2 + 1] = v;
            }
        }
    }

}
