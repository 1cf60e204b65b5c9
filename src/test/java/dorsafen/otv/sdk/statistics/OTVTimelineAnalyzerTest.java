/*
 * Builds an event timeline by hand, installs it as the shared instance that OTVTimelineAnalyzer's
 * static methods read, and checks the startup and zap durations, in milliseconds, derived from it.
 * URLs are stored in each event's extra JSON, and tearDown clears the injected instance.
 */
package dorsafen.otv.sdk.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OTVTimelineAnalyzerTest {
    private final List<OTVEvent> events = new ArrayList<>();

    @After
    public void tearDown() {
        OTVEventTimeline.injectOTVEventTimelineInstance(null);
    }

    @Test
    public void startupAndZapDurationsRunFromTheLastSetUrl() {
        // Startup runs from the later seturl for a, at 1500, to the first frame at 2300, giving
        // 800.
        add(1000, "PLAYBACK", "seturl", "a");
        add(1500, "PLAYBACK", "seturl", "a");
        add(1700, "MANIFEST_DL", "network_complete", "a");
        add(2300, "PLAYBACK", "firstframe", null);
        add(2800, "PLAYBACK", "stop", null);
        // For b, startup takes the first frame after its seturl, 3400 − 3000 = 400, while the zap
        // ends at b's last first frame: 3600 − 2800 = 800.
        add(3000, "PLAYBACK", "seturl", "b");
        add(3400, "PLAYBACK", "firstframe", null);
        add(3600, "PLAYBACK", "firstframe", null);
        OTVEventTimeline timeline = new OTVEventTimeline();
        timeline.injectTimelineList(events);
        OTVEventTimeline.injectOTVEventTimelineInstance(timeline);

        assertEquals("[Pair{http://h/a 800}, Pair{http://h/b 400}]",
                OTVTimelineAnalyzer.getStartupTimeDurations().toString());
        assertEquals("[800]", OTVTimelineAnalyzer.getStartupTimeDurations("http://h/a").toString());
        // Counts five events for a: both seturls, the manifest event, the first frame and the
        // stop.
        assertEquals(5, OTVTimelineAnalyzer.getStreamEventDetails("http://h/a").size());
        // From a's stop to b's last first frame.
        assertEquals(800, OTVTimelineAnalyzer.getZapDuration("http://h/a", "http://h/b"));
        // A zap to a URL that never appears gives −1.
        assertEquals(-1, OTVTimelineAnalyzer.getZapDuration("http://h/a", "http://h/c"));
    }

    @Test
    public void zapRunsFromTheOldStreamsStopNotTheNewOnes() {
        // setVideoPath records the new seturl before it stops the old stream.
        add(1000, "PLAYBACK", "seturl", "a");
        add(1400, "PLAYBACK", "firstframe", null);
        add(5000, "PLAYBACK", "seturl", "b");
        add(5001, "PLAYBACK", "stop", null);
        add(5600, "PLAYBACK", "firstframe", null);
        add(9000, "PLAYBACK", "stop", null);
        OTVEventTimeline timeline = new OTVEventTimeline();
        timeline.injectTimelineList(events);
        OTVEventTimeline.injectOTVEventTimelineInstance(timeline);

        // The stop at 5001 belongs to a even though it follows b's seturl, so the zap is 5600 −
        // 5001 = 599; the later stop at 9000 plays no part.
        assertEquals(599, OTVTimelineAnalyzer.getZapDuration("http://h/a", "http://h/b"));
    }

    private void add(long time, String type, String command, String url) {
        // Events without a URL carry no extra JSON.
        events.add(new OTVEvent(new Date(time), type, command,
                url == null ? null : OTVEvent.buildEventExtraJson("http://h/" + url, null)));
    }
}
