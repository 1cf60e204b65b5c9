package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.video.VideoListener;

/**
 * Adapts ExoPlayer video callbacks to the MediaPlayer listener interfaces, reporting
 * OTVMediaPlayer as the source.
 */
class OTVVideoListener implements VideoListener
{
    private static final String TAG = "OTVVideoListener";
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
    private MediaPlayer.OnInfoListener mOnInfoListener = null;
    private OTVMediaPlayer mMediaPlayer = null;
    private boolean mFirstFrameEventFired = false;
    
    OTVVideoListener(OTVMediaPlayer mp)
    {
        mMediaPlayer = mp;
    }

    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }

    void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        mOnInfoListener = listener;
    }

    /**
     * Method that is called when the size of the video changed
     * @param width is the width of the video.
     * @param height of the video
     * @param unappliedRotationDegrees the rotation that has not been applied to the
     *      width/height dimensions.
     * @param pixelWidthHeightRatio pixel width height ratio
     *
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        OTVLog.i(TAG, "Enter with video width = " + width + ", height = " + height + ", pixelWidthHeightRatio: "+pixelWidthHeightRatio);
        if(mOnVideoSizeChangedListener != null) {
            // The width is scaled by the pixel aspect ratio, so listeners get the display width.
            // For example, 1280 stored pixels with a ratio of 1.5 are reported as 1920. The cast
            // truncates toward zero.
            mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, (int)(width * pixelWidthHeightRatio), height);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Method that is called when the first frame has been rendered onto the surface
     */
    @Override
    public void onRenderedFirstFrame()
    {
        OTVLog.i(TAG, "Enter");
        // RENDERING_START is sent at most once per listener object. The flag is set only when a
        // listener was present, so a frame rendered with no listener still leaves the event
        // pending for the next frame.
        if(null != mOnInfoListener && !mFirstFrameEventFired)
        {
            mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            mFirstFrameEventFired = true;
        }
        OTVLog.i(TAG, "Leave");
    }
    
}
