package dorsafen.otv.sdk;

/**
 * One supported video format of a video track (see {@link OTVTrackInfo#getVideoTrackInfos()}).
 * Values the stream does not give are -1 (Format.NO_VALUE), and codecs may be null.
 */
public class OTVVideoTrackInfo
{
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final String codecs;
    public final float pixelWidthHeightRatio;

    public OTVVideoTrackInfo(int bitrate, int width, int height, float frameRate, String codecs,
                             float pixelWidthHeightRatio)
    {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.codecs = codecs;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
