/*
 * Holds shared constants and mutable statics for the geometry builders: small vectors, aspect
 * ratios, and one color style per GeometryID. screenAspect and referenceAspect are public
 * non-final arrays that ControlRoomGeometry reads inside buildPositions, so changing them
 * beforehand changes the view width and the Auto orientation choice.
 */
package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class GeometryPresets {
    public static final float[] zeroVec3 = new float[] {0.0f, 0.0f, 0.0f};
    // Scales the cube texture fractions; with 1, 1 they stay as computed.
    public static final float[] unitVec2 = new float[] {1.0f, 1.0f};
    public static final float[] blackVec4 = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
    // Width:height of the display; ControlRoomGeometry multiplies the view height by [0]/[1] to
    // get the view width.
    public static float[] screenAspect = new float[] { 16.f, 9.f };
    // Aspect the control room main screen is built at; Auto picks Horizontal only when this
    // exceeds screenAspect by more than 0.01.
    public static float[] referenceAspect = new float[] { 16.f, 9.f };

    // Each style pairs a GeometryID with an RGBA color whose four components run from 0 to 1.
    public static GeometryColorUniform equirectangularStyle = new GeometryColorUniform(GeometryID.Equirectangular, new float[]{1.0f, 0.0f, 1.0f, 1.0f});
    public static GeometryColorUniform cm32Style = new GeometryColorUniform(GeometryID.CM32, new float[]{0.0f, 0.0f, 0.0f, 1.0f});

    public static GeometryColorUniform acmStyle = new GeometryColorUniform(GeometryID.ACM, new float[]{1.0f, 0.0f, 0.0f, 1.0f});
    public static GeometryColorUniform acmeStyle = new GeometryColorUniform(GeometryID.ACME, new float[]{0.0f, 1.0f, 0.0f, 1.0f});
    public static GeometryColorUniform cm180Style = new GeometryColorUniform(GeometryID.CM180, new float[]{0.0f, 0.0f, 1.0f, 1.0f});
    public static GeometryColorUniform equidomeStyle = new GeometryColorUniform(GeometryID.Equidome, new float[]{0.0f, 1.0f, 1.0f, 1.0f});
    public static GeometryColorUniform planeStyle = new GeometryColorUniform(GeometryID.Plane, new float[]{1.0f, 1.0f, 0.0f, 1.0f});
    public static GeometryColorUniform appStyle = new GeometryColorUniform(GeometryID.APP, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
    public static GeometryColorUniform appeStyle = new GeometryColorUniform(GeometryID.APPE, new float[]{0.0f, 0.0f, 0.5f, 1.0f});
    public static GeometryColorUniform ap3Style = new GeometryColorUniform(GeometryID.AP3, new float[]{0.0f, 0.5f, 0.0f, 1.0f});
    public static GeometryColorUniform controlRoomStyle = new GeometryColorUniform(GeometryID.ControlRoom, new float[]{0.5f, 0.0f, 0.0f, 1.0f});

    // Double-brace initialization builds an anonymous ArrayList subclass holding the eleven style
    // instances above. Reassigning one of those fields later leaves the old instance in this list.
    public static ArrayList<GeometryColorUniform> allStyles = new ArrayList<GeometryColorUniform>() {{
        add(equirectangularStyle);
        add(cm32Style);
        add(acmStyle);
        add(acmeStyle);
        add(cm180Style);
        add(equidomeStyle);
        add(planeStyle);
        add(appStyle);
        add(appeStyle);
        add(ap3Style);
        add(controlRoomStyle);
    }};

}
