// Stand-in for ExoPlayer 1's DASH Representation (scrambled to c.a.oK3K), written from its callers in this project.
// Its segments are those of a SegmentTemplate numbered with $Number$, or the single file at its BaseURL.
package com.google.android.exoplayer.c.a;

import com.google.android.exoplayer.b.y1OK;

public class oK3K {

    /** The format. */
    public final y1OK e8UM;

    /** The BaseURL, resolved against the manifest URL. */
    public final String baseUrl;
    /** SegmentTemplate@media, or null for a single-segment representation. */
    public final String mediaTemplate;
    /** SegmentTemplate@initialization, or null. */
    public final String initializationTemplate;
    public final long startNumber;
    /** Duration of one segment in microseconds, or -1 for a single-segment representation. */
    public final long segmentDurationUs;

    public oK3K(y1OK format, String baseUrl, String mediaTemplate, String initializationTemplate, long startNumber,
            long segmentDurationUs) {
        this.e8UM = format;
        this.baseUrl = baseUrl;
        this.mediaTemplate = mediaTemplate;
        this.initializationTemplate = initializationTemplate;
        this.startNumber = startNumber;
        this.segmentDurationUs = segmentDurationUs;
    }

    /** The URL of segment number, from the template's $RepresentationID$, $Number$ and $Bandwidth$. */
    public String getSegmentUrl(long number) {
        if (mediaTemplate == null) {
            return baseUrl;
        }
        return resolve(mediaTemplate.replace("$RepresentationID$", e8UM.e8UM)
                .replace("$Number$", Long.toString(number))
                .replace("$Bandwidth$", Integer.toString(e8UM.e8UM_4)));
    }

    private String resolve(String path) {
        return java.net.URI.create(baseUrl).resolve(path).toString();
    }
}
