/*
 * Defines what analytics needs from a video player: playback position, time to first frame,
 * playback state, a player type string and a hook for registering an info listener.
 */
package com.privaza.ybvranalytics;

import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;

/**
 * Abstraction for the player
 */

public interface YBVRAnalyticsPlayer {
    public final static String EXOPLAYER_1="exoplayer1";
    public final static String EXOPLAYER_2="exoplayer2";
    public long getCurrentPosition();
    int getTtRF();
    int getPlaybackState();
    String getPlayerType();
    public void setBitrateListener(VideoExoPlayer.InfoListener infoListener);
    
}
