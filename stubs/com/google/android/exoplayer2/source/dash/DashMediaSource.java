// Stand-in for ExoPlayer 2's DashMediaSource: a DASH stream. Its load() fetches the MPD with the manifest data
// source and parses it with the manifest parser; each adaptation set of the first period is a track group, and
// segments come through the chunk source's data source.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BaseMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DashMediaSource extends MediaSource {

    public static final class Factory extends BaseMediaSourceFactory {
        private final DashChunkSource.Factory chunkSourceFactory;
        private ParsingLoadable.Parser<? extends DashManifest> manifestParser = new DashManifestParser();
        private long livePresentationDelayMs = 30_000;
        private boolean livePresentationDelayOverridesManifest;

        /** Segments are loaded through the manifest data source too. */
        public Factory(DataSource.Factory dataSourceFactory) {
            this(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory);
        }

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            super(manifestDataSourceFactory);
            this.chunkSourceFactory = chunkSourceFactory;
        }

        /**
         * overridesManifest is stored but never read, so this delay always applies; in ExoPlayer a
         * false flag lets an MPD's suggestedPresentationDelay win.
         */
        public Factory setLivePresentationDelayMs(long livePresentationDelayMs, boolean overridesManifest) {
            this.livePresentationDelayMs = livePresentationDelayMs;
            this.livePresentationDelayOverridesManifest = overridesManifest;
            return this;
        }

        public Factory setManifestParser(ParsingLoadable.Parser<? extends DashManifest> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        @Override
        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(mediaItem, dataSourceFactory, getDrmSessionManager(mediaItem),
                    loadErrorHandlingPolicy, this);
        }
    }

    private final Factory factory;
    private final Map<Format, Representation> representations = new ConcurrentHashMap<>();
    private long periodDurationUs = C.TIME_UNSET;

    private DashMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                            DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy policy, Factory factory) {
        super(mediaItem, dataSourceFactory, drmSessionManager, policy);
        this.factory = factory;
    }

    /** A live stream starts the live presentation delay before the end of what the MPD offers. */
    @Override
    public Timeline load() throws IOException {
        DashManifest manifest = loadManifest(mediaItem.uri, factory.manifestParser);
        List<TrackGroup> groups = new ArrayList<>();
        if (manifest.getPeriodCount() > 0) {
            periodDurationUs = manifest.getPeriodDurationUs(0);
            // Only the first period gives track groups and chunks; ExoPlayer's DashMediaSource
            // puts every period of the MPD into its timeline.
            for (AdaptationSet set : manifest.getPeriod(0).adaptationSets) {
                Format[] formats = new Format[set.representations.size()];
                for (int i = 0; i < formats.length; i++) {
                    formats[i] = set.representations.get(i).format;
                    representations.put(formats[i], set.representations.get(i));
                }
                groups.add(new TrackGroup(formats));
            }
        }
        long durationUs = manifest.durationMs == C.TIME_UNSET ? C.TIME_UNSET : manifest.durationMs * 1000;
        long startUs = manifest.dynamic && durationUs != C.TIME_UNSET
                ? Math.max(0, durationUs - factory.livePresentationDelayMs * 1000) : 0;
        return new Timeline(durationUs, manifest.dynamic, manifest,
                new TrackGroupArray(groups.toArray(new TrackGroup[0])), startUs);
    }

    /** The representation's segments, or its whole resource when it is in one piece. */
    @Override
    public List<Chunk> getChunks(Format format) {
        List<Chunk> chunks = new ArrayList<>();
        Representation representation = representations.get(format);
        if (representation instanceof Representation.MultiSegmentRepresentation) {
            Representation.MultiSegmentRepresentation r = (Representation.MultiSegmentRepresentation) representation;
            for (long n = r.getFirstSegmentNum(), end = n + r.getSegmentCount(periodDurationUs); n < end; n++) {
                chunks.add(new Chunk(Uri.parse(r.getSegmentUrl(n).resolveUriString(r.baseUrl)),
                        r.getTimeUs(n) - r.presentationTimeOffsetUs, r.getDurationUs(n, periodDurationUs)));
            }
        } else if (representation != null) {
            chunks.add(new Chunk(Uri.parse(representation.baseUrl), 0, periodDurationUs));
        }
        return chunks;
    }

    @Override
    protected DataSource.Factory getChunkDataSourceFactory() {
        return factory.chunkSourceFactory instanceof DefaultDashChunkSource.Factory
                ? ((DefaultDashChunkSource.Factory) factory.chunkSourceFactory).dataSourceFactory : dataSourceFactory;
    }
}
