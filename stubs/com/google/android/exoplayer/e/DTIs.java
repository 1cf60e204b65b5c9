// Stand-in for ExoPlayer 1's Extractor (scrambled to e.DTIs), written from its callers in this project, where only
// an empty array of extractors is passed.
package com.google.android.exoplayer.e;

public interface DTIs {
}
