// Stand-in for ExoPlayer 2's MergingMediaSource: plays several sources together (media and side-loaded subtitles).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MergingMediaSource extends MediaSource {
    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        super(mediaSources[0].mediaItem, mediaSources[0].dataSourceFactory, mediaSources[0].drmSessionManager,
                mediaSources[0].loadErrorHandlingPolicy);
        this.mediaSources = mediaSources;
    }

    /** Loads every source; the first gives the timeline, all give their track groups. */
    @Override
    public Timeline load() throws IOException {
        List<TrackGroup> groups = new ArrayList<>();
        Timeline first = null;
        for (MediaSource source : mediaSources) {
            Timeline timeline = source.load();
            first = first == null ? timeline : first;
            for (int g = 0; g < timeline.trackGroups.length; g++) {
                groups.add(timeline.trackGroups.get(g));
            }
        }
        return new Timeline(first.durationUs, first.isLive, first.manifest,
                new TrackGroupArray(groups.toArray(new TrackGroup[0])), first.defaultPositionUs);
    }

    /** The chunks of the source the format is from. */
    @Override
    public List<Chunk> getChunks(Format format) throws IOException {
        for (MediaSource source : mediaSources) {
            List<Chunk> chunks = source.getChunks(format);
            if (!chunks.isEmpty()) {
                return chunks;
            }
        }
        return Collections.emptyList();
    }

    /** Only the first source's media comes in chunks (the others' are loaded whole). */
    @Override
    protected DataSource.Factory getChunkDataSourceFactory() {
        return mediaSources[0].getChunkDataSourceFactory();
    }
}
