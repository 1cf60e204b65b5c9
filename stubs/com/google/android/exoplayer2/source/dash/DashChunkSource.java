// Stand-in for ExoPlayer 2's DashChunkSource: loads a DASH representation's segments.
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {
    interface Factory {
    }
}
