/*
 * Builds the video and audio renderers for a DASH stream in stages, each started by a callback.
 * init starts a manifest fetch, either straight from videoUrl or from the URL that a
 * YouTubeDashInfo task produces. onSingleManifest stores the manifest; when its live flag is set
 * and it carries a timing element, a clock offset is resolved first through onTimestampResolved or
 * onTimestampError. buildRenderers then downloads a signaling JSON on a thread pool, and
 * processFinish parses it and calls resumeBuildingRenderers, which sizes buffers, sets up DRM if
 * needed, tells listeners the camera setup and hands the renderers to the player. cancel sets a
 * flag that makes each later callback return before doing any work.
 */
package com.google.gvr.exoplayersupport.sample;

import android.content.Context;
import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.c.FHMb;
import com.google.android.exoplayer.c.a.UxZm;
import com.google.android.exoplayer.c.a.c4pN;
import com.google.android.exoplayer.c.a.e8UM;
import com.google.android.exoplayer.c.a.oK3K;
import com.google.android.exoplayer.c.a.pC0P;
import com.google.android.exoplayer.d.DTIs;
import com.google.android.exoplayer.d.aKYo;
import com.google.android.exoplayer.i.BG19;
import com.google.android.exoplayer.i.XdJ4;
import com.google.android.exoplayer.j.B58o;
import com.google.android.exoplayer.j.bSbq;
import com.google.gvr.exoplayersupport.AsyncRendererBuilder;
import com.google.gvr.exoplayersupport.VideoPlayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaza.ybvr360video.YBVRViewEvaluator;
import com.privaza.ybvranalytics.YBVRAnalyticsDataCollector;
import com.privaza.ybvrlib.YBVRAsyncDownloader;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDashCameraSetup;
import com.privaza.ybvrlib.YBVRDevicePosition;
import com.privaza.ybvrlib.YBVRLog;
import com.privaza.ybvrlib.YBVRUnityConfigBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A {@link AsyncRendererBuilder} for DASH.
 */
public final class DASHAsyncRendererBuilder implements AsyncRendererBuilder, bSbq.FHMb<pC0P>, c4pN.Dt5m, YBVRAsyncDownloader.AsyncResponse {

    /**
     * Called from resumeBuildingRenderers with the new camera setup, before the renderers reach
     * the player, so listeners can react before playback starts.
     */
    public interface Listener {
        void onCamerasInfoAvailable(YBVRDashCameraSetup cameraSetup);
    }

    /**
     * Used as the manifest URL on the non-YouTube path, and always as the base for the signaling
     * JSON URL.
     */
    private String videoUrl;
    private String contentId;
    private String providerId;
    private boolean requiresSecurePlayback;
    private YBVRDashCameraSetup cameraSetup;

    private ArrayList<Listener> listeners;

    private static final String TAG = "DASHAsyncRendererBuilder";

    /**
     * 64 KiB; the audio buffer is 54 of these, 54 * 65536 = 3,538,944 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int VIDEO_BUFFER_SEGMENTS = 200;
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    /**
     * Static but reassigned in every constructor from the "liveEdgeLatency" config value, so all
     * instances share whatever the most recently built one read.
     */
    private static int LIVE_EDGE_LATENCY_MS = 3000; // overrideable

    private static final int SECURITY_LEVEL_UNKNOWN = -1;
    private static final int SECURITY_LEVEL_1 = 1;
    private static final int SECURITY_LEVEL_3 = 3;

    private final Context context;
    private String userAgent;

    private VideoExoPlayer player;
    private bSbq<pC0P> manifestFetcher;
    private WidevineTestMediaDrmCallback drmCallback;
    private pC0P manifest;
    private XdJ4 manifestDataSource;
    /**
     * Checked at the start of every async callback; once true, no stage after it runs.
     */
    private boolean canceled;
    /**
     * Stays 0 unless a live manifest's timing element resolves; both chunk sources receive it.
     */
    private long elapsedRealtimeOffset;

    private YBVRDevicePosition devicePosition;

    /**
     * Compared against each representation's e8UM.Dt5m; only a value above 0 turns on the
     * selection loop in resumeBuildingRenderers.
     */
    private int targetResolution;

    public DASHAsyncRendererBuilder(Context context, String userAgent, String masterFile, String contentId, String providerId, boolean requiresSecurePlayback) {

        this.context = context;
        this.userAgent = userAgent;

        // An empty masterFile falls back to the "manifestFile" config entry; a null masterFile
        // throws here.
        if (masterFile.equals("")) {
            this.videoUrl = YBVRConfigManager.getConfigString("manifestFile", "http://www.google.com"); // too hacky
        } else {
            this.videoUrl = masterFile;
        }

        this.contentId = contentId;
        this.providerId = providerId;
        this.requiresSecurePlayback = requiresSecurePlayback;

        // Writing the static through this changes the value for every instance.
        this.LIVE_EDGE_LATENCY_MS = YBVRConfigManager.getConfigInt("liveEdgeLatency", 3000);

        listeners = new ArrayList<>();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void init(VideoPlayer player, int targetResolution) {
        this.player = (VideoExoPlayer) player;
        // One parser instance serves both fetch paths, so the anonymous task below can capture it.
        com.google.android.exoplayer.c.a.DTIs parser = new com.google.android.exoplayer.c.a.DTIs(null);
        manifestDataSource = new com.google.android.exoplayer.i.c4pN(context, null, userAgent, false);
        devicePosition = new YBVRDevicePosition();

        this.targetResolution = targetResolution;

        drmCallback = new WidevineTestMediaDrmCallback(contentId, providerId);

        final VideoExoPlayer theProvider = this.player;

        // The YouTube path resolves the manifest URL asynchronously; the fetch starts only in
        // onPostExecute, and only if that task was not canceled.
        if(providerId.equalsIgnoreCase("YouTube")) {
            new YouTubeDashInfo(contentId)
            {
                @Override
                protected void onPostExecute() {
                    if (!isCanceled()) {
                        manifestFetcher = new bSbq<>(getUrl(), manifestDataSource, parser);
                        // Passes the player's main looper and this builder, whose onSingleManifest
                        // and onSingleManifestError receive the result, so those callbacks run on
                        // the main handler's thread.
                        manifestFetcher.e8UM(theProvider.getMainHandler().getLooper(), DASHAsyncRendererBuilder.this);
                    }
                }
            }.execute();
        } else {
            manifestFetcher = new bSbq<>(videoUrl, manifestDataSource, parser);
            manifestFetcher.e8UM(this.player.getMainHandler().getLooper(), this);
        }
    }

    private JsonObject signalingJSON;
    private String signalingJSONString;

    private void buildRenderers() {
        YBVRLog.log(TAG, "Building renderers...");

        // Replaces everything from the last '.' with ".json", for example "stream.mpd" becomes
        // "stream.json"; the last dot may sit in the host if the path has none, and a URL with no
        // dot at all makes substring throw before the try.
        String s1 = this.videoUrl.substring(0, this.videoUrl.lastIndexOf('.')) + ".json";

        try{
            String[] params = {s1};
            // Runs on the shared thread pool; processFinish receives the result and continues the
            // build, so nothing after this line in buildRenderers should depend on the signaling
            // data.
            new YBVRAsyncDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch(Exception e) {
            YBVRLog.logException(TAG, "init(): Caught Exception: " + e.toString());
        }

        // if we didn't get the signaling data, that's fine...it was just recommended
    }

    private void notifyDASHCameraSetup() {
        for(Listener l: listeners) {
            l.onCamerasInfoAvailable(cameraSetup);
        }
    }


    @Override
    public void onSingleManifestError(IOException e) {
        if (canceled) {
            return;
        }
        player.onRenderersError(e);
    }

    @Override
    public void onSingleManifest(pC0P manifest) {
        if (canceled) {
            return;
        }

        this.manifest = manifest;

        boolean live = manifest.e8UM_3;

        if(live) {
            if (manifest.e8UM_4 != null) {
                com.google.android.exoplayer.c.a.aKYo utcTiming = manifest.e8UM_4;
                // Either outcome of this request, onTimestampResolved or onTimestampError,
                // continues to buildRenderers, so a failed timing lookup never blocks playback.
                c4pN.e8UM(manifestDataSource, utcTiming,
                        manifestFetcher.e8UM_3(), this);
            } else {
                buildRenderers();
            }
        } else {
            buildRenderers();
        }
    }

    @Override
    public void onTimestampResolved(com.google.android.exoplayer.c.a.aKYo utcTiming, long elapsedRealtimeOffset) {
        if (canceled) {
            return;
        }
        // Stored before building so both chunk sources created later see the resolved offset.
        this.elapsedRealtimeOffset = elapsedRealtimeOffset;
        buildRenderers();
    }

    @Override
    public void onTimestampError(com.google.android.exoplayer.c.a.aKYo utcTiming, IOException e) {
        if (canceled) {
            return;
        }
        // Logs and goes on with elapsedRealtimeOffset left at its previous value, 0 unless set
        // earlier.
        YBVRLog.logException(TAG, "Failed to resolve UtcTiming element [" + utcTiming + "]", e);
        buildRenderers();
    }

    private void resumeBuildingRenderers() {

        YBVRLog.log(TAG, "Resuming building renderers");

        // Only the first period is checked for content protection and bitrate selection, while
        // getMaxBitrate scans every period.
        UxZm period = manifest.e8UM(0);
        Handler mainHandler = player.getMainHandler();
        BG19 bandwidthMeter = new BG19(mainHandler, null);
        boolean hasContentProtection = false;

        // Check drm support if necessary.
        com.google.android.exoplayer.d.bSbq<DTIs> drmSessionManager = null;


        int maxBitrate = getMaxBitrate(manifest);

        int lowestSelectedBitrate = Integer.MAX_VALUE;
        int highestSelectedBitrate = 0;

        // Any adaptation set whose e8UM is not -1 and whose FHMb list is non-empty marks the
        // stream as protected; the flag only ever goes from false to true.
        for (int i = 0; i < period.e8UM_3.size(); i++) {
            e8UM adaptationSet = period.e8UM_3.get(i);
            if (adaptationSet.e8UM != -1) {
                hasContentProtection |= !adaptationSet.FHMb.isEmpty();
            }

            if(targetResolution > 0) {
                if (adaptationSet.e8UM == 0) {
                    for (oK3K repr : adaptationSet.e8UM_3) {
                        // Tracks the highest bitrate at or below the target and the lowest among
                        // the rest; with target 720 and representations (1080, 5M), (720, 2.5M),
                        // (480, 1M) in that order, highest ends at 2.5M and lowest at 1M, because
                        // 480 fails the first test once 2.5M is held.
                        if (repr.e8UM.Dt5m <= targetResolution && repr.e8UM.e8UM_4 > highestSelectedBitrate) {
                            highestSelectedBitrate = repr.e8UM.e8UM_4;
                        } else if (repr.e8UM.e8UM_4 < lowestSelectedBitrate) {
                            lowestSelectedBitrate = repr.e8UM.e8UM_4;
                        }
                    }
                }
            }
        }

        // The result of this check is not used by the renderers built below.
        if ((int) (highestSelectedBitrate / 0.75F) == 0) {
            Math.min(lowestSelectedBitrate, 800000);
        }

        // targetBytes = bytesPerMillis * millisTarget

        int desiredBufferSize = YBVRConfigManager.getConfigInt("desiredBufferSize", 1000);
        // maxBitrate / 8 is integer division before widening, so 2,000,000 gives 250,000; with the
        // default desiredBufferSize of 1000 the target is 250,000 * 1.5 = 375,000 bytes.
        float bytesPerMilli = maxBitrate / 8; // bits to bytes

        int targetBufferBytes = (int) (bytesPerMilli * (1.5f * desiredBufferSize / 1000.0f));

        // With the default 1000, the low and high marks are 950 and 1000.
        int lowMS = desiredBufferSize * 19 / 20;
        int highMS = desiredBufferSize;

        // A multiplier for how much of to wait before coming out of buffering.
        float resumptionBufferMultiplier = Math.min(2100 / (float) (1.5f * desiredBufferSize), 0.50f);

        // The multiplier is min(2100 / (1.5 * desiredBufferSize), 0.5): for 1000 it is min(1.4,
        // 0.5) = 0.5, giving 0.1 and 0.5; for 5000 it is 0.28, giving 0.056 and 0.28. One load
        // control is shared by the video and audio sample sources.
        DefaultLoadControl loadControl = new DefaultLoadControl(new com.google.android.exoplayer.i.bSbq(BUFFER_SEGMENT_SIZE, 0), null, null,
                lowMS, highMS, 0.2f * resumptionBufferMultiplier, resumptionBufferMultiplier, devicePosition);

        // When B58o.e8UM is below 18, or the session manager cannot be created, the error goes to
        // the player and no renderers are built; unprotected streams keep a null session manager.
        if (hasContentProtection) {
            if (B58o.e8UM < 18) {
                player.onRenderersError(new aKYo(1));
                return;
            }
            try {
                drmSessionManager = com.google.android.exoplayer.d.bSbq.e8UM(player.getPlaybackLooper(),
                        drmCallback, null, player.getMainHandler(), null);
            } catch (aKYo e) {
                player.onRenderersError(e);
                return;
            }
        }

        // signalingJSON may be null here if the download or parse failed; the setup goes to
        // analytics and then to listeners.
        cameraSetup = new YBVRDashCameraSetup(signalingJSON, manifest);
        YBVRAnalyticsDataCollector.setCameraSetup(cameraSetup);
        notifyDASHCameraSetup();

        // The video evaluator shares the bandwidth meter, device position and player with the
        // audio one below.
        YBVRViewEvaluator ybvrViewEvaluator = new YBVRViewEvaluator(bandwidthMeter, devicePosition, signalingJSON, player);

        // Build video renderers.
        com.google.android.exoplayer.i.c4pN dataSource = new com.google.android.exoplayer.i.c4pN(context, bandwidthMeter, userAgent, false);
        // Both chunk sources read from the same manifestFetcher and get the same live edge latency
        // and elapsed offset, so audio and video agree on the live position.
        FHMb videoChunkSource = new FHMb(manifestFetcher, com.google.android.exoplayer.c.UxZm.e8UM(context, false, false),
                dataSource, ybvrViewEvaluator, LIVE_EDGE_LATENCY_MS, elapsedRealtimeOffset, mainHandler, player,
                0);
        // Video gets the bitrate-derived targetBufferBytes, while audio gets a fixed 54-segment
        // buffer.
        com.google.android.exoplayer.b.oK3K videoSampleSource = new com.google.android.exoplayer.b.oK3K(videoChunkSource, loadControl,
                targetBufferBytes, mainHandler, player, 0,
                3);

        // Gives the player the video sample source through setTtrfSampler before the renderers are
        // delivered.
        player.setTtrfSampler(videoSampleSource);

        MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                context, videoSampleSource, mediaCodecSelector, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, drmSessionManager, true, mainHandler, player, 50);

        // Build audio renderers.

        if(manifest.e8UM_3) {
            // Records the manifest's live flag in the shared configuration as 1 or 0.
            YBVRConfigManager.getConfig().currentConfiguration.put("isLive", 1);
            YBVRLog.log(TAG, "Dynamic Manifest detected");
        } else {
            YBVRConfigManager.getConfig().currentConfiguration.put("isLive", 0);
            YBVRLog.log(TAG, "Static Manifest detected");
        }

        // The extra false argument is the only difference from the video evaluator.
        YBVRViewEvaluator ybvrViewEvaluatorAudio = new YBVRViewEvaluator(bandwidthMeter, devicePosition, signalingJSON, player, false);

        com.google.android.exoplayer.i.c4pN audioDataSource = new com.google.android.exoplayer.i.c4pN(context, bandwidthMeter, userAgent, false);

        FHMb audioChunkSource = new FHMb(manifestFetcher, com.google.android.exoplayer.c.UxZm.e8UM(),
                audioDataSource, ybvrViewEvaluatorAudio, LIVE_EDGE_LATENCY_MS, elapsedRealtimeOffset, mainHandler, player,
                0);

            // 54 * 65,536 = 3,538,944 bytes.
            com.google.android.exoplayer.b.oK3K audioSampleSource = new com.google.android.exoplayer.b.oK3K(audioChunkSource, loadControl,
                    AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, player, 1,
                    3);

        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(audioSampleSource,
                mediaCodecSelector, drmSessionManager, true, mainHandler, player);

        // Invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[4];
        // Only slots 0 and 1 are filled; slots 2 and 3 stay null.
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        player.onRenderers(renderers);
        YBVRLog.log(TAG, "Renderers finished building!");
    }

    /**
     * Returns the highest representation bitrate over all periods, but never less than 2,000,000:
     * if the top stream is 1,500,000, this still returns 2,000,000.
     */
    private int getMaxBitrate(pC0P manifest) {
        int maxBitrate = 2000000;
        for(int i = 0; i < manifest.e8UM_3(); i++) {
            UxZm period = manifest.e8UM(i);
            for(int j = 0; j < period.e8UM_3.size(); j++) {
                e8UM adaptationSet = period.e8UM_3.get(j);
                for(int k = 0; k < adaptationSet.e8UM_3.size(); k++) {
                    if( adaptationSet.e8UM_3.get(k).e8UM.e8UM_4 > maxBitrate) {
                        maxBitrate = adaptationSet.e8UM_3.get(k).e8UM.e8UM_4;
                    }
                }
            }
        }
        return maxBitrate;
    }

    /**
     * Maps "L1" to 1 and "L3" to 3; any other string gives -1, and a null string throws.
     */
    private static int getWidevineSecurityLevel(com.google.android.exoplayer.d.bSbq drmInitData) {
        String securityLevel = drmInitData.e8UM_5("securityLevel");
        YBVRLog.log(TAG, "WV security: " + securityLevel);
        return securityLevel.equals("L1") ? SECURITY_LEVEL_1 : securityLevel.equals("L3")
                ? SECURITY_LEVEL_3 : SECURITY_LEVEL_UNKNOWN;
    }


    @Override
    public void processFinish(HashMap<String, String> output) {
        if (canceled) {
            return;
        }
        try {
            signalingJSONString = output.get("msg");
            signalingJSON = new JsonParser().parse(signalingJSONString).getAsJsonObject();
            YBVRUnityConfigBridge.getInstance().currentVideoSignalingJSONString = signalingJSONString;
        } catch (Exception ex) {
            signalingJSONString = null;
            signalingJSON = null;
        }

        resumeBuildingRenderers();
    }
}
