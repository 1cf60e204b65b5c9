package com.privaza.sdksupport.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsafen.uk.jado.TestHost;
import com.privaza.ybvrlib.GeometryID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryBuildersTest {

    @Test
    public void eachGeometryBuildsAConsistentMeshOfItsShapeInItsColour() throws Exception {
        TestHost.dropInstance(GeometryManager.class);
        // No control-room config: the control room is its main screen alone.
        GeometryManager manager = GeometryManager.create(null);
        ArrayList<GeometryID> ids = new ArrayList<>(Arrays.asList(GeometryID.values()));
        ids.remove(GeometryID.Unknown);
        manager.buildGeometries(ids);
        StringBuilder shapes = new StringBuilder();
        for (GeometryID id : ids) {
            BaseGeometry mesh = manager.getGeometry(id);
            assertEquals(id, mesh.geometryType);
            int n = mesh.vertexCount;
            assertEquals(id + " arrays", Arrays.asList(3 * n, 2 * n, 4 * n, n, mesh.indexCount), Arrays.asList(mesh.vertexPositions.length,
                    mesh.texCoords.length, mesh.vertexColors.length, mesh.vertexLayers.length, mesh.indices.length));
            for (short index : mesh.indices) assertTrue(id + " index " + index, index >= 0 && index < n);
            for (float t : mesh.texCoords) assertTrue(id + " texture " + t, t >= 0 && t <= 1);
            assertArrayEquals(mesh.style.getColor(), Arrays.copyOfRange(mesh.vertexColors, 4 * n - 4, 4 * n), 0);
            double near = Double.MAX_VALUE, far = 0;
            for (int v = 0; v < n; v++) {
                double r = Math.sqrt(Math.pow(mesh.vertexPositions[3 * v], 2) + Math.pow(mesh.vertexPositions[3 * v + 1], 2)
                        + Math.pow(mesh.vertexPositions[3 * v + 2], 2));
                near = Math.min(near, r);
                far = Math.max(far, r);
            }
            // Where the control room's screen stands depends on the orientation it was last laid out in.
            if (id != GeometryID.ControlRoom) {
                shapes.append(String.format(Locale.US, "%s %d/%d %.2f-%.2f layer %.0f%n", id, n, mesh.indexCount, near, far, mesh.vertexLayers[0]));
            }
        }
        // Spheres and domes at radius 5 (the patches of APP and APPE a little inside), cubes with their corners at
        // 5 on each axis, a flat screen in front; the control room's screen is drawn on layer 1.
        assertEquals("Equirectangular 2145/12288 5.00-5.00 layer 0\n"
                + "CM32 24/36 8.66-8.66 layer 0\n"
                + "ACM 24/36 8.66-8.66 layer 0\n"
                + "ACME 24/36 8.66-8.66 layer 0\n"
                + "CM180 24/36 8.66-8.66 layer 0\n"
                + "Equidome 1225/6912 5.00-5.00 layer 0\n"
                + "Plane 4/6 1.54-1.54 layer 0\n"
                + "APP 5578/32256 4.97-5.00 layer 0\n"
                + "APPE 5578/32256 4.97-5.00 layer 0\n"
                + "AP3 4972/27648 5.00-5.00 layer 0\n", shapes.toString());
        assertEquals(1, manager.getGeometry(GeometryID.ControlRoom).vertexLayers[0], 0);
    }
}
