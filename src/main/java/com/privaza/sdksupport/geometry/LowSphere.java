/*
 * Builds a fixed dome grid at radius 5, with 25 rows from pole to pole and 49 columns over half a
 * turn of longitude, plus texture coordinates and two triangles per cell. Each build method uses
 * vertex i × 49 + j. The constructor's 1225 vertices and 6912 indices equal 25 × 49 and 48 × 24 ×
 * 6.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

public class LowSphere extends BaseGeometry {
    public LowSphere() {
        geometryType = GeometryID.Equidome;
        style = GeometryPresets.equidomeStyle;
        vertexCount = 1225;
        indexCount = 6912;
    }

    @Override
    public void buildTexCoords() {
        float weight;
        int interval;
        texCoords = new float[(vertexCount * 2)];
        for (int i = 0; i <= 24; ++i) {
            // Every branch uses interval 1, so weight equals the row number for rows 0 to 23. Row
            // 24 gets (0 + 1) / 1 + 31 = 32.
            if(i <= 0) {
                interval = 1;
                weight = i / (float)interval;
            }
            else if (i >= 24){
                interval = 1;
                weight = ((i - 24 + interval) / (float)interval) + 31;
            }
            else {
                interval = 1;
                weight = (i - 0) / (float)interval;
            }
            // v runs 0, 1/32, … 23/32 and then 1 at row 24. The second float is 1 − v, so row 0
            // takes the top of the unitVec2 range.
            float v = weight / 32.f;
            for (int j = 0; j <= 48; ++j) {
                texCoords[(i * 49 + j) * 2 + 0] = (j / 48.f) * GeometryPresets.unitVec2[0];
                texCoords[(i * 49 + j) * 2 + 1] = (1 - v) * GeometryPresets.unitVec2[1];
            }
        }
    }

    @Override
    public void buildPositions() {
        float weight;
        int interval;
        vertexPositions = new float[(vertexCount * 3)];
        for (int i = 0; i <= 24; ++i) {

            if(i <= 0) {
                interval = 1;
                weight = i / (float)interval;
            }
            else if (i >= 24){
                interval = 1;
                weight = ((i - 24 + interval) / (float)interval) + 31;
            }
            else {
                interval = 1;
                weight = (i + 0) / (float)interval;
            }

            // Latitude is −π/2 at row 0, 0.21875π at row 23 and π/2 at row 24, so the last row
            // jumps straight to the pole.
            double latitude = ((weight / 32.F) - .5f) * Math.PI;
            double cosLat = Math.cos(latitude);

            for (int j = 0; j <= 48; ++j) {

                // j from 0 to 48 sweeps longitude from 1.5π to 2.5π, half a turn. j = 24 sits at
                // 2π and, once z is negated, points along −z before the zeroVec3 offset.
                double longitude = ((j / 48.f) + 1.5f) * Math.PI;
                // Fixed dome radius
                double radius = 5.0f;
                double sinLongScaled = Math.sin(longitude) * radius * cosLat;
                double sinLatScaled = Math.sin(latitude) * radius;
                double cosLongScaledCosLat = radius * Math.cos(longitude) * cosLat;
                // Unlike the other spheres here, y is +sin(latitude), z is negated, and toPosition
                // is not applied.
                float[] vertexPosition = {
                        (float) (sinLongScaled + GeometryPresets.zeroVec3[0]),
                        (float) (sinLatScaled + GeometryPresets.zeroVec3[1]),
                        -(float) (cosLongScaledCosLat + GeometryPresets.zeroVec3[2])
                };
                vertexPositions[(i * 49 + j) * 3 + 0] = vertexPosition[0];
                vertexPositions[(i * 49 + j) * 3 + 1] = vertexPosition[1];
                vertexPositions[(i * 49 + j) * 3 + 2] = vertexPosition[2];
            }
        }
    }

    @Override
    public void buildIndices() {
        indices = new short[indexCount];
        int offset = 0;
        for (int col = 0; col < 48; ++col) {
            for (int row = 0; row < 24; ++row) {
                // The row stride of 49 matches the columns per row. At column 47, row 23, bl =
                // 1174 and tl = 1174 + 50 = 1224, the last vertex.
                short blCorner = (short)(col + (row * 49));
                short brCorner = (short)(blCorner + 1);
                short trCorner = (short)(blCorner + 49);
                short tlCorner = (short)(trCorner + 1);

                // Stitching together our index buffer into two triangles per grid cell,
                // column by column.
                indices[offset + 0] = blCorner;
                indices[offset + 1] = brCorner;
                indices[offset + 2] = trCorner;
                indices[offset + 3] = trCorner;
                indices[offset + 4] = brCorner;
                indices[offset + 5] = tlCorner;
                offset += 6;
            }
        }
    }
}
