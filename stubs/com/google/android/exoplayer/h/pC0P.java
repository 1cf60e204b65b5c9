// Stand-in for ExoPlayer 1's SubtitleParser (scrambled to h.pC0P), written from its callers in this project, where
// only an empty array of parsers is passed.
package com.google.android.exoplayer.h;

public interface pC0P {
}
