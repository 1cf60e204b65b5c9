/*
 * Builds a control room from a Gson JSON object and exposes the parsed values through read-only
 * accessors. Required keys are read directly. Optional offsets, scale and icon URLs fall back to
 * zero vectors, 1.0 and empty strings. Camera IDs come from a comma-separated string.
 */
package com.privaza.ybvrlib;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ControlRoom {

    /* Internal properties */

    private ArrayList<Integer> camIDs = new ArrayList<>();
    private String changedIconUrl;
    private String changingIconUrl;
    private boolean enabled = false;
    private String highlightedIconUrl;
    private String mapLabel;
    private String name;
    private ArrayList<Float> positionOffset = new ArrayList<>();
    private String readyIconUrl;
    private int roomId;

    private ArrayList<Float> rotationOffset = new ArrayList<>();
    private float scale = 1.0f;
    
    /**
     * A missing required key (id, name, mapLabel, isEnabled) makes get return null, so the
     * following getAs call throws NullPointerException.
     */
    ControlRoom(JsonObject controlRoomConfig) {

        /* Parses required properties */
        roomId = controlRoomConfig.get("id").getAsInt();
        name = controlRoomConfig.get("name").getAsString();
        mapLabel = controlRoomConfig.get("mapLabel").getAsString();
        enabled = controlRoomConfig.get("isEnabled").getAsBoolean();

        /* Parses optional properties */

        if (controlRoomConfig.get("positionOffset") != null) {
            // Offsets are stored as a three-element list in x, y, z order. An offset object
            // present without one of these keys throws.
            positionOffset.add(controlRoomConfig.get("positionOffset").getAsJsonObject().get("x").getAsFloat());
            positionOffset.add(controlRoomConfig.get("positionOffset").getAsJsonObject().get("y").getAsFloat());
            positionOffset.add(controlRoomConfig.get("positionOffset").getAsJsonObject().get("z").getAsFloat());
        } else {
            // This replaces the empty list from the field initializer with a zero vector, so
            // callers always receive three elements.
            positionOffset = new ArrayList<Float>() {{
                add(0f);
                add(0f);
                add(0f);
            }};
        }

        if (controlRoomConfig.get("rotationOffset") != null) {
            rotationOffset.add(controlRoomConfig.get("rotationOffset").getAsJsonObject().get("x").getAsFloat());
            rotationOffset.add(controlRoomConfig.get("rotationOffset").getAsJsonObject().get("y").getAsFloat());
            rotationOffset.add(controlRoomConfig.get("rotationOffset").getAsJsonObject().get("z").getAsFloat());
        } else {
            rotationOffset = new ArrayList<Float>() {{
                add(0f);
                add(0f);
                add(0f);
            }};
        }

        // If the key is absent, scale keeps its initial value of 1.0.
        if (controlRoomConfig.get("scale") != null) {
            scale = controlRoomConfig.get("scale").getAsFloat();
        }

        // Each icon URL falls back to an empty string, so the getters return an empty string
        // rather than null for an absent key.
        if (controlRoomConfig.get("readyIconURL") != null) {
            readyIconUrl = controlRoomConfig.get("readyIconURL").getAsString();
        } else {
            readyIconUrl = "";
        }

        if (controlRoomConfig.get("highlightedIconURL") != null) {
            highlightedIconUrl = controlRoomConfig.get("highlightedIconURL").getAsString();
        } else {
            highlightedIconUrl = "";
        }

        if (controlRoomConfig.get("changingIconURL") != null) {
            changingIconUrl = controlRoomConfig.get("changingIconURL").getAsString();
        } else {
            changingIconUrl = "";
        }

        if (controlRoomConfig.get("changedIconURL") != null) {
            changedIconUrl = controlRoomConfig.get("changedIconURL").getAsString();
        } else {
            changedIconUrl = "";
        }

        // Parses camera IDs
        if (controlRoomConfig.get("camIDs") != null) {

            // Example: "3,5,7" yields [3, 5, 7]. An empty string leaves the list empty. Entries
            // must be bare digits, because Integer.parseInt rejects " 5".
            String unparsedCamIDs = controlRoomConfig.get("camIDs").getAsString();
            if ((unparsedCamIDs != null) && (!unparsedCamIDs.isEmpty())) {

                // Splits by comma
                String regex = ",";
                String[] split = unparsedCamIDs.split(regex);
                if ((split != null) && (split.length > 0)) {
                    // Loops on string camera IDs
                    for (String currentCamID : split) {
                        // Parses Integer from string and store it to local ArrayList
                        camIDs.add(Integer.parseInt(currentCamID));
                    }
                }
            }

        }  else {
            // An absent camIDs key makes getCamIDs return null, which differs from the empty list
            // produced by an empty string.
            camIDs = null;
        }

    }

    /* Public accessors */
    public int getID() { return roomId; }
    public String getName() { return name; }
    public String getMapLabdel() { return mapLabel; }

    public boolean getIsEnabled() { return enabled; }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller affect this room.
     */
    public ArrayList<Float> getPositionOffset() { return positionOffset; }
    public ArrayList<Float> getRotationOffset() { return rotationOffset; }
    public float getScale() { return scale; }

    public String getReadyIconUrl() { return readyIconUrl; }
    public String getHighlightedIconUrl() { return highlightedIconUrl; }
    public String getChangingIconUrl() { return changingIconUrl; }
    public String getChangedIconUrl() { return changedIconUrl; }

    public ArrayList<Integer> getCamIDs() { return camIDs; }
}
