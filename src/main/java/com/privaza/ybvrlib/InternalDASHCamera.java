/*
 * Describes one camera. The JSON constructor parses the name, viewport offset, id and a
 * comma-separated list of geometry codes, then derives the viewport count and the flat and 180
 * flags from the geometries. getDefaultCamera builds a camera with every geometry and 18
 * viewports. mapViewpoint is set only through setMapViewpoint and stays null until that call.
 */
package com.privaza.ybvrlib;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

public class InternalDASHCamera {

    private int cameraId;
    private String name;
    private int viewportsCount;
    private ArrayList<GeometryID> geometries;
    private boolean flat = false;
    private boolean is180;
    private int viewportOffset;
    private Viewpoint mapViewpoint;

    private InternalDASHCamera(String name, int cameraId, ArrayList<GeometryID> geometries, int viewportOffset, int viewportsCount) {

        this.name = name;
        this.cameraId = cameraId;
        this.geometries = geometries;
        this.viewportOffset = viewportOffset;
        this.viewportsCount = viewportsCount;

        // For the default camera this gives flat false, because the count is 18, and is180 true,
        // because Equidome is among all geometries.
        flat = (geometries.contains(GeometryID.ControlRoom) || geometries.contains(GeometryID.Plane)) & viewportsCount == 1;
        is180 = geometries.contains(GeometryID.Equidome);
    }

    public static InternalDASHCamera getDefaultCamera(String name, int cameraId){
        ArrayList<GeometryID> all_geoms = new ArrayList<>();
        // values() includes Unknown, so the default camera's list contains it too.
        Collections.addAll(all_geoms, GeometryID.values());
        return new InternalDASHCamera(name, cameraId, all_geoms, 0, 18);
    }

    InternalDASHCamera(JsonObject cameraConfig) {
        name = cameraConfig.get("name").getAsString();
        viewportOffset = cameraConfig.get("viewportOffset").getAsInt();
        cameraId = cameraConfig.get("id").getAsInt();
        String unparsedGeometries = cameraConfig.get("geometries").getAsString();
        // Spaces are removed before splitting, so "1, 7" parses to [1, 7]. An empty entry such as
        // in "1,,7" makes parseInt throw NumberFormatException.
        String[] split = unparsedGeometries.replaceAll(" ", "").split(",");
        geometries = new ArrayList<>();

        // Initial viewports count
        viewportsCount = 18;

        // Loops on string geometries
        for (String currentGeometryID : split) {
            GeometryID geometryID = GeometryID.getID(Integer.parseInt(currentGeometryID));
            // Codes without a matching constant are dropped without error.
            if (geometryID != GeometryID.Unknown) {
                // Adds the parsed geometry to the camera
                geometries.add(geometryID);

                // Updates viewports count
                if (geometryID == GeometryID.Equirectangular || geometryID == GeometryID.Plane || geometryID == GeometryID.Equidome || geometryID == GeometryID.ControlRoom) {
                    // Example: "2,7" gives CM32 and Plane, so the count is 1 and flat is true.
                    // "2,3" keeps 18 and flat is false.
                    viewportsCount = 1;
                }
            }
        }

        // Updates flat flag
        flat = (geometries.contains(GeometryID.ControlRoom) || geometries.contains(GeometryID.Plane)) & (viewportsCount == 1);
        is180 = geometries.contains(GeometryID.Equidome);
    }

    public ArrayList<GeometryID> getGeometries() {
        return geometries;
    }
    public int getId() {
        return cameraId;
    }
    public boolean getIs180() { return is180; }
    public boolean getIsFlat() {
        return flat;
    }
    public String getName() {
        return name;
    }
    public int getViewportOffset() { return viewportOffset; }
    public int getViewportsCount() {
        return viewportsCount;
    }
    public Viewpoint getMapViewpoint() {
        return mapViewpoint;
    }
    public void setMapViewpoint(Viewpoint viewpoint) {
        mapViewpoint = viewpoint;
    }
}
