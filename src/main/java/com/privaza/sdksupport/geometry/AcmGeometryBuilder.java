/*
 * Fills texture coordinates for the cube mesh by laying out its vertices on a 6×6 lattice, where
 * each pair of lattice columns or rows shares one third of the texture. Each vertex is placed at
 * ceil(col/2)/3, ceil(row/2)/3 and then pulled a small inset toward the inside of its cell.
 * vertexCount comes from the superclass and must cover every index in the grid.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

@SuppressWarnings("unused")
public class AcmGeometryBuilder extends CubeMesh {

    public AcmGeometryBuilder() {
        geometryType = GeometryID.ACM;
        style = GeometryPresets.acmStyle;
    }

    @Override
    public void buildTexCoords() {
        // Lattice position to vertex index; each index 0..23 appears exactly once, and -1 marks
        // lattice points that no vertex uses.
        int[][] idxGrid = new int[][]{{10, 22, 20,  7, 19, 23},
                                      {4,  17, 13,  2,  8, 11},
                                      {6,  -1, -1,  9, 21, 18},
                                      {-1, -1, -1, -1, 15, 12},
                                      {-1, -1, -1, -1,  1,  5},
                                      {0,  -1, -1,  3, 14, 16}};

        // Only the value 4 matters here: it doubles the inset for vertices 6, 9, 0 and 3, and
        // every other tier value gets the single inset.
        int[][] tierGrid = new int[][] {{0, 0, 1, 1, 2, 2},
                                        {0, 0, 1, 1, 2, 2},
                                        {4, -1, -1, 4, 5, 5},
                                        {-1, -1, -1, -1, 5, 5},
                                        {-1, -1, -1, -1, 3, 3},
                                        {4, -1, -1, 4, 3, 3}};

        texCoords = new float[vertexCount * 2];
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                if (idxGrid[row][col] < 0) {
                    continue;
                }

                float inv32x = 0;
                if (tierGrid[row][col] == 4) {
                    inv32x = 0.009708722f;
                } else {
                    inv32x = 0.004854361f;
                }
                // Even rows and columns sit at a cell's start and take +inset, odd ones sit at a
                // cell's end and take -inset, so corners move inward.
                float inv32y = inv32x * ((row % 2 == 0) ? 1 : -1);
                inv32x *= ((col % 2 == 0) ? 1 : -1);

                // Example: row 0, col 1 is vertex 22, so u = -0.004854361 + 1/3 ≈ 0.32848 and v =
                // +0.004854361.
                texCoords[idxGrid[row][col] * 2 + 0] = inv32x + GeometryPresets.unitVec2[0] * (float) Math.ceil(col / 2.0f) / 3.0f;
                texCoords[idxGrid[row][col] * 2 + 1] = inv32y + GeometryPresets.unitVec2[1] * (float) Math.ceil(row / 2.0f) / 3.0f;
            }
        }
    }
}
