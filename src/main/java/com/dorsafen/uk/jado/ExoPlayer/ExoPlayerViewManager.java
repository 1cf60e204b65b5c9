/*
 * React Native view manager registered as "PlayerController" that wraps one shared ExoPlayerView
 * in a new FrameLayout on each createViewInstance call, keeping the latest wrapper in the static
 * view field.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class ExoPlayerViewManager extends SimpleViewManager<FrameLayout> {

    private static final String REACT_CLASS = "PlayerController";
    static ExoPlayerView playerVideoView;
    public static FrameLayout view = null;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext context) {

        view  = new FrameLayout(context);

        if(playerVideoView == null) {
            playerVideoView = new ExoPlayerView(context);
            // Only on first creation is the controller given the static video view and ad
            // container that the ExoPlayerView constructor just set.
            ExoPlayerController.getInstance().init(ExoPlayerView.otvVideoView, ExoPlayerView.adContainer);

        }else if(playerVideoView.getParent() != null){
            ((ViewGroup) playerVideoView.getParent()).removeView(playerVideoView);
        }

         view.addView(playerVideoView);
        return view;
    }

}
