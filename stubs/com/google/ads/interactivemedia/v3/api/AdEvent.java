// Stand-in for the Google IMA SDK's AdEvent, with the event types the app handles.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, AD_BUFFERING, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
    }
}
