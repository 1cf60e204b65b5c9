/*
 * Drives YBVRViewEvaluator with the bundled signalling JSON, 19 made-up formats and queues of
 * one-second chunks. Before each evaluate call it writes the viewport, camera and offset into the
 * shared YBVRDevicePosition. Each call fills an omdw.e8UM: its e8UM_3 carries the picked format's
 * id, and its FHMb and e8UM show how much of the queue is kept or reloaded. isCameraChange tells
 * whether a camera switch is still pending. The cases cover picking by viewport, picking in a
 * later period, and trimming the queue on viewport and camera changes.
 */
package com.privaza.ybvr360video;

import static org.junit.Assert.assertEquals;

import com.dorsafen.uk.jado.TestHost;
import com.google.android.exoplayer.b.B58o;
import com.google.android.exoplayer.b.omdw;
import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.i.BG19;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDevicePosition;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YBVRViewEvaluatorTest {
    /** v0..v18 as the chunk source hands them: by decreasing bitrate. */
    private final y1OK[] formats = new y1OK[19];
    /**
     * The same position object is handed to every evaluator built here. The evaluator reads the
     * camera parameters written into it before each call.
     */
    private final YBVRDevicePosition position = new YBVRDevicePosition();
    /**
     * Built by start and built again in the period case, each time on the signalling it has just
     * read.
     */
    private YBVRViewEvaluator evaluator;

    /**
     * Drops the config instance, fills the formats and builds the evaluator from the bundled JSON.
     * It returns that JSON so a case can edit it and build a second evaluator.
     */
    private JsonObject start() throws Exception {
        TestHost.dropInstance(YBVRConfigManager.class);
        // Storing at index 18 − i puts v18 (2,800,000 bit/s) first and v0 (1,000,000) last. For
        // example, formats[14] is v4 at 1,000,000 + 4 × 100,000 = 1,400,000.
        for (int i = 0; i < 19; i++) {
            formats[18 - i] = new y1OK("v" + i, "video/mp4", 1920, 1080, 30, -1, -1, 1000000 + 100000 * i, null, null);
        }
        try (InputStream json = getClass().getResourceAsStream("/vr/stream.json")) {
            JsonObject signalling = JsonParser.parseString(new String(json.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            evaluator = new YBVRViewEvaluator(new BG19(null, null), position, signalling, true);
            return signalling;
        }
    }

    /** The queue: one-second chunks of viewport 4's format from 0 s, chosen for the camera at offset 0. */
    private List<B58o> queue(int chunks) {
        List<B58o> queue = new ArrayList<>();
        // Times are in microseconds: chunk 2 spans 2,000,000 to 3,000,000.
        for (int i = 0; i < chunks; i++) queue.add(new B58o("v4/" + i, formats[14], 0, i * 1000000L, (i + 1) * 1000000L, i, 0));
        return queue;
    }

    /**
     * Puts the given viewport in both the selected and gazed slots, with the three angles at 0. It
     * then evaluates at playback position 0, with e8UM starting at the queue's length.
     */
    private omdw.e8UM evaluate(int viewport, int camera, int offset, List<B58o> queue) {
        position.setCameraParameters(0, 0, 0, viewport, viewport, camera, offset);
        omdw.e8UM evaluation = new omdw.e8UM();
        evaluation.e8UM = queue.size();
        evaluator.evaluate(queue, 0, formats, evaluation);
        return evaluation;
    }

    @Test
    public void onlyTheSelectedViewportsFormatsArePicked() throws Exception {
        start();
        // On camera 1, viewport n picks format vn; viewport 18 belongs to camera 2 at offset 18.
        assertEquals("v1", evaluate(1, 1, 0, queue(0)).e8UM_3.e8UM);
        assertEquals("v7", evaluate(7, 1, 0, queue(0)).e8UM_3.e8UM);
        assertEquals("v18", evaluate(18, 2, 18, queue(0)).e8UM_3.e8UM);
    }

    @Test
    public void fromALaterPeriodsStartInSecondsItsViewportsFormatsArePicked() throws Exception {
        JsonObject signalling = start();
        // a second period, from 5 s to 10 s, whose viewport i has the first period's format of viewport 18 - i
        JsonArray viewports = signalling.getAsJsonArray("viewports"), later = new JsonArray(), periods = new JsonArray();
        for (int i = 18; i >= 0; i--) later.add(viewports.get(i));
        JsonObject first = new JsonObject(), second = new JsonObject();
        first.add("viewports", viewports);
        second.addProperty("start", 5);
        second.addProperty("end", 10);
        second.add("viewports", later);
        periods.add(first);
        periods.add(second);
        signalling.add("periods", periods);
        evaluator = new YBVRViewEvaluator(new BG19(null, null), position, signalling, true);
        position.setCameraParameters(0, 0, 0, 1, 1, 1, 0);
        omdw.e8UM evaluation = new omdw.e8UM();
        // 6,000,000 µs is 6 s, inside the second period's 5 to 10 s. Viewport 1 there has the
        // first period's viewport 18 − 1 = 17, so v17 is picked.
        evaluator.evaluate(queue(0), 6000000, formats, evaluation);
        assertEquals("v17", evaluation.e8UM_3.e8UM);
    }

    @Test
    public void aViewportChangeSubstitutesTheQueuedChunksOfTheOldViewport() throws Exception {
        start();
        omdw.e8UM evaluation = evaluate(1, 1, 0, queue(3));
        // The chunk playing stays; those after it are loaded again in viewport 1's format; the queue is kept.
        assertEquals("1 3 v1 false", evaluation.FHMb + " " + evaluation.e8UM + " " + evaluation.e8UM_3.e8UM + " " + evaluator.isCameraChange());
        // Viewport 4 matches the queued v4 chunks, so nothing is substituted and FHMb and e8UM are
        // both 3.
        evaluation = evaluate(4, 1, 0, queue(3));
        assertEquals("3 3", evaluation.FHMb + " " + evaluation.e8UM);
    }

    @Test
    public void aCameraChangeCutsTheQueueUntilItsHeadIsOfTheNewCamera() throws Exception {
        start();
        // The queued chunks are of offset 0 while camera 2 at offset 18 is asked for. The queue is
        // cut to its head, and the change stays pending.
        omdw.e8UM evaluation = evaluate(18, 2, 18, queue(3));
        assertEquals("1 1 v18 true", evaluation.FHMb + " " + evaluation.e8UM + " " + evaluation.e8UM_3.e8UM + " " + evaluator.isCameraChange());
        List<B58o> queue = queue(1);
        // Marking the lone chunk's DTIs with the new offset 18 makes the head belong to camera 2,
        // which ends the pending change.
        queue.get(0).DTIs = 18;
        evaluate(18, 2, 18, queue);
        assertEquals(false, evaluator.isCameraChange());
    }
}
