// Stand-in for Sceneform's Quaternion (no registry serves Sceneform here), written from its callers in this project.
package com.google.ar.sceneform.math;

public class Quaternion {

    public float x;
    public float y;
    public float z;
    public float w = 1;

    /** The identity rotation. */
    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * The rotation by degrees.x about the X axis, then degrees.y about Y, then degrees.z about Z (q = qz * qy * qx),
     * which the usual roll/pitch/yaw formulas turn back into the same three angles.
     */
    public static Quaternion eulerAngles(Vector3 degrees) {
        double hx = Math.toRadians(degrees.x) / 2;
        double hy = Math.toRadians(degrees.y) / 2;
        double hz = Math.toRadians(degrees.z) / 2;
        double cx = Math.cos(hx), sx = Math.sin(hx);
        double cy = Math.cos(hy), sy = Math.sin(hy);
        double cz = Math.cos(hz), sz = Math.sin(hz);
        return new Quaternion(
                (float) (sx * cy * cz - cx * sy * sz),
                (float) (cx * sy * cz + sx * cy * sz),
                (float) (cx * cy * sz - sx * sy * cz),
                (float) (cx * cy * cz + sx * sy * sz));
    }

    /** The Hamilton product lhs * rhs: the rotation rhs followed by lhs. */
    public static Quaternion multiply(Quaternion lhs, Quaternion rhs) {
        return new Quaternion(
                lhs.w * rhs.x + lhs.x * rhs.w + lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.w * rhs.y - lhs.x * rhs.z + lhs.y * rhs.w + lhs.z * rhs.x,
                lhs.w * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.w,
                lhs.w * rhs.w - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z);
    }

    /** The inverse rotation: the conjugate divided by the squared norm. */
    public Quaternion inverted() {
        float n = x * x + y * y + z * z + w * w;
        return new Quaternion(-x / n, -y / n, -z / n, w / n);
    }
}
