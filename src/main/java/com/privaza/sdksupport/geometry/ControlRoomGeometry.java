/*
 * Builds flat quads at z = -1: one main screen followed by miniScreenCount mini screens, each with
 * 4 vertices and 6 indices. buildPositions sizes the view from a 60° vertical field and
 * GeometryPresets.screenAspect, resolves Auto orientation, and notifies listeners. It then places
 * the main quad and lines the mini quads up in a column (Vertical) or a row (Horizontal), storing
 * viewSize, screenOffset and miniScreenScale for the getters. buildTexCoords maps each quad to its
 * region of a 1312×1120 atlas. Orientation is static, so once Auto is resolved the result holds
 * for every instance.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.sdksupport.videoplayer.ControlRoomConfig;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;

public class ControlRoomGeometry extends BaseGeometry {
    public enum Orientation {Auto, Vertical, Horizontal }
    /**
     * Static, so shared by all instances: each constructor given a config overwrites it, and
     * buildPositions replaces Auto.
     */
    private static Orientation orientation = Orientation.Auto;
    private final float[] textureSize = new float[] {1312,1120};
    /**
     * Fraction of the view given to the mini screens; index 0 is used when Vertical and index 1
     * when Horizontal.
     */
    private float[] miniScreenSize = new float[] {0.3f, 0.14f};
    private final float[] miniScreenAspect = new float[] {1.6f, 0.9f};
    private float[] screenOffset;
    private float[] miniScreenScale;

    float[] viewSize;
    private int miniScreenCount;
    private ArrayList<YBVRSDKVideoPlayerManager.Listener> listeners;

    public ControlRoomGeometry(ControlRoomConfig controlRoomConfig) {
        geometryType = GeometryID.ControlRoom;
        style = GeometryPresets.controlRoomStyle;
        listeners = new ArrayList<>();

        if(controlRoomConfig != null) {
            miniScreenSize = controlRoomConfig.getControlRoomMiniScreensSize();
            // The config value is an ordinal: 0 Auto, 1 Vertical, 2 Horizontal; any other value
            // throws ArrayIndexOutOfBoundsException.
            orientation = Orientation.values()[controlRoomConfig.getControlRoomOrientation()];
            miniScreenCount = controlRoomConfig.getNumMiniScreens();
        }

        // With no config, miniScreenCount stays 0, giving a single quad with 4 vertices and 6
        // indices.
        vertexCount = getScreenCount() * 4;
        indexCount = getScreenCount() * 6;
    }

    private int getScreenCount() {
        return miniScreenCount + 1;
    }

    public float[] getScreenOffset() {
        return screenOffset;
    }

    public void notifyListeners() {
        if (listeners.size() > 0) {
            for (YBVRSDKVideoPlayerManager.Listener listener : listeners) {
                listener.setPlaybackControlsViewOrientation(orientation.ordinal());
            }
        }
    }

    public ControlRoomGeometry.Orientation getOrientation() {
        return orientation;
    }

    /**
     * Reads fields set by buildPositions, so it must run after that method. Vertical returns mini
     * width divided by view width together with the raw view height; Horizontal returns the raw
     * view width together with mini height divided by view height.
     */
    public float[] getViewScale() {
        if (orientation == Orientation.Vertical) {
            return new float[] {screenOffset[0] / viewSize[0], viewSize[1]};
        } else {
            return new float[]{viewSize[0], screenOffset[1] / viewSize[1]};
        }
    }

    @Override
    public void buildTexCoords() {
        // Inverted y coordinate compared to texCoord definition, 1.0f <-> 0.0f
        texCoords = new float[vertexCount * 2];
        for (int i = 0; i < getScreenCount(); i++) {
            for (int j = 0; j < 4; j++) {
                int vert = i * 4;
                // Bit 0 of j selects the right edge and bit 1 the bottom edge, so j = 0 is
                // top-left and j = 3 is bottom-right in atlas terms.
                boolean right = (j & 1) != 0;
                boolean top = (j & 2) >> 1 == 0;
                // rowSize is an 8-pixel border in UV, about 0.0061 by 0.0071. miniScreenPadding is
                // about 0.2393 wide (one mini column) by 0.1571 high.
                float[] rowSize = new float[] {8.0f / textureSize[0], 8.0f / textureSize[1]};
                float[] miniScreenOffset = computeMiniScreenOffset(miniScreenAspect);
                float[] miniScreenPadding = new float[] {
                        (1.0f - (64.0f - 8.0f) / textureSize[0]) / 4.0f,
                        (1.0f - (56.0f - 8.0f) / textureSize[1] - computeMiniScreenOffset(miniScreenAspect)[1]) / 2.0f
                };
                float u;
                float v;
                // True only for i = 0, the main screen.
                if (j + i * 4 < 4) {
                    // NOTE: Main screen
                    u = rowSize[0] * 2.0f + ((right) ? miniScreenOffset[0] : 0.0f);
                    // Example: the main screen spans u ≈ 0.0122 to 0.9878 and v ≈ 0.1786 to
                    // 0.8214, before the 1 - v inversion.
                    v = rowSize[1] * 3.0f + ((top) ? 0.0f : miniScreenOffset[1]) + miniScreenPadding[1];
                } else {
                    // NOTE: Mini screens
                    boolean lower = (i <= 4);
                    int col = (i - 1) % 4;
                    float rowOffset = ((lower) ? rowSize[1] * 4.0f : rowSize[1] * 2.0f);
                    // Example: screen 1 is col 0, so u runs from about 0.0122 to 0.2515.
                    u = rowSize[0] * (col + 2) + miniScreenPadding[0] * ((right) ? (col + 1) : col);
                    v = rowOffset    + miniScreenPadding[1] * ((top) ? ((lower) ? 1 : 0) : ((lower) ? 2 : 1)) + ((lower) ? miniScreenOffset[1] : 0.0f);
                }
                int flip;
                // Swaps j = 2 and j = 3 so the texture corners follow the same order as the
                // positions: vertices 0 and 1 share one v, 2 and 3 the other, and 1 and 2 the
                // right u.
                if (j == 3) {
                    flip = 2;
                } else if (j == 2) {
                    flip = 3;
                } else {
                    flip = j;
                }
                int vertIdx = (vert + flip) * 2 + 0;
                texCoords[vertIdx + 0] = u;
                texCoords[vertIdx + 1] = 1.0f - v;
            }
        }

    }

    public float[] getMiniScreenScale() {
        return miniScreenScale;
    }

    public int getMiniScreenCount() {
        return miniScreenCount;
    }

    @Override
    public void buildPositions() {
        vertexPositions = new float[vertexCount * 3];

        viewSize = new float[2];
        // 2·tan(30°) ≈ 1.1547 is the view height at distance 1, matching the z = -1 of every quad;
        // at 16:9 the width is ≈ 2.0528.
        viewSize[1] = (float) Math.tan(Math.toRadians(60) / 2.0) * 2.0f;
        viewSize[0] = viewSize[1] * (GeometryPresets.screenAspect[0] / GeometryPresets.screenAspect[1]);
        if (orientation == Orientation.Auto) {
            float screenCurrentAspect = viewSize[0] / viewSize[1];
            float screenNewAspect = GeometryPresets.referenceAspect[0] / GeometryPresets.referenceAspect[1];
            // Horizontal is chosen only when the reference aspect exceeds the screen aspect by
            // more than 0.01. With both at 16:9 the difference is 0, so the result is Vertical.
            orientation = (screenNewAspect - screenCurrentAspect > 0.01f) ? Orientation.Horizontal :  Orientation.Vertical;
        }

        // Called after orientation is resolved, so listeners never receive Auto from here.
        notifyListeners();

        float initialX, endX;
        float startY, initialY;
        float[] firstMiniScreenPos;
        if (orientation == Orientation.Vertical) {
            // Example with size 0.3: the main quad is ≈ 1.4370 wide and 0.8083 high, spans x from
            // -1.0264 to 0.4106 and is centered on y; the minis start at the top of the view,
            // right of the main quad.
            float mainScreenOffset = viewSize[0] * (1.0f - miniScreenSize[0]);
            float verticalOffset = mainScreenOffset * (GeometryPresets.referenceAspect[1] / GeometryPresets.referenceAspect[0]);
            initialX = -viewSize[0] * 0.5f;
            endX = initialX + mainScreenOffset;
            initialY = +verticalOffset * 0.5f;
            startY = -initialY;
            firstMiniScreenPos = new float[]{endX, viewSize[1] * 0.5f};
        } else {
            // Example with size 0.14: the main quad is ≈ 1.7654 wide and 0.9930 high, centered on
            // x and touching the top; the minis start at the left edge, just below the main quad.
            float mainScreenOffset = viewSize[1] * (1.0f - miniScreenSize[1]);
            float horizontalOffset = mainScreenOffset * (GeometryPresets.referenceAspect[0] / GeometryPresets.referenceAspect[1]);
            initialX = -horizontalOffset * 0.5f;
            endX = -initialX;
            initialY = viewSize[1] * 0.5f;
            startY = initialY - mainScreenOffset;
            firstMiniScreenPos = new float[]{-viewSize[0] * 0.5f, startY};
        }

        // The main quad runs counter-clockwise from lower-left: vertex 0 lower-left, 1
        // lower-right, 2 upper-right, 3 upper-left.
        vertexPositions[0] = initialX;
        vertexPositions[1] = startY;
        vertexPositions[2] = -1.0f;

        vertexPositions[3] = endX;
        vertexPositions[4] = startY;
        vertexPositions[5] = -1.0f;

        vertexPositions[6] = endX;
        vertexPositions[7] = initialY;
        vertexPositions[8] = -1.0f;

        vertexPositions[9] = initialX;
        vertexPositions[10] = initialY;
        vertexPositions[11] = -1.0f;

        // Mini screens, placed one after another in a column (vertical) or a row (horizontal)
        float[] screenPos = new float[] {firstMiniScreenPos[0], firstMiniScreenPos[1]};
        final float[] offsets = new float[] {0.0f, 0.0f};
        float[] iterOffsets;
        if (orientation == Orientation.Vertical) {
            offsets[0] = (viewSize[0]) * miniScreenSize[0];
            // Mini size in Vertical at the defaults: width ≈ 0.6158 and height ≈ 0.3464, so each
            // next mini moves down by one height.
            offsets[1] = offsets[0] * (miniScreenAspect[1] / miniScreenAspect[0]);
            iterOffsets = new float[] {0.0f, -offsets[1]};
        } else {
            offsets[1] = (viewSize[1]) * miniScreenSize[1];
            offsets[0] = offsets[1] * (miniScreenAspect[0] / miniScreenAspect[1]);
            iterOffsets = new float[] {offsets[0], 0.0f};
        }
        // screenOffset holds the offsets array itself, so it reports the mini quad width and
        // height.
        screenOffset = offsets;
        // Example: in Vertical at the defaults both entries are ≈ 3.333.
        miniScreenScale = new float[]{viewSize[0] / offsets[0], viewSize[1] / offsets[1]};

        for (int i = 1; i < getScreenCount(); i++) {
            // screenPos is each mini's top-left corner; its quad reaches right by offsets[0] and
            // down by offsets[1], with the vertex order of the main quad.
            int vert = (i * 4) * 3;
            vertexPositions[vert + 0] = screenPos[0];
            vertexPositions[vert + 1] = screenPos[1] - offsets[1];
            vertexPositions[vert + 2] = -1.0f;

            vertexPositions[vert + 3] = screenPos[0] + offsets[0];
            vertexPositions[vert + 4] = screenPos[1] - offsets[1];
            vertexPositions[vert + 5] = -1.0f;

            vertexPositions[vert + 6] = screenPos[0] + offsets[0];
            vertexPositions[vert + 7] = screenPos[1];
            vertexPositions[vert + 8] = -1.0f;

            vertexPositions[vert + 9] = screenPos[0];
            vertexPositions[vert + 10] = screenPos[1];
            vertexPositions[vert + 11] = -1.0f;
            screenPos[0] += iterOffsets[0];
            screenPos[1] += iterOffsets[1];
        }
    }


    @Override
    public void buildIndices() {
        indices = new short[getScreenCount() * 2 * 3];
        for (int i = 0; i < getScreenCount(); i++) {
            int idx = i * 6;
            // Two triangles per quad, (0, 1, 3) and (3, 1, 2), share the 1–3 diagonal.
            indices[idx + 0] = (short) (i * 4 + 0);
            indices[idx + 1] = (short) (i * 4 + 1);
            indices[idx + 2] = (short) (i * 4 + 3);
            indices[idx + 3] = (short) (i * 4 + 3);
            indices[idx + 4] = (short) (i * 4 + 1);
            indices[idx + 5] = (short) (i * 4 + 2);
        }

    }

    private float[] computeMiniScreenOffset(float[] miniScreenAspect) {
        // Gives the main-screen region in UV: 1280/1312 ≈ 0.9756 wide and a 1.6:0.9 height of 720
        // pixels, 720/1120 ≈ 0.6429.
        float screenSize = textureSize[0] - 32.0f;
        return new float[]{
                screenSize / textureSize[0],
                (screenSize * miniScreenAspect[1] / miniScreenAspect[0]) / textureSize[1]
        };
    }

    /**
     * Initializes one layer value per vertex.
     *
     * if layer == 1.0, vertex of the main screen (the first four vertices)
     * if layer == 2.0, vertex of a mini screen
     */
    @Override
    public float[] initVertexLayers() {
        vertexLayers = new float[vertexCount]; // 1 float per vertex
        // the first 4 vertices make up the main screen, the rest the mini screens
        for(int i = 0; i < 4; i++)
            vertexLayers[i] = 1.0f;
        for(int i = 4; i < vertexCount; i++)
            vertexLayers[i] = 2.0f;

        return vertexLayers;
    }

    public void addListener(YBVRSDKVideoPlayerManager.Listener playerListener) {
        YBVRLog.log("ControlRoomGeometryBuilder", "adding listener: " + playerListener);
        listeners.add(playerListener);
        // While still Auto, a new listener first hears the orientation on the next buildPositions.
        if (orientation != Orientation.Auto) {
            notifyListeners();
        }
    }
}
