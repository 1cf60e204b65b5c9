// Stand-in for ExoPlayer 2's MergingMediaSource: plays several sources together (media and side-loaded subtitles).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public final class MergingMediaSource extends MediaSource {
    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        super(mediaSources[0].mediaItem, mediaSources[0].dataSourceFactory, mediaSources[0].drmSessionManager,
                mediaSources[0].loadErrorHandlingPolicy);
        this.mediaSources = mediaSources;
    }

    /** Next phase: load every source; the first gives the timeline, all give their track groups. */
    @Override
    public Timeline load() throws IOException {
        throw new UnsupportedOperationException("merged loading comes with the next phase");
    }
}
