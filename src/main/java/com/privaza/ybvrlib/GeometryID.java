/*
 * Maps numeric geometry codes from configuration to enum constants. getID scans values() linearly
 * and returns Unknown when no code matches. For example, getID(11) gives ControlRoom and getID(0)
 * gives Unknown.
 */
package com.privaza.ybvrlib;

public enum GeometryID {

    Equirectangular(1),
    CM32(2),
    ACM(3),
    ACME(4),
    CM180(5),
    Equidome(6),
    Plane(7),
    APP(8),
    APPE(9),
    AP3(10),
    ControlRoom(11),
    Unknown(-1);

    private final int value;
    private GeometryID(int v) {
        this.value = v;
    }

    public static GeometryID getID(int v) {
        GeometryID[] geometries = GeometryID.values();
        for (int i=0; i<geometries.length; i++) {
            GeometryID g = geometries[i];
            if (g.getValue() == v) {
                return g;
            }
        }

        return Unknown;
    }

    public int getValue() {
        return value;
    }

}
