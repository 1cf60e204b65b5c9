package com.privaza.ybvranalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorsafen.ybvr.YBVRHost;
import com.google.gvr.exoplayersupport.DefaultVideoPlayerFactory;
import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDevicePosition;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AnalyticsServer;

/** Analytics: a player's samples and the viewport changes, posted in bulks to the analytics server of the config. */
@RunWith(RobolectricTestRunner.class)
public class YBVRReporterHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each case gets its own reporter.
     */
    private final YBVRReporterHelper reporter = new YBVRReporterHelper();
    private AnalyticsServer analytics;

    @Before
    public void boot() throws Exception {
        YBVRHost.start();
        analytics = AnalyticsServer.start(0);
    }

    /** Starts the reporter on a config that points at the stand-in (set here: the reporter reads it as it starts). */
    private void monitor(String url, int bufferSize, int pace) {
        YBVRConfigManager.setConfigObject("analyticsPort", analytics.port());
        YBVRConfigManager.setConfigObject("analyticsBufferSize", bufferSize);
        YBVRConfigManager.setConfigObject("reportingPace", pace);
        YBVRConfigManager.setConfigObject("sameContentTimestampThreshold", 1);
        reporter.setContext(app);
        reporter.startMonitoring(url, "u1");
    }

    private List<String> received(String index) {
        // Each received document starts with its index name and a space, so this keeps one index's
        // documents, such as those starting "vpc_log ".
        return analytics.received.stream().filter(d -> d.startsWith(index + " ")).collect(Collectors.toList());
    }

    @After
    public void stop() {
        reporter.stopMonitoring();
        analytics.stop();
    }

    @Test
    public void aPlayingStreamIsSampledEachPaceAndAViewportChangeIsPostedOnceItsFormatPlays() throws Exception {
        String url = YBVRHost.url("/stream.mpd");
        DefaultVideoPlayerFactory factory = new DefaultVideoPlayerFactory();
        VideoExoPlayer player = (VideoExoPlayer) factory.createPlayer(app);
        reporter.setPlayer(player);
        YBVRDevicePosition position = new YBVRDevicePosition();
        // The view starts on viewport 0 of camera 1 at offset 0, so the later turn reads as a
        // change from 0 to 1.
        position.setCameraParameters(0, 0, 0, 0, 0, 1, 0);
        // A buffer of 1 posts each sample in its own bulk, sampled every 200 ms.
        monitor(url, 1, 200);
        factory.createRendererBuilder(app, 0, url, "1", "YBVR", false).init(player, 4096);
        // Waits until a sample names v0, viewport 0's format, as the representation playing.
        YBVRHost.waitFor(() -> received("ybvr_demo_analytics_001").stream().anyMatch(d -> d.contains("\"representation\":\"v0\"")));
        // The latest sample is checked, taken after v0 was seen, so its state is ready.
        String sample = received("ybvr_demo_analytics_001").get(received("ybvr_demo_analytics_001").size() - 1);
        for (String field : new String[] {"\"userId\":\"u1\",\"deviceId\":\"5d1f0c2a9b7e4368\"", "\"playerType\":\"exoplayer1\"",
                "\"state\":\"ready\",\"videoUrl\":\"" + url + "\",\"streamingProtocol\":\"dash\"", "\"camEnabledNumber\":1"}) {
            assertTrue(sample, sample.contains(field));
        }
        // The view turns to viewport 1; once a format of viewport 1 plays, the change is posted.
        position.setCameraParameters(90, 0, 0, 1, 1, 1, 0);
        YBVRHost.waitFor(() -> !received("vpc_log").isEmpty());
        // The first vpc_log document must be the 0-to-1 change, not marked as a camera change.
        String change = received("vpc_log").get(0);
        assertTrue(change, change.contains("\"viewportChange\":{\"startViewport\":0,\"endViewport\":1,"));
        assertTrue(change, change.contains("\"isCamChange\":false"));
        factory.destroyPlayer(player);
    }

    @Test
    public void bulksHoldBufferSizePairsAndSamplingStopsOnceThePositionRepeatsForTheThreshold() throws Exception {
        // Position is fixed at 5000 and state at 4, and bitrate listeners are ignored, so the
        // content timestamp never moves.
        reporter.setPlayer(new YBVRAnalyticsPlayer() {
            @Override public long getCurrentPosition() { return 5000; }
            @Override public int getTtRF() { return 0; }
            @Override public int getPlaybackState() { return 4; }
            @Override public String getPlayerType() { return EXOPLAYER_1; }
            @Override public void setBitrateListener(VideoExoPlayer.InfoListener infoListener) { }
        });
        // A buffer of 2 at a 100 ms pace. The fake player never loads this URL; the URL is only
        // reported.
        monitor("http://localhost/stuck.mpd", 2, 100);
        // 1 s at one sample each 100 ms: 10 samples, in 5 bulks of 2 pairs, then no more.
        YBVRHost.waitFor(() -> analytics.received.size() >= 10);
        // Another 500 ms at a 100 ms pace would add five samples if sampling had not stopped, so
        // the exact counts below show that it stopped.
        Thread.sleep(500);
        // Each bulk counts 4, that is two pairs for a buffer of 2; five bulks hold the 10 samples.
        assertEquals("[4, 4, 4, 4, 4]", analytics.bulks.toString());
        assertEquals(10, received("ybvr_demo_analytics_001").size());
        assertTrue(analytics.received.get(0).contains("\"contentTimeStamp\":5000,\"contentTimeStampDelta\":5001"));
        // From the second sample on, the repeated position gives a delta of 0.
        assertTrue(analytics.received.get(1).contains("\"contentTimeStamp\":5000,\"contentTimeStampDelta\":0"));
    }
}
