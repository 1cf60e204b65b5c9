/*
 * Builds the vertex positions, texture coordinates and triangle indices of a sphere made of two
 * polar caps and a middle band, and stores them in the arrays that TiledSphereGeometry declares.
 * The band is split into two longitude segments. All three build methods walk the vertices in the
 * same block order, so a change to a block's size or position in one method must be made in the
 * other two as well. The constructor's vertexCount and indexCount size the arrays, so they must
 * cover everything the loops write. Positions come from toPosition applied to latitude and
 * longitude angles, and indices refer to vertices as shorts.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

/**
 * Four vertex blocks, in order: polar rows 0–12 of 48 (13 × 97 = 1261 vertices), polar rows 36–48
 * (another 1261), a middle segment of (capRows + 1) × (97 − blockSize), then (capRows + 1) ×
 * (blockSize + 1). buildIndices locates later blocks through capVertexCount and bandVertexCount,
 * so capVertexCount must equal 1261 and bandVertexCount must equal the first middle segment's
 * count.
 */
public class CappedSphere extends TiledSphereGeometry {

    /**
     * Each polar block is counted once and then the two middle segments are added. tileVertexCount
     * must be at least (capRows + 1) × (blockSize + 1), or the last block is written past the
     * arrays.
     */
    public CappedSphere() {
        geometryType = GeometryID.AP3;
        style = GeometryPresets.ap3Style;
        vertexCount = 2 * capVertexCount + bandVertexCount + tileVertexCount;
        indexCount = 2 * capIndexCount + bandIndexCount + tileIndexCount;
    }

    /**
     * Writes two floats per vertex in the shared block order. In the caps and the first middle
     * segment, the first float of each pair follows the row and the second follows the column. The
     * last segment swaps them: the first float follows the column and the second follows the row.
     */
    @Override
    public void buildTexCoords() {
        texCoords = new float[(vertexCount * 2)];
        int index = 0;

        // First polar band
        for (int lat = 0; lat <= 12; ++lat) {
            // Rows 0 to 12 map the first float from 0.6223428 to 0.6834011, because 12/48 ×
            // 0.24423338 = 0.0610583.
            float u = ((lat / 48f) * 0.24423338f) + 0.6223428f;
            for(int lon = 0; lon <= 96; ++lon)
            {
                texCoords[index * 2 + 0] = u;
                // Columns 0 to 96 map to 0.027972028 through 0.972027928. Column 96 therefore gets
                // its own texture coordinate even though its position repeats column 0.
                texCoords[index * 2 + 1] = (lon / 96f) * 0.9440559f + 0.027972028f;
                index++;
            }
        }

        // Second polar band
        for (int lat = 0; lat <= 12; ++lat) {
            // These rows pair with position rows 36 to 48 but reuse the 0–12 ramp, so the first
            // float runs from 0.9244686 to 0.9855269.
            float u = (lat / 48f) * 0.24423338f + 0.9244686f;
            for(int lon = 0; lon <= 96; ++lon)
            {
                texCoords[index * 2 + 0] = u;
                texCoords[index * 2 + 1] = (lon / 96f) * 0.9440559f + 0.027972028f;
                index++;
            }
        }

        // Middle band, first segment (96 - blockSize columns)
        for (int lat = 0; lat <= capRows; ++lat) {
            // Over the capRows + 1 rows the first float runs from 0.7123473 to 0.8955223. A
            // capRows of zero turns lat / 0f into NaN.
            float u = 0.18317503f * (lat / (float) capRows) + 0.7123473f;
            for (int lon = 0; lon <= (96 - blockSize); ++lon) {
                // The column ramp is reversed here: column 0 gets 0.972027928 and column 96 −
                // blockSize gets 0.027972028.
                float v = (1f - lon / (float) (96 - blockSize)) * 0.9440559f + 0.027972028f;
                texCoords[index * 2 + 0] = u;
                texCoords[index * 2 + 1] = v;
                index++;
            }
        }

        // Middle band, second segment (blockSize columns)
        for (int lat = 0; lat <= capRows; ++lat) {
            // In this segment the row drives the second float, from 0.027972028 at row 0 to
            // 0.972027928 at row capRows.
            float v = (lat / (float) capRows) * 0.9440559f + 0.027972028f;
            for (int lon = 0; lon <= blockSize; ++lon) {
                // The column drives the first float, from 0.014473089 at column 0 to 0.593396689
                // at column blockSize. blockSize must be nonzero.
                float u = (float) (0.014473089f + (double) (lon / (float) blockSize) * 0.5789236f);
                texCoords[index * 2 + 0] = u;
                texCoords[index * 2 + 1] = v;
                index++;
            }
        }
    }

    /**
     * Writes three floats per vertex in the same block order as buildTexCoords. Each point is
     * scale times a unit direction built from latitude and longitude, with y negated, and then
     * passed through toPosition. Cap rows sit π/48 apart, so cap rows 12 and 36 fall at −π/4 and
     * π/4, which are exactly the middle band's edges.
     */
    @Override
    public void buildPositions() {
        vertexPositions = new float[(vertexCount * 3)];
        float[] vertexPosition;
        int index = 0;
        // First polar band
        for (int lat = 0; lat <= 12; ++lat) {
            // Row 0 gives latitude −π/2 and row 12 gives −π/4, so this block is the cap below the
            // band.
            float ratio = lat / 48.f;
            double latitude = (ratio - .5f) * Math.PI;
            double sinLat = Math.sin(latitude);
            double cosLat = Math.cos(latitude);
            for (int lon = 0; lon <= 96; ++lon) {
                double longitude = lon / 96f * Math.PI * 2.0;
                // Column 96 is a full turn. It copies the row's column-0 vertex at lat × 97, so
                // the seam closes exactly rather than depending on sin and cos of 2π.
                if(lon == 96) {
                    vertexPositions[index * 3 + 0] =
                        vertexPositions[(lat * 97 + lon - 96) * 3 + 0];
                     vertexPositions[index * 3 + 1] =
                        vertexPositions[(lat * 97 + lon - 96) * 3 + 1];
                     vertexPositions[index * 3 + 2] =
                        vertexPositions[(lat * 97 + lon - 96) * 3 + 2];
                }
                else {
                    vertexPosition = toPosition(
                        (float) (scale * Math.sin(longitude) * cosLat) + GeometryPresets.zeroVec3[0],
                        -(float) (scale * sinLat) + GeometryPresets.zeroVec3[1],
                        (float) (scale * Math.cos(longitude) * cosLat) + GeometryPresets.zeroVec3[2]);

                    vertexPositions[index * 3 + 0] = vertexPosition[0];
                    vertexPositions[index * 3 + 1] = vertexPosition[1];
                    vertexPositions[index * 3 + 2] = vertexPosition[2];
                }
                index++;
            }
        }

        // Second polar band
        for (int lat = 36; lat <= 48; ++lat) {
            // Rows 36 to 48 give latitudes π/4 to π/2, which is the opposite cap. index carries on
            // from 1261, so this block follows the first one.
            double latitude = ((lat / 48f) - .5f) * Math.PI;
            double sinLat = Math.sin(latitude);
            double cosLat = Math.cos(latitude);
            for (int lon = 0; lon <= 96; ++lon) {
                double longitude = lon / 96f * Math.PI * 2.0;
                // Here index already includes the first block's 1261 vertices, so index − 96 is
                // column 0 of the same row. The first block's lat × 97 form would point back into
                // the first cap.
                if(lon == 96) {
                    vertexPositions[index * 3 + 0] =
                        vertexPositions[(index - 96) * 3 + 0];
                     vertexPositions[index * 3 + 1] =
                        vertexPositions[(index - 96) * 3 + 1];
                     vertexPositions[index * 3 + 2] =
                        vertexPositions[(index - 96) * 3 + 2];
                }
                else {
                    vertexPosition = toPosition(
                        (float) (scale * Math.sin(longitude) * cosLat) + GeometryPresets.zeroVec3[0],
                        -(float) (scale * sinLat) + GeometryPresets.zeroVec3[1],
                        (float) (scale * Math.cos(longitude) * cosLat) + GeometryPresets.zeroVec3[2]);
                    vertexPositions[index * 3 + 0] = vertexPosition[0];
                    vertexPositions[index * 3 + 1] = vertexPosition[1];
                    vertexPositions[index * 3 + 2] = vertexPosition[2];
                }
                index++;
            }
        }

        // Middle band, first segment (shifted by a third of a turn)
        for (int lat = 0; lat <= capRows; ++lat) {
            // ratio runs from 0.25 to 0.75, so latitude spans −π/4 to π/4 and the band's edge rows
            // meet the caps' inner rows.
            float ratio = (lat / (float) (capRows * 2)) + .25f;
            double latitude = (ratio - .5f) * Math.PI;
            double sinLat = Math.sin(latitude);
            double cosLat = Math.cos(latitude);

            for (int lon = 0; lon <= (96 - blockSize); ++lon) {
                // Each column step is 1/(3 × blockSize) of a turn, starting at two thirds of a
                // turn. With blockSize 32, the 64 columns end at 1/3 turn (mod one turn), which is
                // where the second segment begins. The two segments close a full turn only when
                // blockSize is 32.
                double longitude = ((lon / (blockSize * 3f)) + (1f / 3f)) * Math.PI * 2 + 2.0943951023931953;

                vertexPosition = toPosition(
                        (float) (scale * Math.sin(longitude) * cosLat) + GeometryPresets.zeroVec3[0],
                        -(float) (scale * sinLat) + GeometryPresets.zeroVec3[1],
                        (float) (scale * Math.cos(longitude) * cosLat) + GeometryPresets.zeroVec3[2]);

                vertexPositions[index * 3 + 0] = vertexPosition[0];
                vertexPositions[index * 3 + 1] = vertexPosition[1];
                vertexPositions[index * 3 + 2] = vertexPosition[2];
                index++;
            }
        }

        // Middle band, second segment
        for (int lat = 0; lat <= capRows; ++lat) {
            float ratio = (lat / (float) (capRows * 2)) + .25f;
            double latitude = (ratio - .5f) * Math.PI;
            double cosLat = Math.cos(latitude);
            double sinLat = Math.sin(latitude);

            for (int lon = 0; lon <= blockSize; ++lon) {
                // This segment spans one third to two thirds of a turn for any blockSize, because
                // lon / (3 × blockSize) reaches at most 1/3.
                double longitude = ((lon / (blockSize * 3f)) + (1f / 3f)) * Math.PI * 2;

                vertexPosition = toPosition(
                        (float) (scale * Math.sin(longitude) * cosLat) + GeometryPresets.zeroVec3[0],
                        -(float) (scale * sinLat) + GeometryPresets.zeroVec3[1],
                        (float) (scale * Math.cos(longitude) * cosLat) + GeometryPresets.zeroVec3[2]);
                vertexPositions[index * 3 + 0] = vertexPosition[0];
                vertexPositions[index * 3 + 1] = vertexPosition[1];
                vertexPositions[index * 3 + 2] = vertexPosition[2];
                index++;
            }
        }
    }

    /**
     * Emits six indices per grid cell, row by row within each column, visiting the blocks in
     * vertex order. Corners are written from the end of the slot backwards, giving triangles (tl,
     * br, tr) and (tr, br, bl). Reordering them flips the winding. In total 2 × 6912 + 576 ×
     * capRows indices are written, so indexCount must be at least that.
     */
    @Override
    public void buildIndices() {
        indices = new short[indexCount];
        short blCorner, brCorner, trCorner, tlCorner;

        // Polar bands
        int offset = 0;
        for (int col = 0; col < 96; col++) {
            for (int row = 0; row < 12; row++) {
                // The row stride is 97 because every row holds columns 0 to 96, the last being the
                // seam copy. tr is the same column one row up.
                blCorner = (short) (col + (row * 97));
                brCorner = (short) (blCorner + 1);
                trCorner = (short) (blCorner + 97);
                tlCorner = (short) (trCorner + 1);

                indices[offset + 5] = blCorner;
                indices[offset + 4] = brCorner;
                indices[offset + 3] = trCorner;
                indices[offset + 2] = trCorner;
                indices[offset + 1] = brCorner;
                indices[offset + 0] = tlCorner;
                offset += 6;
            }
        }

        // offset is 6912 at this point: 96 × 12 cells of the first cap, six indices each.
        for (int col = 0; col < 96; col++) {
            for (int row = 0; row < 12; row++) {
                // The second polar band starts at vertex capVertexCount with the same 97-vertex row
                // stride.
                blCorner = (short) (col + (row * 97) + capVertexCount);
                brCorner = (short) (blCorner + 1);
                trCorner = (short) (blCorner + 97);
                tlCorner = (short) (trCorner + 1);

                indices[offset + 5] = blCorner;
                indices[offset + 4] = brCorner;
                indices[offset + 3] = trCorner;
                indices[offset + 2] = trCorner;
                indices[offset + 1] = brCorner;
                indices[offset + 0] = tlCorner;
                offset += 6;
            }
        }

        // Middle band, first segment
        for (int col = 0; col < (96 - blockSize); ++col) {
            for (int row = 0; row < capRows; ++row) {
                // The row stride is (96 − blockSize) + 1 vertices, and the block starts after both
                // polar bands at 2 × capVertexCount.
                blCorner = (short) (col + (row * (97 - blockSize)) + capVertexCount * 2);
                brCorner = (short) (blCorner + 1);
                trCorner = (short) (blCorner + (97 - blockSize));
                tlCorner = (short) (trCorner + 1);

                indices[offset + 5] = blCorner;
                indices[offset + 4] = brCorner;
                indices[offset + 3] = trCorner;
                indices[offset + 2] = trCorner;
                indices[offset + 1] = brCorner;
                indices[offset + 0] = tlCorner;
                offset += 6;
            }
        }

        // Middle band, second segment
        for (int col = 0; col < blockSize; ++col) {
            for (int row = 0; row < capRows; ++row) {
                // For column 0, row 0, bl is 2522 + bandVertexCount, the first vertex of the last
                // block. Every corner here must stay below 32768 to survive the short cast.
                blCorner = (short) (col + (row * (1 + blockSize)) + capVertexCount * 2 + bandVertexCount);
                brCorner = (short) (blCorner + 1);
                trCorner = (short) (blCorner + (1 + blockSize));
                tlCorner = (short) (trCorner + 1);

                indices[offset + 5] = blCorner;
                indices[offset + 4] = brCorner;
                indices[offset + 3] = trCorner;
                indices[offset + 2] = trCorner;
                indices[offset + 1] = brCorner;
                indices[offset + 0] = tlCorner;
                offset += 6;
            }
        }
    }
}
