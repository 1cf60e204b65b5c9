// Stand-in for ExoPlayer 2's HlsPlaylist: what master and media playlists share.
package com.google.android.exoplayer2.source.hls.playlist;

public abstract class HlsPlaylist {
    /** The playlist's own URL; URLs inside it resolve against it. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
