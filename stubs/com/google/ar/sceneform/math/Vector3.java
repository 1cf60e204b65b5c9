// Stand-in for Sceneform's Vector3 (no registry serves Sceneform here), written from its callers in this project.
package com.google.ar.sceneform.math;

public class Vector3 {

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** This vector multiplied by a, as a new vector. */
    public Vector3 scaled(float a) {
        return new Vector3(x * a, y * a, z * a);
    }
}
