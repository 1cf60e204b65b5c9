package com.dorsafen.uk.jado.ExoPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorsafen.uk.jado.ExoPlayer.IMAWrapperDelegate.IMAWrapperResumeType;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import java.util.Collections;
import java.util.logging.Logger;

/**
 * Plays the ads of the ad tag that JS sets through the Google IMA SDK, in the ad container above the player, and
 * tells its delegate when the content must pause and resume.
 */
public class IMAWrapper implements AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    private static final Logger LOGGER = Logger.getLogger(IMAWrapper.class.getName());

    private final Context context;
    private final IMAWrapperDelegate delegate;
    private final ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private String adTagUrl;
    private boolean isAdDisplayed = false;

    public IMAWrapper(Context context, IMAWrapperDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public void setAdTagUrl(String url) {
        adTagUrl = url;
    }

    public boolean getIsAdDisplayed() {
        return isAdDisplayed;
    }

    /**
     * Ads show in the given container. One loader serves every request.
     */
    public void startAdsServices(ViewGroup adUiContainer) {
        if (adsLoader != null) {
            return;
        }
        AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(adUiContainer);
        adsLoader = sdkFactory.createAdsLoader(context, sdkFactory.createImaSdkSettings(), adDisplayContainer);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }

    /**
     * Without an ad tag there is no ad to wait for, and the content starts at once.
     */
    public void requestAndPlayAds() {
        if (adTagUrl == null || adsLoader == null) {
            delegate.resumeContent(IMAWrapperResumeType.INITIAL);
            return;
        }
        requestAds(adTagUrl);
    }

    /**
     * Requests an ad break when the content reaches the given second, from the override tag if there is one.
     */
    public void cueAds(int timeInSeconds, String urlOverride) {
        final String url = urlOverride != null ? urlOverride : adTagUrl;
        if (url == null || adsLoader == null) {
            return;
        }
        handler.postDelayed(() -> requestAds(url), Math.max(0, timeInSeconds * 1000L - delegate.getContentPosition()));
    }

    private void requestAds(String url) {
        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(url);
        adsLoader.requestAds(request);
    }

    public void pause() {
        if (adsManager != null) {
            adsManager.pause();
        }
    }

    public void resume() {
        if (adsManager != null) {
            adsManager.resume();
        }
    }

    /**
     * Post-roll ads play once the loader learns the content is over. With no ads left, the content resumes to end.
     */
    public void contentComplete() {
        if (adsManager == null) {
            delegate.resumeContent(IMAWrapperResumeType.ON_AD_COMPLETION);
            return;
        }
        adsLoader.contentComplete();
    }

    public void stopAds() {
        handler.removeCallbacksAndMessages(null);
        destroyAdsManager();
    }

    private void destroyAdsManager() {
        isAdDisplayed = false;
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        adsManager = event.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        delegate.logEvent(Collections.singletonMap("adEvent", event.getType().name()));
        switch (event.getType()) {
            case LOADED:
                delegate.adLoaded();
                adsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                isAdDisplayed = true;
                delegate.pauseContent();
                break;
            case STARTED:
                delegate.advertStarted();
                break;
            case PAUSED:
                delegate.pauseAd();
                break;
            case AD_BUFFERING:
                delegate.adBuffering();
                break;
            case CONTENT_RESUME_REQUESTED:
                isAdDisplayed = false;
                delegate.resumeContent(IMAWrapperResumeType.ON_AD_COMPLETION);
                break;
            case ALL_ADS_COMPLETED:
                destroyAdsManager();
                delegate.onAdsCompleted();
                break;
        }
    }

    /**
     * An ad that fails, or an answer with no ad, gives the screen back to the content.
     */
    @Override
    public void onAdError(AdErrorEvent event) {
        LOGGER.info("Ad error: " + event.getError().getMessage());
        delegate.logEvent(Collections.singletonMap("adError", event.getError().getMessage()));
        destroyAdsManager();
        delegate.resumeContent(IMAWrapperResumeType.ON_AD_ERROR);
    }
}
