// Stand-in for ExoPlayer 1's TextTrackRenderer (scrambled to h.WACy), written from its callers in this project. With
// no subtitle parser nothing is parsed, so no cue is ever output.
package com.google.android.exoplayer.h;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public class WACy extends TrackRenderer {

    /** Receives the renderer's text cues. */
    public interface Output {
    }

    public WACy(SampleSource[] sources, Output output, Looper outputLooper, pC0P... subtitleParsers) {
        super(sources);
    }
}
