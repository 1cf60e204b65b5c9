// Stand-in for the Google IMA SDK's AdsRequest: the ad tag URL to ask for ads.
package com.google.ads.interactivemedia.v3.api;

public interface AdsRequest {
    void setAdTagUrl(String url);

    String getAdTagUrl();
}
