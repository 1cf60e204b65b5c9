/*
 * Package-private string constants naming events for URL changes and for audio and subtitle track
 * lists and selections.
 */
package com.dorsafen.uk.jado.ExoPlayer;

interface EventNames {
    String URL_CHANGED = "urlChanged";
    String AUDIO_TRACKS_CHANGED="audioTracksChanged";
    String SUBTITLE_TRACKS_CHANGED="subtitleTracksChanged";
    String AUDIO_TRACK_SELECTED="audioTrackSelected";
    String SUBTITLE_TRACK_SELECTED="subtitleTrackSelected";
}
