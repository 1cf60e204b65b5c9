/*
 * Draws caption cues on a SubtitleView laid over a parent view, creating and adding that view on
 * the first renderCaption call unless one was given to the constructor. The video size and scaling
 * mode are stored by updateVideoDisplayArea(width, height) and setVideoScalingMode, and either
 * call recomputes the subtitle area only once a SubtitleView exists. start registers a
 * CaptioningManager listener that reapplies the system caption style and text size when the user
 * changes them, and stop removes that same listener instance, so the two calls belong in pairs.
 */
package dorsafen.otv.sdk.caption;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.ext.SubtitleView;

public class CaptionRenderer
{
    private static final String TAG = "CaptionRenderer";
    private Context mContext = null;
    private ViewGroup mParent = null;
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private int mVideoWidth;
    private int mVideoHeight;


    private SubtitleView mSubtitleView = null;
    /**
     * Each callback reapplies the system caption style or text size to the subtitle view; events
     * that arrive before any view exists change nothing, and only the enabled change is still
     * logged.
     */
    private CaptioningManager.CaptioningChangeListener mCaptionListener = new CaptioningManager.CaptioningChangeListener()
    {

        @Override
        public void onEnabledChanged(boolean enabled)
        {
            super.onEnabledChanged(enabled);
            if (mSubtitleView != null)
            {
                mSubtitleView.setUserDefaultStyle();
                mSubtitleView.setUserDefaultTextSize();
            }
            if (enabled)
            {
                OTVLog.i(TAG, "The system Caption setting is enabled");
            }
            else
            {
                OTVLog.i(TAG, "The system Caption setting is disabled");
            }
        }
        
        @Override
        public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle)
        {
            super.onUserStyleChanged(userStyle);
            if (mSubtitleView != null)
            {
                mSubtitleView.setUserDefaultStyle();
                OTVLog.i(TAG, "The Caption Style changed");
            }
        }
        
        @Override
        public void onFontScaleChanged(float fontScale)
        {
            super.onFontScaleChanged(fontScale);
            if (mSubtitleView != null)
            {
                mSubtitleView.setUserDefaultTextSize();
                OTVLog.i(TAG, "The Caption Font Scale changed");
            }
        }
        
    };

    public CaptionRenderer(Context context, ViewGroup parent)
    {
        OTVLog.i(TAG, "Enter");
        mContext = context;
        mParent = parent;
        OTVLog.i(TAG, "Leave");
    }
    
    /**
     * Because mSubtitleView is already set, renderCaption never creates or adds a view, so the
     * caller decides where this view sits in the layout.
     */
    public CaptionRenderer(Context context, ViewGroup parent, SubtitleView subTitleView)
    {
        mContext = context;
        mParent = parent;
        mSubtitleView = subTitleView;
    }
    
    private void addCaptionListener()
    {
        final CaptioningManager captionManager = (CaptioningManager) mContext
                .getSystemService(Context.CAPTIONING_SERVICE);
        captionManager.addCaptioningChangeListener(mCaptionListener);
        OTVLog.i(TAG, "Add Caption Listener");
    }
    
    private void removeCaptionListener()
    {
        final CaptioningManager captionManager = (CaptioningManager) mContext
                .getSystemService(Context.CAPTIONING_SERVICE);
        captionManager.removeCaptioningChangeListener(mCaptionListener);
        OTVLog.i(TAG, "Remove Caption Listener");
    }
    
    /**
     * On first use the view is created, added to mParent and sized from any video size and scaling
     * mode stored earlier, so those values take effect even if they were set before any captions
     * arrived.
     */
    public void renderCaption(List<Cue> cueList)
    {
        if(null == mSubtitleView)
        {
            createSubtitleView();
            mParent.addView(mSubtitleView);
            updateVideoDisplayArea();
        }
        mSubtitleView.setCues(cueList);
    }
    
    public void start()
    {
        addCaptionListener();
        // An existing view is refreshed here, because caption settings may have changed while no
        // listener was registered.
        if(null != mSubtitleView)
        {
            mSubtitleView.setUserDefaultTextSize();
            mSubtitleView.setUserDefaultStyle();
        }
    }
    
    public void stop()
    {
        removeCaptionListener();
    }

    /**
     * The size is kept even when no view exists yet, so it can be applied later when renderCaption
     * creates the view.
     */
    public void updateVideoDisplayArea(int width, int height)
    {
        OTVLog.i(TAG, "Enter With width = "+width+",height = "+height);
        mVideoWidth = width;
        mVideoHeight = height;
        updateVideoDisplayArea();
    }

    public void updateVideoDisplayArea()
    {
        if(null != mSubtitleView)
        {
            setVideoDisplayArea();
        }
    }

    public void setVideoScalingMode(int mode)
    {
        if(mode!=mScalingMode)
        {
            mScalingMode = mode;
            updateVideoDisplayArea();
        }
    }

    /**
     * For scale-to-fit, the video is scaled by the smaller of the width and height ratios and
     * centred, which gives the letterboxed rectangle. Example: parent 1920x1080 and video 720x576
     * give ratiow 2.667 and ratioh 1.875, so the area is 1350x1080 at x 285, y 0. In cropping mode
     * the whole parent is used, and any other mode leaves the area as it was.
     */
    private void setVideoDisplayArea()
    {
        int outPositionX = 0;
        int outPositionY = 0;
        int mNewVideoWidth = 0;
        int mNewVideoHeight = 0;
        
        // The parent's size is read at call time, so it reflects the parent's current layout.
        int surfaceWidth = mParent.getWidth();
        int surfaceHeight = mParent.getHeight();
        OTVLog.d(TAG, "surfaceWidth = " + surfaceWidth);
        OTVLog.d(TAG, "mVideoWidth = " + mVideoWidth);
        OTVLog.d(TAG, "surfaceHeight = " + surfaceHeight);
        OTVLog.d(TAG, "mVideoHeight = " + mVideoHeight);

        if (MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT == mScalingMode)
        {
            // With a zero video dimension the size stays 0x0, so the area shrinks to a point at
            // the parent's centre, for example (960, 540) in a 1920x1080 parent.
            if (0 != mVideoWidth && 0 != mVideoHeight)
            {
                float ratiow = (float) surfaceWidth / (float) mVideoWidth;
                float ratioh = (float) surfaceHeight / (float) mVideoHeight;
                OTVLog.d(TAG, " height ratio1=" + ratioh + " width ratio2=" + ratiow);
                if (ratioh < ratiow)
                {
                    mNewVideoWidth = (int) (mVideoWidth * ratioh);
                    mNewVideoHeight = (int) (mVideoHeight * ratioh);
                }
                else
                {
                    mNewVideoWidth = (int) (mVideoWidth * ratiow);
                    mNewVideoHeight = (int) (mVideoHeight * ratiow);
                }
            }
            
            outPositionX = (surfaceWidth - mNewVideoWidth) / 2;
            outPositionY = (surfaceHeight - mNewVideoHeight) / 2;
            OTVLog.d(TAG, " displayX=" + outPositionX + " displayY=" + outPositionY);
            mSubtitleView.setVideoDisplayArea(outPositionX, outPositionY, mNewVideoWidth, mNewVideoHeight);

        } else if (MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING == mScalingMode)
        {
            if(null != mSubtitleView)
            {
                mSubtitleView.setVideoDisplayArea(0, 0, surfaceWidth, surfaceHeight);
            }
        }
    }
    
    /**
     * The user's current caption style and text size are applied before the view receives its
     * first cues.
     */
    private void createSubtitleView()
    {
        OTVLog.i(TAG, "Enter");
        mSubtitleView = new SubtitleView(mContext);
        mSubtitleView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSubtitleView.setUserDefaultStyle();
        mSubtitleView.setUserDefaultTextSize();
        OTVLog.i(TAG, "Leave");
    }
}
