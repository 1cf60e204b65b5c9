/*
 * Int codes telling audio tracks (0) from subtitle tracks (1).
 */
package com.dorsafen.uk.jado.ExoPlayer;

interface TrackType {
    int AUDIO = 0;
    int SUBTITLE = 1;
}
