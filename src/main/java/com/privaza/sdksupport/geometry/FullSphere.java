/*
 * Builds one full latitude–longitude sphere grid plus a separate patch that sits just inside it.
 * The patch covers latitudes −π/4 to π/4 and longitudes from one third to two thirds of a turn.
 * All three build methods place grid vertex (lat, lon) at lat × 97 + lon and patch vertex (row,
 * col) at sphereVertexCount + row × (blockSize + 1) + col. The index pass refers back to those
 * slots as shorts.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

/**
 * A full-turn grid of 49 × 97 vertices (0 to 4752) is followed, from vertex sphereVertexCount, by a
 * patch of (capRows + 1) × (blockSize + 1) vertices. sphereVertexCount must be at least 4753 or the
 * patch overwrites the grid. vertexCount and indexCount must cover both blocks, or the writes run
 * past the arrays.
 */
public class FullSphere extends TiledSphereGeometry {

    /**
     * tileVertexCount must cover (capRows + 1) × (blockSize + 1) patch vertices, and
     * tileIndexCount must cover blockSize × capRows × 6 indices.
     */
    public FullSphere() {
        geometryType = GeometryID.APP;
        style = GeometryPresets.appStyle;
        vertexCount = sphereVertexCount + tileVertexCount;
        indexCount = sphereIndexCount + tileIndexCount;
    }

    @Override
    public void buildTexCoords() {

        // Full sphere grid
        texCoords = new float[(vertexCount * 2)];
        for (int lat = 0; lat <= 48; ++lat) {
            // The second float follows the row, from 0.42323652 at row 0 to 0.98340252 at row 48.
            // This keeps the grid above the patch's range.
            float v = 0.560166f * (lat / 48f) + 0.42323652f;
            for (int lon = 0; lon <= 96; ++lon) {
                // Columns 0 to 96 map to 0.023809524 through 0.976190484. The seam column keeps
                // its own texture coordinate even though its position copies column 0.
                texCoords[(lat * 97 + lon) * 2 + 0] = ((lon / 96f) * 0.95238096f) + 0.023809524f;
                texCoords[(lat * 97 + lon) * 2 + 1] = v;
            }
        }

        // Inner patch
        for (int lat = 0; lat <= capRows; ++lat) {
            // Patch rows take 0.016597511 to 0.390041511. capRows must be nonzero.
            float v = 0.373444f * (lat / (float) capRows) + 0.016597511f;
            for (int lon = 0; lon <= blockSize; ++lon) {
                // The patch reuses the grid's column ramp, spread over blockSize + 1 columns.
                texCoords[((sphereVertexCount) + (blockSize + 1) * lat + lon) * 2 + 0] = ((lon / (float) blockSize) * 0.95238096f) + 0.023809524f;
                texCoords[((sphereVertexCount) + (blockSize + 1) * lat + lon) * 2 + 1] = v;
            }
        }
    }

    @Override
    public void buildPositions() {
        vertexPositions = new float[(vertexCount * 3)];
        float[] vertexPosition;

        // Full sphere grid
        for (int lat = 0; lat <= 48; ++lat) {
            // Rows step π/48 from latitude −π/2 at row 0 to π/2 at row 48. Because y is negated,
            // row 0 passes +scale as y to toPosition.
            float ratio = lat / 48.f;
            double latitude = (ratio - .5f) * Math.PI;
            double sinLat = Math.sin(latitude);
            double cosLat = Math.cos(latitude);

            for (int lon = 0; lon <= 96; ++lon) {
                double longitude = lon / 96.0 * Math.PI * 2.0;
                int offset = (lat * 97 + lon);

                // The final vertex in each row repeats the first one to close the seam.
                if(lon == 96) {
                    vertexPositions[offset * 3 + 0] = vertexPositions[(offset - 96) * 3 + 0];
                    vertexPositions[offset * 3 + 1] = vertexPositions[(offset - 96) * 3 + 1];
                    vertexPositions[offset * 3 + 2] = vertexPositions[(offset - 96) * 3 + 2];
                }
                else {
                    vertexPosition = toPosition(
                            (float) (scale * Math.sin(longitude) * cosLat) + GeometryPresets.zeroVec3[0],
                            -(float) (scale * sinLat) + GeometryPresets.zeroVec3[1],
                            (float) (scale * Math.cos(longitude) * cosLat) + GeometryPresets.zeroVec3[2]);

                    vertexPositions[offset * 3 + 0] = vertexPosition[0];
                    vertexPositions[offset * 3 + 1] = vertexPosition[1];
                    vertexPositions[offset * 3 + 2] = vertexPosition[2];
                }
            }
        }

        // Inner patch, slightly inside the sphere
        for (int lat = 0; lat <= capRows; ++lat) {
            // ratio 0.25 to 0.75 gives latitudes −π/4 to π/4. Together with the longitude below,
            // this spans the same region as CappedSphere's second middle segment.
            float ratio = (lat / (capRows * 2f)) + 0.25f;
            double latitude = (float) (ratio - .5f) * Math.PI;
            double cosLat = Math.cos(latitude);
            double sinLat = Math.sin(latitude);
            for (int lon = 0; lon <= blockSize; ++lon) {
                double longitude = (float) ((lon / ((blockSize) * 3f)) + (1f / 3f)) * Math.PI * 2;
                // offset counts from the patch's first vertex. sphereVertexCount is added only
                // when writing.
                int offset = (lat * (1 + blockSize) + lon);

                // A radius of 0.995 × scale puts the patch nearer the centre than the grid in the
                // same directions.
                vertexPosition = toPosition(
                        (float) ((scale * 0.9950f) * Math.sin(longitude) * cosLat) + GeometryPresets.zeroVec3[0],
                        -(float) ((scale * 0.9950f) * sinLat) + GeometryPresets.zeroVec3[1],
                        (float) ((scale * 0.9950f) * Math.cos(longitude) * cosLat) + GeometryPresets.zeroVec3[2]);
                vertexPositions[(sphereVertexCount + offset) * 3 + 0] = vertexPosition[0];
                vertexPositions[(sphereVertexCount + offset) * 3 + 1] = vertexPosition[1];
                vertexPositions[(sphereVertexCount + offset) * 3 + 2] = vertexPosition[2];
            }
        }
    }

    @Override
    public void buildIndices() {
        indices = new short[indexCount];
        short blCorner, brCorner, trCorner, tlCorner;

        int offset = 0;
        // The grid takes 96 × 48 × 6 = 27648 indices. Corners are written back to front, so each
        // cell gives (tl, br, tr) and (tr, br, bl).
        for (int col = 0; col < 96; ++col) {
            for (int row = 0; row < 48; ++row) {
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

        for (int col = 0; col < blockSize; ++col) {
            for (int row = 0; row < capRows; ++row) {
                // Patch vertices start at sphereVertexCount with a row stride of blockSize + 1.
                // Every resulting index must stay below 32768 to survive the short cast.
                blCorner = (short) (col + (row * (1+blockSize)) + sphereVertexCount);
                brCorner = (short) (blCorner + 1);
                trCorner = (short) (blCorner + (1+blockSize));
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
