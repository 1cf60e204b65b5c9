/*
 * Builds a single quad at z = −1. Its size comes from a 60° vertical field of view, and it is
 * fitted to GeometryPresets.referenceAspect within the screen aspect. Its texture coordinates are
 * inset from the edges, and it is drawn as two triangles.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.YBVRLog;

public class PlaneGeometry extends BaseGeometry {

    public PlaneGeometry() {
        geometryType = GeometryID.Plane;
        style = GeometryPresets.planeStyle;
        vertexCount = 4;
        indexCount = 6;
    }

    @Override
    public void buildTexCoords() {
        texCoords = new float[(vertexCount * 2)];
        // Each texture coordinate is inset by 0.029126167 from the unitVec2 extent. Vertex 0
        // (left, bottom) gets the high second value, so the second texture axis runs opposite to
        // y.
        texCoords[0] = 0 * GeometryPresets.unitVec2[0] + 0.029126167f;
        texCoords[1] = 1 * GeometryPresets.unitVec2[1] - 0.029126167f;
        texCoords[2] = 1 * GeometryPresets.unitVec2[0] - 0.029126167f;
        texCoords[3] = 1 * GeometryPresets.unitVec2[1] - 0.029126167f;
        texCoords[4] = 1 * GeometryPresets.unitVec2[0] - 0.029126167f;
        texCoords[5] = 0 * GeometryPresets.unitVec2[1] + 0.029126167f;
        texCoords[6] = 0 * GeometryPresets.unitVec2[0] + 0.029126167f;
        texCoords[7] = 0 * GeometryPresets.unitVec2[1] + 0.029126167f;
    }

    @Override
    public void buildPositions() {
        vertexPositions = new float[(vertexCount * 3)];
        double farFOV = Math.toRadians(60.0);
        // At distance 1, a 60° field is 2 × tan(30°) ≈ 1.1547 units tall.
        float playHeight = 2 * (float) Math.tan( farFOV / 2);
        float playWidth = playHeight * (GeometryPresets.screenAspect[0] / GeometryPresets.screenAspect[1]);

        float top, left, bottom, right;
        float referenceAspectRatio = GeometryPresets.referenceAspect[0] / GeometryPresets.referenceAspect[1];
        float playerAspectRatio = playWidth/playHeight;
        // This branch also takes every screen wider than the reference. For example, a 16:9 screen
        // and a 4:3 reference give a difference of about −0.444. The height fills (top 0.57735)
        // and right = 0.5 × 1.3333 × 1.1547 ≈ 0.7698.
        if ((referenceAspectRatio - playerAspectRatio) < 0.01f) {
            top =  0.5f * playHeight;
            bottom =  -top;
            float scaledAspect = referenceAspectRatio * playHeight;
            right =  0.5f * scaledAspect;
            left =  -right;
            YBVRLog.log("PlaneGeometryBuilder", "Leaving vertical margins! Screen AR: w: " + playWidth + "  h: " + playHeight);
        }
        else if ((referenceAspectRatio - playerAspectRatio) > 0.01f) {
            right =  0.5f * playWidth;
            left = -right;
            float scaledAspect = (GeometryPresets.referenceAspect[1] / GeometryPresets.referenceAspect[0]) * playWidth;
            top = 0.5f * scaledAspect;
            bottom = -top;
            YBVRLog.log("PlaneGeometryBuilder", "Leaving horizontal margins! Screen AR: w: " + playWidth + "  h: " + playHeight);
        }
        else {
            // Reached only when the difference is exactly 0.01.
            right =  0.5f * playWidth;
            left =  -right;
            top = 0.5f * playHeight;
            bottom =  -top;
            YBVRLog.log("PlaneGeometryBuilder", "Leaving no margins! Screen AR: w: " + playWidth + "  h: " + playHeight);
        }

        vertexPositions[0]  = left;
        vertexPositions[1]  = bottom;
        vertexPositions[2]  = -1.f;
        vertexPositions[3]  = right;
        vertexPositions[4]  = bottom;
        vertexPositions[5]  = -1.f;
        vertexPositions[6]  = right;
        vertexPositions[7]  = top;
        vertexPositions[8]  = -1.f;
        vertexPositions[9]  = left;
        vertexPositions[10]  = top;
        vertexPositions[11]  = -1.f;
    }

    @Override
    public void buildIndices() {
        // Triangles (left-bottom, right-bottom, left-top) and (left-top, right-bottom, right-top)
        // both wind counter-clockwise when seen from +z.
        indices = new short[] { 0, 1, 3, 3, 1, 2 };
    }
}
