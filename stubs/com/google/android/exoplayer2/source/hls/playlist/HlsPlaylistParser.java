// Stand-in for ExoPlayer 2's HlsPlaylistParser: reads a master or a media playlist.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

public final class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {

    /**
     * Next phase: an HlsMasterPlaylist (EXT-X-STREAM-INF variants with BANDWIDTH, RESOLUTION, CODECS, FRAME-RATE;
     * EXT-X-MEDIA audio, subtitle and closed-caption renditions with LANGUAGE, NAME, CHARACTERISTICS) or an
     * HlsMediaPlaylist (EXTINF segments, EXT-X-KEY, EXT-X-ENDLIST). Anything else throws ParserException.
     */
    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException("playlist parsing comes with the next phase");
    }
}
