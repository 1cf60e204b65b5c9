/*
 * Builds one vertex buffer that holds two overlapping meshes: a full latitude-longitude sphere and
 * a curved patch just inside it. Each mesh is mapped to its own rectangle of the texture. The
 * constructor sizes the arrays from counts inherited from MeshConfig. buildPositions,
 * buildTexCoords and buildIndices then each fill the sphere range first and the patch range from
 * sphereVertexCount on. All three use the same row-major layout, so a vertex index names the same
 * vertex in every array, and the patch grid has vertexStride+1 rows of blockSize+1 vertices.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

/**
 * Two meshes share one vertex buffer: a 48x96-quad sphere at vertices 0..4752, then a patch grid
 * from sphereVertexCount on. sphereVertexCount must be at least 49*97 = 4753 or the patch
 * overwrites the sphere.
 */
public class AppeGeometry extends MeshConfig {
    public AppeGeometry() {
        geometryType = GeometryID.APPE;
        style = GeometryPresets.appeStyle;
        // Both meshes share one vertex array and one index array, so every array size below comes
        // from these summed totals.
        vertexCount = sphereVertexCount + tileVertexCount;
        indexCount = sphereIndexCount + tileIndexCount;
    }

    @Override
    public void buildTexCoords() {
        this.texCoords = new float[vertexCount*2];
        //first part: full sphere
        final float uScale1 = 0.2772074f;
        final float uOffset1 = 0.7063655f;
        final float vScale1 = 0.9440559f;
        final float vOffset1 = 0.027972028f;
        // Here u follows the row i and v follows the column j, reversed; for example i=24, j=0
        // gives u = 0.7063655 + 0.2772074*0.5 = 0.8449692 and v = 0.027972028 + 0.9440559 =
        // 0.9720279.
        for(int i=0; i<=48; i++) {
            final float phi = i / 48f;
            for (int j=0; j<=96; j++) {
                final float theta = j / (float)96;
                final int idx = (i*(96+1) + j) * 2;
                this.texCoords[idx + 0] = uOffset1 + uScale1*phi;
                this.texCoords[idx + 1] = vOffset1 + vScale1*(1f - theta);
            }
        }
        //second part: spherical patch
        final float uScale2 = 0.65708417f;
        final float uOffset2 = 0.016427105f;
        final float vScale2 = 0.9440559f;
        final float vOffset2 = 0.027972028f;
        // In the patch the column drives u and the row drives v without reversal, so u spans
        // 0.016427105 to 0.6735113.
        for (int rows=0; rows<=vertexStride; rows++) {
            final float phi = (rows) / (float)vertexStride;
            for (int slices=0; slices<=blockSize; slices++) {
                final float theta = slices / (float)blockSize;
                final int idx = (sphereVertexCount + rows*(blockSize+1) + slices) * 2;
                this.texCoords[idx + 0] = uOffset2 + uScale2 * theta;
                this.texCoords[idx + 1] = vOffset2 + vScale2 * phi;
            }
        }
    }

    @Override
    public void buildPositions() {

        this.vertexPositions = new float[vertexCount*3];
        //first part: full sphere
        double psi;
        double theta, cosTheta;
        float x, y, z;
        // Row 0 has theta = -PI/2, and because y is negated it sits at y = +scale; row 48 sits at
        // y = -scale.
        for(int i=0; i<=48; i++) {
            theta = (i / 48f - 0.5f) * Math.PI;
            cosTheta = Math.cos(theta);
            for (int j=0; j<=96; j++) {
                psi = j / 96f * Math.PI * 2;
                final int idx = (i*(96+1) + j) * 3;
                // Column 96 would land at psi = 2*PI, so it copies the column-0 vertex of the same
                // row, 96*3 floats back, which makes the seam vertices identical in position.
                if(j==96) {
                    //close the seam with the first vertex of the row
                    this.vertexPositions[idx+0] = this.vertexPositions[idx - 96 * 3 + 0];
                    this.vertexPositions[idx+1] = this.vertexPositions[idx - 96 * 3 + 1];
                    this.vertexPositions[idx+2] = this.vertexPositions[idx - 96 * 3 + 2];
                }
                else {
                    x = (float) (scale * Math.sin(psi) * cosTheta);
                    y = -(float) (scale * Math.sin(theta));
                    z = (float) (scale * Math.cos(psi) * cosTheta);
                    final float[] position3 = toPosition(x + GeometryPresets.zeroVec3[0],
                            y + GeometryPresets.zeroVec3[1], z + GeometryPresets.zeroVec3[2]);
                    this.vertexPositions[idx + 0] = position3[0];
                    this.vertexPositions[idx + 1] = position3[1];
                    this.vertexPositions[idx + 2] = position3[2];
                }
            }
        }
        //second part: spherical patch, slightly inside the full sphere
        double phi, cosPhi;
        final float a = 0.995f;
        for(int i=0; i<=vertexStride; i++) {
            // phi spans a quarter turn: row 0 gives (0.25 - 0.5)*PI = -PI/4 and the last row gives
            // (0.5 + 0.25 - 0.5)*PI = PI/4.
            phi = (i / (vertexStride * 2.0f) + 0.25f - 0.5f) * Math.PI;
            cosPhi = Math.cos(phi);
            for (int j=0; j<=blockSize; j++) {
                // theta covers a third of the circle, from 2*PI/3 at j=0 to 4*PI/3 at j=blockSize,
                // so the patch never wraps and needs no seam copy.
                theta = (j / (blockSize * 3.0f) + 1.0f/3.0f) * Math.PI * 2;
                // tileVertexCount must hold at least (vertexStride+1)*(blockSize+1) vertices.
                final int idx = (sphereVertexCount + i*(blockSize+1) + j) * 3;
                x = (float) (scale * a * Math.sin(theta) * cosPhi);
                y = -(float) (scale * a * Math.sin(phi));
                z = (float) (scale * a * Math.cos(theta) * cosPhi);
                final float[] position3 = toPosition(x + GeometryPresets.zeroVec3[0],
                        y + GeometryPresets.zeroVec3[1], z + GeometryPresets.zeroVec3[2]);
                this.vertexPositions[idx + 0] = position3[0];
                this.vertexPositions[idx + 1] = position3[1];
                this.vertexPositions[idx + 2] = position3[2];
            }
        }
    }

    @Override
    public void buildIndices() {
        this.indices = new short[indexCount];
        int idx = 0;
        //first part:
        for(int j=0; j<96; j++) {
            // 96*48 = 2304 quads give 13824 sphere indices, filled column by column. Slots are
            // written from 5 down to 0, so at i=0, j=0 the triangles read (98, 1, 97) and (97, 1,
            // 0).
            for (int i=0; i<48; i++) {
                this.indices[idx + 5] = (short)(j+i*97);
                this.indices[idx + 4] = (short)(j+i*97+1);

                this.indices[idx + 3] = (short)(j+(i+1)*97);
                this.indices[idx + 2] = (short)(j+(i+1)*97);
                this.indices[idx + 1] = (short)(j+i*97+1);
                this.indices[idx + 0] = (short)(j+(i+1)*97+1);
                idx +=6;
            }
        }
        //second part:
        for(int j=0; j<blockSize; j++) {
            // The patch repeats the same slot order with row width blockSize+1 and every index
            // offset by sphereVertexCount; the (short) cast keeps only the low 16 bits of each
            // index.
            for (int i=0; i<vertexStride; i++) {
                this.indices[idx + 5] = (short)(sphereVertexCount+i*(blockSize+1)+j);
                this.indices[idx + 4] = (short)(sphereVertexCount+i*(blockSize+1)+j+1);

                this.indices[idx + 3] = (short)(sphereVertexCount+(i+1)*(blockSize+1)+j);
                this.indices[idx + 2] = (short)(sphereVertexCount+(i+1)*(blockSize+1)+j);
                this.indices[idx + 1] = (short)(sphereVertexCount+i*(blockSize+1)+j+1);
                this.indices[idx + 0] = (short)(sphereVertexCount+(i+1)*(blockSize+1)+j+1);
                idx +=6;
            }
        }
    }
}
