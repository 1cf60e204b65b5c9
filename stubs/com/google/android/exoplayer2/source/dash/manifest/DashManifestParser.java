// Stand-in for ExoPlayer 2's DashManifestParser, with the fork's behaviour: it keeps the MPD text, and image
// adaptation sets are typed 10001 with their tile grid ("COLSxROWS") in each representation's Format.label.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {

    /**
     * Next phase: parse the MPD (periods, adaptation sets with type, language and role, representations with their
     * formats, SegmentTemplate with SegmentTimeline, ContentProtection into DrmInitData); relative URLs resolve
     * against uri. Malformed input throws ParserException.
     */
    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException("MPD parsing comes with the next phase");
    }
}
