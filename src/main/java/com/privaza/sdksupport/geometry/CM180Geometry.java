package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

/**
 * The cube map of 180-degree content: the CM32 cube and texture layout, told apart from CM32 by its own id and colour.
 */
public class CM180Geometry extends Cm32GeometryBuilder {

    public CM180Geometry() {
        geometryType = GeometryID.CM180;
        style = GeometryPresets.cm180Style;
    }
}
