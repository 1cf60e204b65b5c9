/*
 * Callbacks an ad wrapper uses to pause and resume content, report ad states, read content
 * duration and position, and log events.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import java.util.Map;

public interface IMAWrapperDelegate {

    enum IMAWrapperResumeType {
        INITIAL,
        ON_AD_ERROR,
        ON_AD_COMPLETION
    }

    void resumeContent(IMAWrapperResumeType isFromVodAdsCompletion);
    void pauseContent();
    void pauseAd();
    void advertStarted();
    void adLoaded();

    long getContentDuration();
    long getContentPosition();
    void adBuffering();

    void logEvent(Map<String, String> eventProperties);

    void onAdsCompleted();

}
