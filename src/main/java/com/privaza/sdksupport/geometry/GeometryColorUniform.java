package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

/**
 * Pairs a geometry id and color with their shader uniform names. The two locations are filled in
 * by GeometryManager.setupProgram.
 */
public class GeometryColorUniform {
    /** The name of the color uniform. */
    private String colorUniformName;

    /** The name of the id uniform. */
    private String idUniformName;

    /** The id value. */
    private int id;

    /** The color value. */
    private float[] color;

    /** The location of the color uniform. */
    public int colorLocation;

    /** The location of the id uniform. */
    public int idLocation;

    /**
     * The color array is kept, not copied, so later edits reach the next draw. If the id's
     * toString gives "APPE", the names are "uAPPEColor" and "uAPPEID".
     */
    public GeometryColorUniform(GeometryID id, float[] color) {
        this.color = color;
        this.id = id.getValue();
        this.colorUniformName = "u" + id.toString() + "Color";
        this.idUniformName = "u" + id.toString() + "ID";
    }

    /**
     * Returns the name of the id uniform.
     *
     * @return the name of the id uniform.
     */
    public String getIdUniformName() {
        return idUniformName;
    }

    /**
     * Returns the id value of the geometry.
     *
     * @return the id value of the geometry.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the color of the geometry.
     *
     * @return the color of the geometry.
     */
    public float[] getColor() {
        return color;
    }

    /**
     * Returns the name of the color uniform.
     *
     * @return the name of the color uniform.
     */
    public String getColorUniformName() {
        return colorUniformName;
    }
}
