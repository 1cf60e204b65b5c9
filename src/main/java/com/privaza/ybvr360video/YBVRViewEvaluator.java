/*
 * Picks the next format to download and how much of the queued chunk list to keep, using the
 * viewport and camera reported by the device position and the manifest's per-viewport
 * representation lists. Each evaluate call first filters the offered formats to the selected
 * viewport. It then derives a target bandwidth from the meter estimate and the buffered duration,
 * through a slope that the buffering, late-load and recover callbacks shrink and restore. Finally
 * it walks the queue looking for a chunk worth downloading again. The cameraChanged flag it sets
 * there is read back through isCameraChange, and getFacesForFormat answers viewport lookups from
 * the same period-aware manifest data.
 */
package com.privaza.ybvr360video;

import com.google.android.exoplayer.b.B58o;
import com.google.android.exoplayer.b.omdw;
import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.i.BG19;
import com.google.gvr.exoplayersupport.VideoPlayer;
import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privaza.ybvranalytics.YBVRAnalyticsDataCollector;
import com.privaza.ybvranalytics.YBVRCamChangeSampler;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDevicePosition;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YBVRViewEvaluator implements omdw, VideoPlayer.Listener,  YBVRBufferUpdater, YBVRViewportSampler, YBVRCamChangeSampler {

    public static final String TAG = "YBVRViewEvaluator";
    public static final String ID = "id";
    /**
     * Records whether the queue was empty at the previous evaluate call, so the first chunk queued
     * after an empty spell can be stamped with lastCamOffset.
     */
    private boolean wasEmpty = false;
    private int lastCamOffset = 0;
    private final BG19 bandwidthMeter;
    private final YBVRAnalyticsDataCollector analyticsCollector;
    private final YBVRDevicePosition devicePosition;
    private boolean initialEvaluation;
    private boolean cameraChanged;
    private final JsonObject manifest;
    private JsonArray periods;

    private long maxInitialBitrate;
    private double bandwidthFraction;
    private double viewportBandwidthFactor;
    private double camChangeBandwidthFactor;
    private double bufferingFactor;
    private double lateLoadFactor;
    private double recoverFactor;
    /**
     * The plain values hold the configured bounds; computeBandwidthLimit reads the modulated
     * copies, which the buffering, late-load and recover callbacks rescale.
     */
    private long slopeStart, modulatedSlopeStart;
    private long slopeEnd, modulatedSlopeEnd;
    private long overheadOffset;
    private long minCamChangeDuration;
    private int maxSubstitutionSize;
    private boolean singlePeriod;
    private JsonArray viewports;

    public YBVRViewEvaluator(BG19 bandwidthMeter, YBVRDevicePosition devicePosition, JsonObject manifest,
                             VideoExoPlayer player){
        this(bandwidthMeter, devicePosition, manifest, player, true);
    }

    public YBVRViewEvaluator(BG19 bandwidthMeter, YBVRDevicePosition devicePosition, JsonObject manifest, VideoExoPlayer player, boolean sampleButtons) {
        this(bandwidthMeter, devicePosition, manifest, sampleButtons);
        player.addListener(this);
        devicePosition.setAudioAdjuster(player);
    }

    public YBVRViewEvaluator(BG19 bandwidthMeter, YBVRDevicePosition devicePosition, JsonObject manifest, boolean sampleButtons) {
        this.bandwidthMeter = bandwidthMeter;
        this.analyticsCollector = new YBVRAnalyticsDataCollector();
        this.devicePosition = devicePosition;
        if(sampleButtons){
            devicePosition.setCamChangeSampler(this);
        }

        this.cameraChanged = false;
        this.manifest = manifest;
        this.maxInitialBitrate = YBVRConfigManager.getConfigInt("maxInitialBitrate", 18000000);
        this.viewportBandwidthFactor = YBVRConfigManager.getConfigFloat("viewportChangeBandwidthFactor", 0);
        // Unless configured otherwise, a camera change demands twice the viewport-change factor
        // before a queued chunk is replaced.
        this.camChangeBandwidthFactor = YBVRConfigManager.getConfigFloat("camChangeBandwidthFactor",
                (float) viewportBandwidthFactor * 2);
        // The slope bounds and the two offsets below are configured in milliseconds and multiplied
        // by 1000, so they share units with playbackPositionUs and the buffered durations.
        this.slopeStart = this.modulatedSlopeStart = YBVRConfigManager.getConfigInt("bandwidthModulationSlopeStart", 0) * 1000L;
        this.slopeEnd = this.modulatedSlopeEnd = YBVRConfigManager.getConfigInt("bandwidthModulationSlopeEnd", 1) * 1000L;
        this.bandwidthFraction = YBVRConfigManager.getConfigFloat("bandwidthFraction", 1);
        this.bufferingFactor = YBVRConfigManager.getConfigFloat("bandwidthModulationBufferingFactor", 1);
        this.lateLoadFactor = YBVRConfigManager.getConfigFloat("bandwidthModulationLateLoadFactor", 1);
        this.recoverFactor = YBVRConfigManager.getConfigFloat("bandwidthModulationRecoverFactor", 1);
        this.overheadOffset = YBVRConfigManager.getConfigInt("overheadOffset", 100) * 1000L;
        this.minCamChangeDuration = YBVRConfigManager.getConfigInt("minDurationForCamChange", 0) * 1000L;
        this.maxSubstitutionSize = YBVRConfigManager.getConfigInt("maxSubstitutionSize", 5);
        if (this.manifest != null) {
            {
                // Without a periods array the manifest is one period with top-level viewports;
                // otherwise the first period's viewports are the starting set.
                this.periods = this.manifest.getAsJsonArray("periods");
                if (this.periods == null) {
                    singlePeriod = true;
                    this.viewports = manifest.getAsJsonArray("viewports");
                } else {
                    singlePeriod = false;
                    this.viewports = this.getViewportsAt(0);
                }
                // The device position learns the view count from whichever viewports array was
                // chosen, so that array must exist at this point.
                this.devicePosition.setNumViews(viewports.size());
            }
        }
        this.initialEvaluation = true;
    }

    /**
     * Returns the viewports of the first later period whose inclusive start and end seconds
     * contain the time, else those of the first period; with periods [A, B 10-20], second 15 gives
     * B and second 25 gives A, and A's own start and end are never read.
     */
    private JsonArray getViewportsAt(int timeInSecs) {
        if (manifest == null) return null;

        JsonArray viewportsToReturn = null;
        if (!singlePeriod) {
            boolean first = true;
            JsonArray viewports = null;
            for (JsonElement entrance :
                    this.periods) {
                JsonObject entranceObject = (JsonObject) entrance;
                if (first) {
                    first = false;
                    viewports = entranceObject.getAsJsonArray("viewports");
                } else {
                    int start = entranceObject.get("start").getAsInt();
                    int end = entranceObject.get("end").getAsInt();
                    if (timeInSecs >= start && timeInSecs <= end) {
                        viewportsToReturn = entranceObject.getAsJsonArray("viewports");
                        break;
                    }
                }
            }
            if (viewportsToReturn == null) return viewports;
            else return viewportsToReturn;
        } else {
            viewportsToReturn = manifest.getAsJsonArray("viewports");
        }
        return viewportsToReturn;
    }

    //-- YBVRBufferUpdater
    @Override
    public void bandwidthModulationBuffering() {
        // Buffering scales both modulated bounds by bufferingFactor, moving where the target
        // bandwidth starts and finishes its ramp.
        modulatedSlopeStart = (long) (modulatedSlopeStart * bufferingFactor);
        modulatedSlopeEnd = (long) (modulatedSlopeEnd * bufferingFactor);
        analyticsCollector.logBufferingTriggered();
    }
    @Override
    public void bandwidthModulationLateLoad() {
        // Late load moves only the end bound, which changes how long the ramp lasts.
        modulatedSlopeEnd = (long) (modulatedSlopeEnd * lateLoadFactor);
        analyticsCollector.logLateLoadTriggered();
    }
    @Override
    public void bandwidthModulationRecover() {
        // Each bound is multiplied by recoverFactor and kept only when the product is at least its
        // configured base; a base of 2,000,000 with factor 1.1 turns 2,000,000 into 2,200,000.
        double tempValue = modulatedSlopeStart * recoverFactor;
        if(tempValue >= slopeStart)
            modulatedSlopeStart = (long)tempValue;
        tempValue = modulatedSlopeEnd * recoverFactor;
        if(tempValue >= slopeEnd)
            modulatedSlopeEnd = (long)tempValue;
    }
    //--

    //-- format evaluation
    @Override
    public void evaluate(List<? extends B58o> queue, long playbackPositionUs, y1OK[] formats, e8UM evaluation) {
        // keep only the formats offered for the selected viewport
        y1OK[] format = formats;
        if(manifest != null){
            // The playback position is truncated to whole seconds to pick the period, and only
            // formats whose e8UM appears among the selected viewport's ids survive, in their
            // original order.
            ArrayList<String> representationIds = getRepresentationIds((int)(playbackPositionUs / 1000000));
            ArrayList<y1OK> cues = new ArrayList<y1OK>();
            for(int i=0; i<formats.length; i++){
                if(representationIds.contains(formats[i].e8UM)){
                    cues.add(formats[i]);
                }
            }
            format = Arrays.copyOf(cues.toArray(), cues.toArray().length, y1OK[].class);
        }

        evaluation.Dt5m = devicePosition.getCamNumber();
        evaluation.pC0P = devicePosition.getCamOffset();
        // check cam change:
        long bufferedDuration = queue.isEmpty() ? 0 : queue.get(evaluation.e8UM - 1).FHMb_3 - playbackPositionUs;
        // When the queue refills after being empty, its first chunk is stamped with the camera
        // offset last seen while chunks were queued, so the comparison below has a value to check.
        if (wasEmpty && !queue.isEmpty()) {
            queue.get(0).DTIs = lastCamOffset;
            wasEmpty = false;
        } else if (!wasEmpty && queue.isEmpty()) {
            wasEmpty = true;
        }
        if (!queue.isEmpty())
            lastCamOffset = evaluation.pC0P;
        // if first element in queue doesn't coincide with actual selected camera, then cam change coming
        cameraChanged = (queue.isEmpty() || queue.get(0).DTIs == evaluation.pC0P) ? false : true;
        // select bandwidth factor according to type of change
        double bandwidthFactor = cameraChanged ? camChangeBandwidthFactor : viewportBandwidthFactor;
        // compute initial target bandwidth
        long targetBandwidth = computeBandwidthLimit(bufferedDuration, cameraChanged ? 1 : 0);
        // viewport substitution logic
        long evalBitrate = -1;
        // FHMb starts equal to the queue size e8UM and drops only when a chunk is picked for
        // substitution below.
        evaluation.FHMb = evaluation.e8UM;
        if (manifest != null) {
            // state for substitution logic
            long downloadBitrate = -1;
            ArrayList<String> representationIds = getRepresentationIds((int)(playbackPositionUs / 1000000)); // get what's available in this position
            // The loop starts at 1, so the head of the queue is never substituted; only chunks
            // whose format is missing from the selected viewport's ids are candidates.
            for (int i = 1; i < queue.size(); i++) {
                B58o chunk = queue.get(i);
                if (!representationIds.contains(chunk.e8UM_5.e8UM)) { // if format is not available
                    // 2 substitution cases: one triggered by new camera, second triggered by viewport change
                    if (downloadBitrate == -1) {
                        downloadBitrate = queue.get(i - 1).e8UM_5.e8UM_4; // first substitution, current bitrate equals bitrate of previous segment in queue
                        YBVRLog.log(TAG, "Current bitrate set from segment " + (i - 1) + ", value set to " + downloadBitrate);
                    }
                    // 'pessimistic' eqBitrate computation: compute bitrate to download segment within buffered time
                    long durationBeforeSegment = chunk.e8UM - playbackPositionUs;
                    // overheadOffset is held back from the time left before the chunk, and the
                    // result is clamped at zero.
                    long availableDuration = durationBeforeSegment - overheadOffset;
                    long segDuration = chunk.FHMb_3 - chunk.e8UM;
                    availableDuration = availableDuration <= 0 ? 0 : availableDuration;

                    // compute bandwidth for viewport substitution logic
                    evalBitrate = (availableDuration * targetBandwidth) / segDuration;
                    YBVRLog.log(TAG, "Duration before this segment: " + durationBeforeSegment + " setting eqBitrate to: " + evalBitrate);

                    // see if segment is downloaded with current bitrate
                    if (evalBitrate >= downloadBitrate * bandwidthFactor) {
                        // choose if segment should use cam change logic
                        if (cameraChanged && durationBeforeSegment >= minCamChangeDuration) {
                            // A camera change with enough lead time cuts both counts at i,
                            // dropping chunk i and everything after it.
                            evaluation.FHMb = i;
                            evaluation.e8UM = i;
                            break;
                        } else if (!cameraChanged) {
                            evaluation.FHMb = i;
                            // limit the queue to maxSubstitutionSize segments past the substituted one
                            int potentialOpeningSegment = i + maxSubstitutionSize;
                            if (potentialOpeningSegment < evaluation.e8UM)
                                evaluation.e8UM = potentialOpeningSegment;
                            break;
                        }
                        // A camera-change chunk too close to playback resets evalBitrate, so the
                        // fallback below applies unless a later chunk qualifies.
                        evalBitrate = -1;
                    }
                    // This line logs for every candidate that did not break the loop, including
                    // those whose bitrate fell short.
                    YBVRLog.log(TAG, "Will not consider to do cam change at position " + i + " due to proximity to playback position (" + durationBeforeSegment + ") ");
                }
            }
        }

        // "optimistic" eq bitrate computation from the buffered duration
        // compute using downloading segment in queue
        if(cameraChanged)
            targetBandwidth = computeBandwidthLimit(bufferedDuration, 0);
        if(evalBitrate == -1){
            // Fallback: the target scaled by the buffered duration over the head chunk's length; a
            // target of 4,000,000 with 6,000,000 buffered and a 2,000,000 chunk gives 12,000,000,
            // which the cap below cuts back to 4,000,000.
            evalBitrate = queue.size() > 0 ? (targetBandwidth * (bufferedDuration > 0 ? bufferedDuration : 0)) / (queue.get(0).FHMb_3 - queue.get(0).e8UM) : 0;
        }

        // The first evaluation requests maxInitialBitrate uncapped; every later one is capped at
        // the target.
        if (initialEvaluation)
            evalBitrate = maxInitialBitrate;
        else if(evalBitrate >= targetBandwidth)
            evalBitrate = targetBandwidth;
        initialEvaluation = false;

        y1OK prevFormat = evaluation.e8UM_3;
        y1OK prevMatchedFormat = null;

        // the first format not above the previous bitrate, else the last one
        if (prevFormat != null) {
            // Array order alone decides the match, because neither loop sorts the filtered
            // formats.
            prevMatchedFormat = format[format.length - 1];
            for (int i = 0; i < format.length; i++) {
                prevMatchedFormat = format[i];
                if (prevMatchedFormat.e8UM_4 <= prevFormat.e8UM_4)
                    break;
            }
        }

        // the first format not above evalBitrate, else the last one
        y1OK selectedFormat = format[format.length - 1];
        for (int i = 0; i < format.length; i++) {
            selectedFormat = format[i];
            if (selectedFormat.e8UM_4 <= evalBitrate)
                break;
        }

        // The value 3 is written to evaluation.DTIs when the new pick differs from the format that
        // the previous bitrate maps to now.
        if (prevMatchedFormat != null && selectedFormat != prevMatchedFormat)
            evaluation.DTIs = 3;

        evaluation.e8UM_3 = selectedFormat;
        // let the modulated slope recover
        bandwidthModulationRecover();

        // logs
        long lastSegDuration = queue.isEmpty() ? 0 : queue.get(evaluation.FHMb - 1).FHMb_3;
        // A second-to-last chunk that ends further out than the buffered duration only produces a
        // log line.
        long lastValidSegDuration = queue.size() < 2 ? 0 : queue.get(queue.size() - 2).FHMb_3 - playbackPositionUs;

        if (lastValidSegDuration > bufferedDuration)
            YBVRLog.log(TAG, "Last segment is not the last!!!!!!!!!!!!!!");

        // analytics are only sent when the selected format's value is not -1
        if (evaluation.e8UM_3.e8UM_3 != -1) {
            analyticsCollector.setBandwidth(bandwidthMeter.getBitrateEstimate());
            analyticsCollector.setBandwidthPct25(bandwidthMeter.e8UM());
            analyticsCollector.setBandwidthPct75(bandwidthMeter.FHMb());
            analyticsCollector.setEqBandwidth(targetBandwidth);
            analyticsCollector.setLastEvalQueueSize(evaluation.e8UM);
            analyticsCollector.setLastEvalViewportQueueSize(evaluation.FHMb);
            analyticsCollector.setBufferLength(bufferedDuration / 1000);
            analyticsCollector.setLastEvalFormatSelected(evaluation.e8UM_3.e8UM);
            analyticsCollector.setLastEvalFormatBitrateSelected(evaluation.e8UM_3.e8UM_4);
        }
    }
    //--

    //-- YBVRViewportSampler
    @Override
    public ArrayList<Integer> getFacesForFormat(String format, int timeInSecs) {
        // Returns each viewport index at the given second whose representations include the id,
        // with each index added at most once because of the break, or null without a manifest.
        if (this.manifest == null) return null;

        ArrayList<Integer> faces = new ArrayList<Integer>();
        JsonArray viewportsToConsider = this.getViewportsAt(timeInSecs);
        for (int i = 0; i < viewportsToConsider.size(); i++) {
            JsonArray representations = viewportsToConsider.get(i).getAsJsonObject().getAsJsonArray("representations");
            for (int j = 0; j < representations.size(); j++) {
                if (format.equals(representations.get(j).getAsJsonObject().getAsJsonPrimitive(ID).getAsString())) {
                    faces.add(new Integer(i));
                    break;
                }
            }
        }
        return faces;
    }
    //--

    //-- YBVRCamChangeSampler
    @Override
    public boolean isCameraChange() {
        // Reflects the most recent evaluate call and is false before the first one.
        return cameraChanged;
    }
    //--

    private ArrayList<String> getRepresentationIds(int timeInSecs) {
        if (this.manifest == null) return null;

        ArrayList<String> representationIds = new ArrayList<String>();
        // In multi-period manifests this overwrites the shared viewports field, so later readers
        // see the period for the latest requested second.
        if (!singlePeriod) this.viewports = this.getViewportsAt(timeInSecs);

        JsonArray representations = viewports.get(devicePosition.getViewportSelected()).getAsJsonObject()
                .getAsJsonArray("representations");
        for (int i = 0; i < representations.size(); i++) {
            representationIds.add(representations.get(i).getAsJsonObject().getAsJsonPrimitive(ID).getAsString());
        }
        return representationIds;
    }

    // not used
    @Override
    public void onVideoEvent(VideoPlayer player, int event){

    }

    @Override
    public void disable() {
    }
    @Override
    public void enable() {
    }
    @Override
    public void onError(VideoPlayer player, Exception e) {
    }

    /**
     * Buffer below the modulated start gives 0, buffer past the end gives the full estimate times
     * bandwidthFraction, and buffer in between scales linearly; with an estimate of 10,000,000,
     * bounds of 2,000,000 and 6,000,000 and 3,000,000 buffered, the ratio is 0.25 and the target
     * 2,500,000, or 5,000,000 after the square root.
     */
    private long computeBandwidthLimit(long bufferedDuration, int sample){
        long targetBandwidth = 0;
        long estimatedBandwidth = bandwidthMeter.getBitrateEstimate();
        // -1 means there is no estimate yet, so the maximum initial bitrate is used
        if(estimatedBandwidth == -1) {
            targetBandwidth = maxInitialBitrate;
        } else if (bufferedDuration < this.modulatedSlopeStart) {
            targetBandwidth = 0;
        } else if (bufferedDuration < this.modulatedSlopeEnd) {
            double slopeRatio = (bufferedDuration - (double) this.modulatedSlopeStart) / (this.modulatedSlopeEnd - (double) this.modulatedSlopeStart);
            if(sample == 1)
                slopeRatio = Math.sqrt(slopeRatio); // slowly raise eqBitrate for cam change
            targetBandwidth = (long) (estimatedBandwidth * slopeRatio * this.bandwidthFraction);
        } else {
            targetBandwidth = (long) (estimatedBandwidth * this.bandwidthFraction);
        }
        return targetBandwidth;
    }
}
