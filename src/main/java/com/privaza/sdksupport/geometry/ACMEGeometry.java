package com.privaza.sdksupport.geometry;

import com.privaza.ybvrlib.GeometryID;

/**
 * The extended ACM cube map: the ACM cube and texture layout, told apart from ACM by its own id and colour.
 */
public class ACMEGeometry extends AcmGeometryBuilder {

    public ACMEGeometry() {
        geometryType = GeometryID.ACME;
        style = GeometryPresets.acmeStyle;
    }
}
