/*
 * Hosts one video view and one ad overlay layout, both kept in static fields and shared by every
 * instance, so a new view detaches them from the previous host and re-adds them here. Both are
 * added at index 0, which leaves the ad container first and the video view second among the
 * children. A prepared listener stores the latest MediaPlayer statically, and the requestLayout
 * override forces a measure and layout at the current bounds.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.logging.Logger;

import dorsafen.otv.sdk.OTVVideoView;

public class ExoPlayerView extends RelativeLayout {

    public ThemedReactContext mThemedReactContext;
    private static final Logger LOGGER = java.util.logging.Logger.getLogger(ExoPlayerView.class.getName());

    /**
     * Static, so every instance and the view manager reuse the same player view after recreation.
     */
    public static OTVVideoView otvVideoView = null;
    public static RelativeLayout adContainer = null;
    public static MediaPlayer mediaplayer = null;

    public ExoPlayerView(ThemedReactContext context) {
        super(context);
        LOGGER.info("Create");
        mThemedReactContext = context;

         // Detach from the old host first, because addView throws if the child already has a
         // parent.
         if(otvVideoView != null && otvVideoView.getParent() != null){
             ((ExoPlayerView) otvVideoView.getParent()).removeView(otvVideoView);
         }
        addView(initOTVVideoView(context),0);
        if (adContainer == null) {
            adContainer = new RelativeLayout(context);
            adContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            adContainer.setGravity(Gravity.FILL);
            adContainer.setBackgroundColor(Color.TRANSPARENT);

        } else {
            ((ViewGroup) adContainer.getParent()).removeView(adContainer);
        }
        addView(ExoPlayerView.adContainer,0);
        MediaPlayer.OnPreparedListener mediaplayerlistener = new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mediaplayer = mp;
            }
        };

        otvVideoView.setOnPreparedListener(mediaplayerlistener);
    }

    public static OTVVideoView initOTVVideoView(ThemedReactContext context){

        if(otvVideoView == null) {
            LOGGER.info("Exoplayer InitNmpVideoView enter : " + context.toString());

            if(context != null)
                otvVideoView = new OTVVideoView(context);
        }
        LOGGER.info("Exoplayer InitNmpVideoView return : " + context.toString());

        return otvVideoView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Starting the delayed transition before super applies the new size lets the children's
        // bounds changes animate with a fast-out-slow-in curve.
        TransitionManager.beginDelayedTransition(this, new TransitionSet().addTransition(new ChangeBounds()).setInterpolator(new FastOutSlowInInterpolator()));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private final Runnable measureAndLayout = () -> {
        measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    };

    @Override
    public void requestLayout() {
        super.requestLayout();
        // The post makes the children get measured exactly to this view's size and laid out after
        // the current work, even if no parent layout pass follows.
        post(measureAndLayout);
    }

}
