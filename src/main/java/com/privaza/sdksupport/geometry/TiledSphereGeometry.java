package com.privaza.sdksupport.geometry;

/**
 * Base of the spheres built from a latitude/longitude grid plus patches (FullSphere, CappedSphere). A patch has
 * capRows rows: (capRows + 1) x (blockSize + 1) = tileVertexCount vertices, and
 * blockSize x capRows x 6 = tileIndexCount indices.
 */
public abstract class TiledSphereGeometry extends MeshConfig {

    protected int capRows = 24;
}
