/*
 * Builds a 33-row by 65-column latitude-longitude sphere of radius 5 whose texture coordinates
 * span the whole image. Positions and texture coordinates share the vertex index j*65+k.
 * buildIndices joins neighbouring rows and columns into two triangles per cell. The last column
 * repeats the first column's position but carries its own u, so the texture can run all the way
 * across.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

public class EquirectangularGeometry extends BaseGeometry {

    public EquirectangularGeometry() {
        this.geometryType = GeometryID.Equirectangular;
        this.style = GeometryPresets.equirectangularStyle;
        this.vertexCount = (32 + 1) * (64 + 1);
        this.indexCount = 6 * 32 * 64;
    }

    @Override
    public void buildTexCoords() {
        this.texCoords = new float[vertexCount*2];
        float v, u;
        for(int j=0; j<=32; j++) {
            // All three branches give v equal to j over 0..32; for example j=32 gives (32-31)/1 +
            // 31 = 32, so vCoord steps evenly by 1/32.
            if(j <= 0) {
                v=(j+0f)/1f;
            }
            else if(j >= 32) {
                v=(j-31f)/1f + (31f);
            }
            else v=(j+0f);

            final float vCoord = (v / 32f);
            for (int k=0; k<=64; k++) {
                final float s = k / 64f;
                final int idx = (j*(64+1)+k);
                // Every vertex of a pole row takes u = 0.5, because all of them land on one point.
                if((j == 0) || (j == 32))
                    u = 0.5f;
                else u = (float)s * GeometryPresets.unitVec2[0];

                this.texCoords[idx*2+0] = u;
                this.texCoords[idx*2+1] = GeometryPresets.unitVec2[1] * (1-vCoord);
            }
        }
    }

    @Override
    public void buildPositions() {
        this.vertexPositions = new float[vertexCount*3];
        final double radius = 5.0;
        //latitude (along y axis)
        float v;
        for(int j=0; j<=32; j++) {
            if(j <= 0) {
                v=(j+0f)/1f;
            }
            else if(j >= 32) {
                v=(j-31f)/1f + (31f);
            }
            else v=(j+0f);

            // phi runs from -PI/2 at j=0 to PI/2 at j=32, so before the zeroVec3 offset row 0 is
            // the bottom at y = -5 and row 32 is the top.
            final double phi = ((v / 32f) - 0.5f) * Math.PI;
            final double cosPhi = Math.cos(phi);
            float[] position3;
            //longitude (along the xz plane)
            for (int k=0; k<=64; k++) {
                // theta starts at PI, so k=0 has x = -5*cosPhi and z near 0, which the swapped
                // store below turns into (0, y, 5*cosPhi).
                final double theta = ((k / 64f + 0.5) * Math.PI * 2);
                final int idx = (j*(64+1)+k);

                // Here idx counts vertices, hence the *3. Column 64 copies the column-0 vertex of
                // its row so the seam closes exactly.
                if(k==64) {
                    this.vertexPositions[idx * 3 + 0] = this.vertexPositions[(idx - 64) * 3 + 0];
                    this.vertexPositions[idx * 3 + 1] = this.vertexPositions[(idx - 64) * 3 + 1];
                    this.vertexPositions[idx * 3 + 2] = this.vertexPositions[(idx - 64) * 3 + 2];
                } else {
                    // Storing (z, y, -x) is a quarter turn about the y axis, applied after the
                    // zeroVec3 offset is added.
                    final float x = (float) (Math.cos(theta) * radius * cosPhi + GeometryPresets.zeroVec3[0]);
                    final float y = (float) (Math.sin(phi) * radius + GeometryPresets.zeroVec3[1]);
                    final float z = (float) (radius * Math.sin(theta) * cosPhi + GeometryPresets.zeroVec3[2]);

                    //stored as (z, y, -x)
                    position3 = new float[]{z, y, -x};

                    this.vertexPositions[idx * 3 + 0] = position3[0];
                    this.vertexPositions[idx * 3 + 1] = position3[1];
                    this.vertexPositions[idx * 3 + 2] = position3[2];
                }
            }
        }
    }

    @Override
    public void buildIndices() {
        this.indices = new short[indexCount];
        int idx = 0;
        // Cells are walked column by column in forward slot order; at i=0, j=0 the triangles are
        // (0, 1, 65) and (65, 1, 66), the reverse of AppeGeometry's order.
        for(int j=0; j<64; j++) {
            for (int i=0; i<32; i++) {
                this.indices[idx + 0] = (short)(i*(64+1)+j);
                this.indices[idx + 1] = (short)(i*(64+1)+j+1);

                this.indices[idx + 2] = (short)((i+1)*(64+1)+j);
                this.indices[idx + 3] = (short)((i+1)*(64+1)+j);
                this.indices[idx + 4] = (short)(i*(64+1)+j+1);
                this.indices[idx + 5] = (short)((i+1)*(64+1)+j+1);
                idx +=6;
            }
        }
    }
}
