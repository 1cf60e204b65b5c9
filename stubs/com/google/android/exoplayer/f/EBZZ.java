// Stand-in for an ExoPlayer 1 HLS type (scrambled to f.EBZZ), written from its callers in this project, where it is
// only the type of a parameter.
package com.google.android.exoplayer.f;

public class EBZZ {
}
