package com.dorsafen.uk.jado.ExoPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.OTVVideoViewJobsTest;
import standin.LicenceServer;

/** The player jobs as JS drives them: the PlayerController view, then ExoPlayerController's methods. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerControllerTest {
    private HttpServer server;
    private LicenceServer licenceServer;
    private String base;
    private ReactInstanceManager host;
    private ExoPlayerController controller;
    private List<String> sent;

    /** Serves src/test/resources/media: master.m3u8 and clear.mpd (12 s), widevine.mpd (protected). */
    @Before
    public void setUp() throws Exception {
        // serve starts the media server, and base is its root URL with the bound port.
        server = OTVVideoViewJobsTest.serve();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        host = TestHost.start();
        // sent is the context's live list, so it grows as events arrive, and clearing it changes
        // what later checks see.
        sent = host.getCurrentReactContext().sent;
        controller = ExoPlayerController.getInstance();
        // res/raw/platformconfig points at the licence server on 8700; this one takes a free port
        licenceServer = new LicenceServer(0);
        ReflectionHelpers.setField(controller, "sspServerUrl", "http://localhost:" + licenceServer.getPort());
        ReflectionHelpers.setField(controller, "sspSSMServerUrl", "http://localhost:" + licenceServer.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Stopping goes through JS like everything else; idling afterwards runs the posted work
        // before the servers shut down.
        host.call("ExoPlayerController", "stop", "[false]");
        shadowOf(getMainLooper()).idle();
        licenceServer.stop();
        server.stop(0);
    }

    @Test
    public void playsAndTellsJsEachStateToTheEnd() throws Exception {
        play("master.m3u8", "");
        assertEquals("BUFFERING", states().get(0));
        JSONObject playing = last();
        // Five fields are folded into one string for a single assertion. The 12 s stream reports a
        // duration of 12000 in ms and a seekable end of 12.0 in seconds.
        assertEquals("PLAYING true false 12000 12.0", playing.getString("playerState") + " " + playing.getBoolean("initialPlayback")
                + " " + playing.getBoolean("isLive") + " " + playing.getString("duration") + " " + playing.getJSONObject("seekableRange").getDouble("end"));
        host.call("ExoPlayerController", "pause", "[]");
        assertEquals("PAUSED", state());
        host.call("ExoPlayerController", "play", "[]");
        // Up to 200 steps of 100 ms, 20 s on the looper clock, covers the rest of the 12 s stream.
        run(() -> state().equals("ENDED"), 200);
        List<String> states = states();
        // The last two states show STOPPED sent just before ENDED when the stream ends.
        assertEquals(List.of("STOPPED", "ENDED"), states.subList(states.size() - 2, states.size()));
    }

    @Test
    public void listsTheTracksAndSelectsThem() throws Exception {
        play("master.m3u8", "");
        // Track ids run on across kinds: audio is 1 and 2 and subtitles are 3 and 4, with type 0
        // for audio and 1 for subtitles.
        assertTrue(sent.contains("event audioTracksChanged {\"audioTracksChanged\":[{\"id\":1,\"language\":\"en\",\"type\":0},{\"id\":2,\"language\":\"de\",\"type\":0}]}"));
        assertTrue(sent.contains("event subtitleTracksChanged {\"subtitleTracksChanged\":[{\"id\":3,\"language\":\"en\",\"type\":1},{\"id\":4,\"language\":\"en\",\"type\":1}]}"));
        host.call("ExoPlayerController", "activateAudioTrack", "[2]");
        host.call("ExoPlayerController", "activateSubtitleTrack", "[3]");
        assertTrue(sent.contains("event audioTrackSelected {\"audioTrackSelected\":{\"idx\":2}}"));
        assertTrue(sent.contains("event subtitleTrackSelected {\"subtitleTrackSelected\":{\"idx\":3}}"));
        host.call("ExoPlayerController", "deactivateSubtitleTrack", "[3]");
        // Deactivating reports index -1. It is second to last because one more line follows it in
        // sent.
        assertEquals("event subtitleTrackSelected {\"subtitleTrackSelected\":{\"idx\":-1}}", sent.get(sent.size() - 2));
    }

    @Test
    public void seeksToSecondsAndLeavesTheViewItsSeekEvents() throws Exception {
        boolean[] viewSeekCompleted = {false};
        play("master.m3u8", "");
        // A listener set on the view after playback starts must still be called when the
        // controller seeks.
        ExoPlayerView.otvVideoView.setOnSeekCompleteListener(mp -> viewSeekCompleted[0] = true);
        // seekToTime takes seconds, so 6 is checked below as a currentTime of at least 6000 ms.
        host.call("ExoPlayerController", "seekToTime", "[6]");
        // Clearing first makes last() see only notifications sent after the seek.
        sent.clear();
        run(() -> viewSeekCompleted[0] && state().equals("PLAYING"), 100);
        assertTrue(last().optInt("currentTime") >= 6000);
    }

    @Test
    public void mutesAndUnmutes() throws Exception {
        play("master.m3u8", "");
        host.call("ExoPlayerController", "mute", "[]");
        assertEquals(0f, volume(), 0f);
        host.call("ExoPlayerController", "unmute", "[]");
        assertEquals(1f, volume(), 0f);
    }

    @Test
    public void theResolutionCapHoldsForTheNextStream() throws Exception {
        // The view is created before the cap is set, and play then creates it again with the same
        // tag 10.
        host.createView("PlayerController", 10, "{}");
        host.call("ExoPlayerController", "setResolutionCap", "[640, 360]");
        play("clear.mpd", "");
        // The cap set before playback holds for the stream played afterwards, shown by a video
        // height of 360.
        assertEquals(360, ExoPlayerView.mediaplayer.getVideoHeight());
    }

    @Test
    public void changeUrlStopsAndPlaysItThenAnotherUrlIsAChange() throws Exception {
        play("master.m3u8", "");
        sent.clear();
        // Switching with changeUrl sends STOPPED first and never a urlChanged event.
        host.call("ExoPlayerController", "changeUrl", "[\"" + base + "clear.mpd\", 0, \"\", false]");
        run(() -> state().equals("PLAYING"), 100);
        assertEquals("STOPPED", states().get(0));
        assertFalse(sent.toString().contains("urlChanged"));
        // playContentFromUrl with a new URL is the call that reports urlChanged. The JSON encoder
        // escapes each slash, hence the replace.
        host.call("ExoPlayerController", "playContentFromUrl", "[0, \"" + base + "master.m3u8\", 0, \"\", false]");
        assertTrue(sent.contains("event urlChanged {\"urlChanged\":\"" + (base + "master.m3u8").replace("/", "\\/") + "\"}"));
    }

    @Test
    public void loopsWhenAsked() throws Exception {
        host.call("ExoPlayerController", "setLooping", "[true]");
        play("master.m3u8", "");
        // First wait until playback passes 10 s of the 12 s stream, then until it is playing again
        // below 5 s, which only a jump back to the start gives.
        run(() -> last().optInt("currentTime") > 10000, 150);
        run(() -> state().equals("PLAYING") && last().optInt("currentTime") < 5000, 100);
        assertFalse(states().contains("ENDED"));
    }

    @Test
    public void aStreamThatIsNoneFailsWithItsCodesAndAMissingOneIsOnlyLogged() throws Exception {
        // seg.m4s is a single segment rather than a playable stream, so playback fails with the
        // codes checked next.
        play("seg.m4s", "");
        runUntilFailed(-1007, 1);
        List<Integer> errors = new ArrayList<>();
        // From here on, errors reaching the view's listener are collected, so the missing stream's
        // code can be seen even though it does not reach JS.
        ExoPlayerView.otvVideoView.setOnErrorListener((mp, what, extra) -> errors.add(extra));
        host.call("ExoPlayerController", "playContentFromUrl", "[0, \"" + base + "missing.m3u8\", 0, \"\", false]");
        run(() -> errors.contains(-1004), 100);
        // Only the first stream's failure reached JS as FAILED; the missing one stopped at the
        // view listener.
        assertEquals(1, states().stream().filter("FAILED"::equals).count());
    }

    @Test
    public void aProtectedStreamAsksTheLicenceServerWithTheTokenAndFailsOnItsRefusal() throws Exception {
        play("widevine.mpd", "content-token");
        runUntilFailed(LicenceServer.ERROR_CODE, OTVMediaPlayer.MEDIA_ERROR_SSP);
        LicenceServer.Request request = licenceServer.getRequests().get(0);
        // Path, token header and tenant header are checked in one string, and the headers print as
        // lists, hence the brackets.
        assertEquals("/tenant/wvls/contentlicenseservice/v1/licenses [content-token] [tenant]",
                request.path + " " + request.headers.get("nv-authorizations") + " " + request.headers.get("nv-tenant-id"));
    }

    @Test
    public void withSsmTheSessionSetupComesFirst() throws Exception {
        ReflectionHelpers.setField(controller, "isSSMEnabled", true);
        play("widevine.mpd", "content-token");
        assertEquals("/tenant/ssm/v1/sessions/setup", licenceServer.getRequests().get(0).path);
        // the refused setup reaches JS as -1352 when the player's error listener is set before the answer comes,
        // else through the key request that it fails
        assertTrue(states().contains("FAILED"));
    }

    @Test
    public void withAdsTheContentWaitsForTheAdServiceThenPlays() throws Exception {
        ReflectionHelpers.setField(controller, "isAdEnabled", true);
        host.createView("PlayerController", 10, "{}");
        host.call("ExoPlayerController", "setAdUrl", "[\"" + base + "ads.xml\"]");
        host.call("ExoPlayerController", "playContentFromUrl", "[0, \"" + base + "master.m3u8\", 0, \"\", false]");
        // Reaches the inner ExoPlayer through two fields by name. Its playWhenReady being false
        // shows the content held back until the ad service answers.
        Object exoPlayer = ReflectionHelpers.getField(ReflectionHelpers.getField(ExoPlayerView.otvVideoView, "mPlayer"), "mSimpleExoPlayer");
        assertFalse(ReflectionHelpers.getField(exoPlayer, "playWhenReady"));
        run(() -> state().equals("PLAYING"), 100);
    }

    /** Creates the view, as JS does first, and plays the stream to its first PLAYING (or for 5 s). */
    private void play(String path, String token) throws Exception {
        host.createView("PlayerController", 10, "{}");
        host.call("ExoPlayerController", "playContentFromUrl", "[0, \"" + base + path + "\", 0, \"" + token + "\", false]");
        // Returns on FAILED as well as PLAYING, so failing streams come back here too. run fails
        // if neither arrives within 100 steps.
        run(() -> states().contains("PLAYING") || states().contains("FAILED"), 100);
    }

    private void runUntilFailed(int error, int errorCode) throws InterruptedException {
        // Matches the exact notification line, where both codes are sent as strings.
        run(() -> sent.contains("event playerNotification {\"playerNotification\":{\"playerState\":\"FAILED\",\"error\":\""
                + error + "\",\"errorCode\":\"" + errorCode + "\"}}"), 100);
    }

    private float volume() {
        // Reads the volume field of the inner ExoPlayer directly instead of asking the controller.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ExoPlayerView.mediaplayer, "mSimpleExoPlayer"), "volume");
    }

    /** The playerNotification maps sent to JS so far. */
    private List<JSONObject> notifications() {
        List<JSONObject> notifications = new ArrayList<>();
        // Iterating over a copy means additions to sent during the loop cannot disturb it.
        for (String line : new ArrayList<>(sent)) {
            if (line.startsWith("event playerNotification ")) {
                try {
                    // 25 is the length of the prefix "event playerNotification ", so the substring
                    // is just the JSON.
                    notifications.add(new JSONObject(line.substring(25)).getJSONObject("playerNotification"));
                } catch (JSONException e) {
                    // A malformed line fails the test rather than being skipped.
                    throw new AssertionError(e);
                }
            }
        }
        return notifications;
    }

    private List<String> states() {
        return notifications().stream().map(n -> n.optString("playerState")).collect(Collectors.toList());
    }

    private String state() {
        return last().optString("playerState");
    }

    private JSONObject last() {
        List<JSONObject> notifications = notifications();
        // With no notification yet, the empty object makes state() return an empty string and
        // optInt return 0.
        return notifications.isEmpty() ? new JSONObject() : notifications.get(notifications.size() - 1);
    }

    /** Runs the main looper's clock 100 ms a step, in some real time for loads and the status timer, until the condition holds. */
    private static void run(BooleanSupplier condition, int steps) throws InterruptedException {
        // The condition is checked before each step, so one that already holds takes no step. The
        // 20 ms of real sleep lets background loads progress between clock advances.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition still does not hold after the last step.
        assertTrue(condition.getAsBoolean());
    }
}
