// Stand-in for ExoPlayer 2's PlaybackParameters. This engine always plays at normal speed, so nothing is held.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
