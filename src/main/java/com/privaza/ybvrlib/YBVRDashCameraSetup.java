/*
 * Builds camera, viewpoint and control-room lists from a JSON description and maps each format id
 * to a camera id and a bitrate ceiling. The constructor reads viewports, cameras and viewpoints
 * from the top level or from a nested periods or camerasPresentation object, parses control rooms,
 * then walks the cameras. Each camera gets its matching viewpoints, its format ids come from its
 * slice of the viewports array, and the largest bitrate among matching representations in
 * manifest.e8UM(0) is stored for each of those ids. Lookups of unknown ids return 0 or -1.
 */
package com.privaza.ybvrlib;

import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.c.a.UxZm;
import com.google.android.exoplayer.c.a.oK3K;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class YBVRDashCameraSetup
{
    public final static String ID = "id";

    private ArrayList<Viewpoint> viewpoints = new ArrayList<>();
    private ArrayList<ControlRoom> controlRooms = new ArrayList<>();
    private ArrayList<InternalDASHCamera> cameras;

    private HashMap<String, Integer> camIdByFormat = new HashMap<>();
    private HashMap<String, Integer> maxBitrateByFormat = new HashMap<>();

    public YBVRDashCameraSetup(JsonObject internalElement, com.google.android.exoplayer.c.a.pC0P manifest)
    {
        // A null element leaves cameras null and both maps empty, so lookups fall back to their
        // defaults.
        if (internalElement == null)
            return;

        JsonArray viewports = findViewportsArray(internalElement);

        JsonArray cameras = internalElement.getAsJsonArray("cameras");

        JsonArray viewPoints = findViewPointsArray(internalElement);

        parseControlRooms(internalElement);

        // Without both viewports and cameras nothing more is built, though control rooms parsed
        // above are kept.
        if (viewports != null && cameras != null)
        {
            this.cameras = new ArrayList<>();

            // viewpoints are collected only while processing the first camera
            boolean needsInitializeViewPoints = true;

            for (int i = 0; i < cameras.size(); i++)
            {
                JsonObject object = cameras.get(i).getAsJsonObject();
                InternalDASHCamera camera = new InternalDASHCamera(object);

                int controlRoomID = -1;
                // When several control rooms list the camera's id, the last one in the list wins;
                // -1 means none.
                if (controlRooms != null && controlRooms.size() > 0)
                {
                    for (ControlRoom controlRoom : controlRooms)
                    {
                        if (controlRoom.getCamIDs().contains(camera.getId()))
                        {
                            controlRoomID = controlRoom.getID();
                        }
                    }
                }

                if (viewPoints != null)
                {
                    for (int j = 0; j < viewPoints.size(); j++)
                    {
                        JsonObject viewPointObj = viewPoints.get(j).getAsJsonObject();
                        Viewpoint viewpoint = new Viewpoint(viewPointObj);

                        // Attached when enabled and either in this camera's control room or naming
                        // this camera directly, so one camera may receive several setMapViewpoint
                        // calls.
                        if (viewpoint.getIsEnabled() && ( (controlRoomID > -1 && viewpoint.getControlRoomID() == controlRoomID)
                                                          || viewpoint.getCamID() == camera.getId()))
                        {
                            camera.setMapViewpoint(viewpoint);
                        }
                        
                        // Viewpoints are rebuilt for every camera, but only the first pass stores
                        // them, so the list holds each one once, enabled or not.
                        if (needsInitializeViewPoints)
                            this.viewpoints.add(viewpoint);
                    }
                }
                needsInitializeViewPoints = false;

                this.cameras.add(camera);

                ArrayList<String> formatIds = new ArrayList<String>();

                // Cameras cover a contiguous range of viewports; for example offset 2 with count 3
                // reads indexes 2, 3 and 4.
                for (int k = camera.getViewportOffset(); k < (camera.getViewportOffset() + camera.getViewportsCount()); k++)
                {
                    JsonArray representations = viewports.get(k).getAsJsonObject().getAsJsonArray("representations");

                    for (int l = 0; l < representations.size(); l++)
                    {
                        String formatID = representations.get(l).getAsJsonObject().getAsJsonPrimitive("id").getAsString();

                        // Duplicates across viewports are dropped so each format id is kept once
                        // per camera.
                        if (!formatIds.contains(formatID))
                        {
                            formatIds.add(formatID);
                        }
                    }
                }

                // Stays 0 when no representation matches, and that 0 is then stored for the
                // camera's format ids.
                int maxBitrate = 0;

                UxZm firstPeriod = manifest.e8UM(0);
                for (int m = 0; m < firstPeriod.e8UM_3.size(); m++)
                {
                    for (oK3K representation : firstPeriod.e8UM_3.get(m).e8UM_3)
                    {
                        y1OK format = representation.e8UM;
                        // Representations whose format Dt5m is negative are skipped; the rest
                        // count only when their format e8UM is one of this camera's ids.
                        if (format.Dt5m >= 0)
                        {
                            if (formatIds.contains(format.e8UM))
                            {
                                int bitrate = representation.e8UM.e8UM_4;

                                if (bitrate > maxBitrate)
                                {
                                    maxBitrate = bitrate;
                                }
                            }
                        }
                    }
                }

                // A format id shared by two cameras keeps the later camera's id and bitrate, since
                // put overwrites.
                for (String formatID : formatIds)
                {
                    camIdByFormat.put(formatID, camera.getId());
                    maxBitrateByFormat.put(formatID, maxBitrate);
                }
            }
        }
    }

    private JsonArray findViewportsArray(JsonObject internalElement)
    {
        JsonArray viewports = null;

        JsonArray periods = internalElement.getAsJsonArray("periods");

        // Without a periods array viewports come from the top level; otherwise only the first
        // period is used.
        if (periods == null)
        {
            viewports = internalElement.getAsJsonArray("viewports");
        }
        else
        {
            JsonObject internalJsonObject = periods.get(0).getAsJsonObject();
            viewports = internalJsonObject.getAsJsonArray("viewports");
        }
        return viewports;
    }

    private JsonArray findViewPointsArray(JsonObject internalJsonObject)
    {
        JsonArray viewPoints = null;

        JsonObject camerasPresentation = internalJsonObject.getAsJsonObject("camerasPresentation");

        if (camerasPresentation == null)
        {
            viewPoints = internalJsonObject.getAsJsonArray("viewPoints");
        }
        else
        {
            viewPoints = camerasPresentation.getAsJsonArray("viewPoints");
        }

        return viewPoints;
    }

    public int getCamIdForFormat(String formatID)
    {
        Integer camId = camIdByFormat.get(formatID);

        // Unknown format ids map to camera 0.
        return camId == null ? 0 : camId;
    }

    public int getCamMaxBitrateForFormat(String formatID)
    {
        Integer maxBitrate = maxBitrateByFormat.get(formatID);

        // -1 marks a format with no recorded bitrate.
        return maxBitrate == null ? -1 : maxBitrate;
    }

    public ArrayList<InternalDASHCamera> getCameras() {
        return cameras;
    }
    
    public ArrayList<ControlRoom> getControlRooms() { return controlRooms; }

    private void parseControlRooms(JsonObject internalJsonObject)
    {
        JsonArray controlRoomsArray = null;

        JsonObject camerasPresentation = internalJsonObject.getAsJsonObject("camerasPresentation");

        // A missing controlRooms array in the chosen object leaves the list empty.
        if (camerasPresentation == null)
        {
            controlRoomsArray = internalJsonObject.getAsJsonArray("controlRooms");
        }
        else
        {
            controlRoomsArray = camerasPresentation.getAsJsonArray("controlRooms");
        }

        if (controlRoomsArray == null)
        {
            return;
        }

        Iterator it = controlRoomsArray.iterator();

        while (it.hasNext())
        {
            JsonObject controlRoomObject = ((JsonElement) it.next()).getAsJsonObject();
            controlRooms.add(new ControlRoom(controlRoomObject));
        }
    }
}
