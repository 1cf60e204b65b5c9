// Stand-in for ExoPlayer 1's chunk Format (scrambled to b.y1OK), written from its callers in this project; the
// scrambled fields keep the names the code spells.
package com.google.android.exoplayer.b;

public class y1OK {

    /** The format id: the DASH Representation@id. */
    public final String e8UM;
    /** Width in pixels, -1 when not video. */
    public final int e8UM_3;
    /** Height in pixels, -1 when not video. */
    public final int Dt5m;
    /** Bitrate in bits per second. */
    public final int e8UM_4;

    public final String mimeType;
    public final String codecs;
    public final float frameRate;
    public final int audioChannels;
    public final int audioSamplingRate;
    public final String language;

    public y1OK(String id, String mimeType, int width, int height, float frameRate, int audioChannels,
            int audioSamplingRate, int bitrate, String language, String codecs) {
        this.e8UM = id;
        this.mimeType = mimeType;
        this.e8UM_3 = width;
        this.Dt5m = height;
        this.frameRate = frameRate;
        this.audioChannels = audioChannels;
        this.audioSamplingRate = audioSamplingRate;
        this.e8UM_4 = bitrate;
        this.language = language;
        this.codecs = codecs;
    }
}
