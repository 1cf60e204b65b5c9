/*
 * Builds a YBVRDashCameraSetup from the bundled signalling JSON and a manifest parsed with DTIs.
 * It checks each camera's name, id, geometries, viewport offset, viewport count and flatness, and
 * the camera id and highest bitrate looked up per format id. twoCameras is public and static
 * because other tests reuse it to get the same two cameras.
 */
package com.privaza.ybvrlib;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer.c.a.DTIs;
import com.google.android.exoplayer.c.a.pC0P;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class YBVRDashCameraSetupTest {

    /** The two-camera signalling JSON and manifest of src/test/resources/vr. */
    public static YBVRDashCameraSetup twoCameras() throws Exception {
        // Both streams are closed once the setup returns, so the parse and the setup must read
        // them within this block.
        try (InputStream json = YBVRDashCameraSetupTest.class.getResourceAsStream("/vr/stream.json");
             InputStream mpd = YBVRDashCameraSetupTest.class.getResourceAsStream("/vr/stream.mpd")) {
            JsonObject signalling = JsonParser.parseString(new String(json.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            pC0P manifest = new DTIs(null).parse("http://localhost/stream.mpd", mpd);
            return new YBVRDashCameraSetup(signalling, manifest);
        }
    }

    @Test
    public void camerasTakeTheirViewportsAndTheirFormatsHighestBitrate() throws Exception {
        YBVRDashCameraSetup setup = twoCameras();
        List<InternalDASHCamera> cameras = setup.getCameras();
        assertEquals("Court 1 [ACM] offset 0 of 18 flat false, Bench 2 [Plane] offset 18 of 1 flat true",
                describe(cameras.get(0)) + ", " + describe(cameras.get(1)));
        // v0..v17 are the viewports of camera 1, at 1 to 2.7 Mbit/s; v18 is camera 2's only one.
        assertEquals(1, setup.getCamIdForFormat("v17"));
        assertEquals(2, setup.getCamIdForFormat("v18"));
        // A format's lookup gives its camera's highest bitrate: v0 shares camera 1's 2,700,000,
        // and v18 alone sets camera 2's 2,800,000.
        assertEquals(2700000, setup.getCamMaxBitrateForFormat("v0"));
        assertEquals(2800000, setup.getCamMaxBitrateForFormat("v18"));
        // A format outside every camera, such as audio, gives camera id 0 and max bitrate -1.
        assertEquals(0, setup.getCamIdForFormat("audio"));
        assertEquals(-1, setup.getCamMaxBitrateForFormat("audio"));
    }

    private static String describe(InternalDASHCamera camera) {
        return camera.getName() + " " + camera.getId() + " " + camera.getGeometries() + " offset " + camera.getViewportOffset()
                + " of " + camera.getViewportsCount() + " flat " + camera.getIsFlat();
    }
}
