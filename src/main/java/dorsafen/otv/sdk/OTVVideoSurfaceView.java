package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Display the video in OTV player.
 */
public class OTVVideoSurfaceView extends SurfaceView
{
    private static final String TAG = "OTVVideoSurfaceView";

    private int mVideoWidth; /// real video width be used in OTV SDK
    private int mVideoHeight; /// real video height be used in OTV SDK
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

//////////////surfaceView members//////////////////////////////////////////////////////////
    protected int mDisplayWidth = 0; /// final video width to be displayed in TV screen
    protected int mDisplayHeight = 0; /// final video height to be displayed in TV screen
    private static final String FIRETV_STICK_GEN2_DEVICE_MODEL = "AFTT";

    public OTVVideoSurfaceView(Context context)
    {
        super(context);
    }

    public OTVVideoSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        OTVLog.i(TAG,"Enter&Leave");
    }


    /**
     * Sets video scaling type.
     * @param mode is OTVMediaPlayer video scaling mode. it is OTVMediaPlayer member: {@link MediaPlayer#VIDEO_SCALING_MODE_SCALE_TO_FIT}/{@link MediaPlayer#VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING}.
     */
    public void setVideoScalingMode(int mode)
    {
        // Layout is requested only when the mode really changes.
        if (mode != mScalingMode)
        {
            mScalingMode = mode;
            requestLayout();
        }
    }

    /**
     * Gets current video scaling mode, it is OTVMediaPlayer member: {@link MediaPlayer#VIDEO_SCALING_MODE_SCALE_TO_FIT}/{@link MediaPlayer#VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING}.
     * @return scaling mode.
     */
    public int getScalingMode()
    {
        return mScalingMode;
    }

    /**
     * Sets video real display size.
     * @param width video width.
     * @param height video height.
     */
    public void setVideoSize(int width, int height)
    {
        OTVLog.i(TAG, "setVideoSize - w:" + width + " h:" + height + ", current w: " + mVideoWidth + ", h: " + mVideoHeight);
        /* set the video dimension for the surface holder
         * else no video will be displayed */
        mVideoWidth = width;
        mVideoHeight = height;
        // On the excluded devices the holder keeps its own buffer size, and only the view layout
        // follows the video.
        if(needUpdateHolderSize())
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        requestLayout();
    }

    /**
     * Measure the view and its content to determine the measured width and the
     * measured height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Until a non-zero video size is known, normal SurfaceView measuring is used. This also
        // keeps calculateDimension from dividing by zero.
        if (mVideoWidth != 0 && mVideoHeight != 0)
        {
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            calculateDimension( widthSpecSize, heightSpecSize);
            setMeasuredDimension(mDisplayWidth, mDisplayHeight);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * According current video size to calculate final video size to display in TV screen.
     * @param surfaceWidth SurfaceView width.
     * @param surfaceHeight SurfaceView height.
     */
    private void calculateDimension(int surfaceWidth, int surfaceHeight)
    {
        // Starts from the full surface, so equal aspect ratios and any other scaling mode keep the
        // whole measured size.
        mDisplayWidth = surfaceWidth;
        mDisplayHeight = surfaceHeight;
        if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        {
            // Cross-multiplying compares aspect ratios without division. Fitting 1920x1080 into
            // 1000x1000 gives 1920000 > 1080000, so the height becomes 1080*1000/1920 = 562
            // (integer division). The products are ints, so each factor must stay below about
            // 46000 to avoid overflow.
            if (mVideoWidth * surfaceHeight < surfaceWidth * mVideoHeight)
            {
                mDisplayWidth = mVideoWidth * surfaceHeight / mVideoHeight;
            }
            else if (mVideoWidth * surfaceHeight > surfaceWidth * mVideoHeight)
            {
                mDisplayHeight = mVideoHeight * surfaceWidth / mVideoWidth;
            }
        }
        else if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        {
            // Cropping scales the other way, so the result can exceed the surface. The same
            // 1920x1080 video in 1000x1000 gets width 1920*1000/1080 = 1777, with the sides cut
            // off. Equal aspect ratios take the else branch and keep the full surface.
            if (mVideoWidth * surfaceHeight > surfaceWidth * mVideoHeight)
            {
                mDisplayWidth = mVideoWidth * surfaceHeight / mVideoHeight;
            }
            else
            {
                mDisplayHeight = mVideoHeight * surfaceWidth / mVideoWidth;
            }
        }

    }

    /**
     * Whether the surface holder size should follow the video size;
     * skipped on Fire TV Stick Gen2 and on API levels 21 and 22.
     */
    private boolean needUpdateHolderSize()
    {
        return !Build.MODEL.equalsIgnoreCase(FIRETV_STICK_GEN2_DEVICE_MODEL)
                && Build.VERSION.SDK_INT!= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT!=Build.VERSION_CODES.LOLLIPOP_MR1;
    }

}
