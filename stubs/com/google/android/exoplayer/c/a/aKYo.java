// Stand-in for ExoPlayer 1's DASH UtcTimingElement (scrambled to c.a.aKYo), written from its callers in this project.
package com.google.android.exoplayer.c.a;

public class aKYo {

    public final String schemeIdUri;
    public final String value;

    public aKYo(String schemeIdUri, String value) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
    }

    @Override
    public String toString() {
        return schemeIdUri + ", " + value;
    }
}
