// Stand-in for ExoPlayer 2's RangedUri: a (possibly relative) segment URL and its byte range.
package com.google.android.exoplayer2.source.dash.manifest;

import java.net.URI;

public final class RangedUri {
    public final long start;
    public final long length;
    private final String referenceUri;

    public RangedUri(String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    /** Resolves the reference against baseUri, as a browser resolves a link. */
    public String resolveUriString(String baseUri) {
        return baseUri == null || baseUri.isEmpty() ? referenceUri : URI.create(baseUri).resolve(referenceUri).toString();
    }
}
