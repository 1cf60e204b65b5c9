// Stand-in for ExoPlayer 2's LoadControl: how much media the player keeps buffered.
package com.google.android.exoplayer2;

public interface LoadControl {
}
