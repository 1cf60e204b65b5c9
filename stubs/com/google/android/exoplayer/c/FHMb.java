// Stand-in for ExoPlayer 1's DashChunkSource (scrambled to c.FHMb), written from its callers in this project: it
// hands the formats of the selected adaptation sets and the chunk queue to the format evaluator, and builds the next
// chunk in the format chosen.
package com.google.android.exoplayer.c;

import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.b.B58o;
import com.google.android.exoplayer.b.omdw;
import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.c.a.e8UM;
import com.google.android.exoplayer.c.a.oK3K;
import com.google.android.exoplayer.c.a.pC0P;
import com.google.android.exoplayer.j.bSbq;

import java.util.ArrayList;
import java.util.List;

public class FHMb {

    public interface EventListener {
        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    private final bSbq<pC0P> manifestFetcher;
    private final UxZm trackSelector;
    private final com.google.android.exoplayer.i.UxZm dataSource;
    private final omdw formatEvaluator;
    private final long liveEdgeLatencyMs;
    private final long elapsedRealtimeOffsetMs;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    private final omdw.e8UM evaluation = new omdw.e8UM();
    private final List<oK3K> representations = new ArrayList<>();
    private pC0P manifest;
    private y1OK[] formats;

    public FHMb(bSbq<pC0P> manifestFetcher, UxZm trackSelector, com.google.android.exoplayer.i.UxZm dataSource,
            omdw formatEvaluator, long liveEdgeLatencyMs, long elapsedRealtimeOffsetMs, Handler eventHandler,
            EventListener eventListener, int eventSourceId) {
        this.manifestFetcher = manifestFetcher;
        this.trackSelector = trackSelector;
        this.dataSource = dataSource;
        this.formatEvaluator = formatEvaluator;
        this.liveEdgeLatencyMs = liveEdgeLatencyMs;
        this.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    /**
     * Returns true once the fetcher holds a manifest. The representations of the selected type in the first period
     * then become the formats, sorted by decreasing bitrate, and the evaluator is enabled.
     */
    public boolean prepare() {
        if (formats != null) {
            return true;
        }
        manifest = manifestFetcher.getManifest();
        if (manifest == null || manifest.e8UM_3() == 0) {
            return false;
        }
        for (e8UM set : manifest.e8UM(0).e8UM_3) {
            if (set.e8UM == trackSelector.adaptationSetType) {
                representations.addAll(set.e8UM_3);
            }
        }
        representations.sort((a, b) -> Integer.compare(b.e8UM.e8UM_4, a.e8UM.e8UM_4));
        formats = new y1OK[representations.size()];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = representations.get(i).e8UM;
        }
        formatEvaluator.enable();
        final TimeRange range = new TimeRange(0, manifest.e8UM_3 ? 0 : getDurationUs());
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onAvailableRangeChanged(eventSourceId, range));
        }
        return true;
    }

    public com.google.android.exoplayer.i.UxZm getDataSource() {
        return dataSource;
    }

    public int getTrackCount() {
        return formats == null ? 0 : formats.length;
    }

    public y1OK getFormat(int track) {
        return formats[track];
    }

    public boolean isLive() {
        return manifest != null && manifest.e8UM_3;
    }

    public long getDurationUs() {
        return manifest == null || manifest.e8UM_3 || manifest.durationMs < 0
                ? SampleSource.UNKNOWN_TIME_US : manifest.durationMs * 1000;
    }

    /**
     * Asks the evaluator for the format of the next chunk and how much of the queue to keep, cuts the queue to that,
     * and returns the chunk that follows the queue in the chosen format, or null when no chunk follows.
     */
    public B58o getChunk(List<B58o> queue, long playbackPositionUs) {
        if (formats == null || formats.length == 0) {
            return null;
        }
        evaluation.e8UM = queue.size();
        evaluation.FHMb = queue.size();
        formatEvaluator.evaluate(queue, playbackPositionUs, formats, evaluation);
        int keep = Math.min(evaluation.e8UM, evaluation.FHMb);
        while (queue.size() > keep) {
            queue.remove(queue.size() - 1);
        }
        oK3K representation = representationOf(evaluation.e8UM_3);
        if (representation == null) {
            return null;
        }
        long durationUs = getDurationUs();
        long segmentUs = representation.segmentDurationUs > 0 ? representation.segmentDurationUs : durationUs;
        if (segmentUs <= 0) {
            return null;
        }
        long number = queue.isEmpty() ? representation.startNumber + playbackPositionUs / segmentUs
                : queue.get(queue.size() - 1).chunkIndex + 1;
        long startUs = (number - representation.startNumber) * segmentUs;
        if (durationUs != SampleSource.UNKNOWN_TIME_US && startUs >= durationUs) {
            return null;
        }
        long endUs = durationUs == SampleSource.UNKNOWN_TIME_US ? startUs + segmentUs
                : Math.min(startUs + segmentUs, durationUs);
        return new B58o(representation.getSegmentUrl(number), representation.e8UM, evaluation.DTIs, startUs, endUs,
                number, evaluation.pC0P);
    }

    public omdw getFormatEvaluator() {
        return formatEvaluator;
    }

    public void disable() {
        formatEvaluator.disable();
    }

    private oK3K representationOf(y1OK format) {
        for (oK3K representation : representations) {
            if (representation.e8UM == format) {
                return representation;
            }
        }
        return null;
    }
}
