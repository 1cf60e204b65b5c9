/*
 * Describes one camera in a DASH stream: its name, id, geometries and map viewpoint, plus a type
 * derived once in the constructor from the geometries.
 */
package com.privaza.sdksupport.videoplayer;

import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.Viewpoint;

import java.util.ArrayList;

public class DASHCamera {
    public enum CameraType {
        Flat,
        Immersive180,
        Immersive360
    };

    private ArrayList<GeometryID> geometries;
    private String name;
    private int id;
    private CameraType type;
    private Viewpoint mapViewpoint;

    /**
     * Type is chosen by priority: ControlRoom or Plane gives Flat even if Equidome is also
     * present, then Equidome gives Immersive180, and anything else, an empty list included, gives
     * Immersive360. The list is kept by reference, so later changes to it show in getGeometries
     * but never change type.
     */
    public DASHCamera(String name, int id, ArrayList<GeometryID> geometries, Viewpoint mapViewpoint) {
        this.name = name;
        this.id = id;
        this.geometries = geometries;
        this.mapViewpoint = mapViewpoint;

        if (geometries.contains(GeometryID.ControlRoom) || geometries.contains(GeometryID.Plane)) {
            type = CameraType.Flat;
        } else if (geometries.contains(GeometryID.Equidome)) {
            type = CameraType.Immersive180;
        } else {
            type = CameraType.Immersive360;
        }
    }

    public ArrayList<GeometryID> getGeometries() {
        return geometries;
    }

    public int getId() {
        return id;
    }

    public Viewpoint getMapViewpoint() {
        return mapViewpoint;
    }

    public String getName() {
        return name;
    }

    public CameraType getType() {
        return type;
    }
}
