/*
 * Builds a map viewpoint from a Gson JSON object and exposes it through accessors. name,
 * sortingIndex, camID and isEnabled are required, and an absent one throws on its getAs call.
 * controlRoomID falls back to -1, icon fields to empty strings, position and rotation to zero
 * vectors, and scale to 1.0.
 */
package com.privaza.ybvrlib;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Viewpoint {

    // Viewpoint properties
    private int camId;
    private boolean enabled = false;
    private String iconText;
    private String iconUrl;
    private String highlightedIconUrl;
    private String selectedIconUrl;
    private String name;
    private ArrayList<Float> position = new ArrayList<>();
    private float scale = 1.0f;
    private ArrayList<Float> rotation = new ArrayList<>();
    private int sortingIndex;

    private int controlRoomId;


    Viewpoint(JsonObject controlRoomConfig) {

        // Parses required properties
        name = controlRoomConfig.get("name").getAsString();
        sortingIndex = controlRoomConfig.get("sortingIndex").getAsInt();

        if (controlRoomConfig.get("controlRoomID") != null) {
            controlRoomId = controlRoomConfig.get("controlRoomID").getAsInt();
        } else {
            // -1 marks a viewpoint that names no control room.
            controlRoomId = -1;
        }

        camId = controlRoomConfig.get("camID").getAsInt();
        enabled = controlRoomConfig.get("isEnabled").getAsBoolean();

        if (controlRoomConfig.get("iconText") != null) {
            iconText = controlRoomConfig.get("iconText").getAsString();
        } else {
            iconText = "";
        }

        if (controlRoomConfig.get("iconURL") != null) {
            iconUrl = controlRoomConfig.get("iconURL").getAsString();
        } else {
            iconUrl = "";
        }

        if (controlRoomConfig.get("highlightedIconURL") != null) {
            highlightedIconUrl = controlRoomConfig.get("highlightedIconURL").getAsString();
        } else {
            highlightedIconUrl = "";
        }

        if (controlRoomConfig.get("selectedIconURL") != null) {
            selectedIconUrl = controlRoomConfig.get("selectedIconURL").getAsString();
        } else {
            selectedIconUrl = "";
        }

        // Stored as x, y, z. A position object present without one of these keys throws.
        if (controlRoomConfig.get("position") != null) {
            position.add(controlRoomConfig.get("position").getAsJsonObject().get("x").getAsFloat());
            position.add(controlRoomConfig.get("position").getAsJsonObject().get("y").getAsFloat());
            position.add(controlRoomConfig.get("position").getAsJsonObject().get("z").getAsFloat());
        } else {
            position = new ArrayList<Float>() {{
                add(0f);
                add(0f);
                add(0f);
            }};
        }

        if (controlRoomConfig.get("scale") != null) {
            scale = controlRoomConfig.get("scale").getAsFloat();
        }

        if (controlRoomConfig.get("rotation") != null) {
            rotation.add(controlRoomConfig.get("rotation").getAsJsonObject().get("x").getAsFloat());
            rotation.add(controlRoomConfig.get("rotation").getAsJsonObject().get("y").getAsFloat());
            rotation.add(controlRoomConfig.get("rotation").getAsJsonObject().get("z").getAsFloat());
        } else {
            // The fallback gives rotation three zero elements, so getRotation always returns a
            // three-element list.
            rotation = new ArrayList<Float>() {{
                add(0f);
                add(0f);
                add(0f);
            }};
        }
    }

    /* Public accessors */
    public int getCamID() { return camId; }

    public int getControlRoomID() { return controlRoomId; }

    public String getName() { return name; }

    public boolean getIsEnabled() { return enabled; }

    public String getIconText() { return iconText; }

    public String getIconUrl() { return iconUrl; }

    public String getHighlightedIconUrl() { return highlightedIconUrl; }

    public String getSelectedIconUrl() { return selectedIconUrl; }

    public int getSortingIndex() { return sortingIndex; }

    /**
     * Returns the stored list rather than a copy.
     */
    public ArrayList<Float> getPosition() { return position; }

    public ArrayList<Float> getRotation() { return rotation; }

    public float getScale() { return scale; }
}
