// Stand-in for the Google IMA SDK's ImaSdkFactory (an ad service, which is not rebuilt here). Its ads loader asks
// no server: it answers every ad request with no ad, as an ad error on the main thread, so the content plays.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImaSdkFactory {
    private static final ImaSdkFactory instance = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return instance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings() {
        };
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer() {
            // The container is dropped here, while the IMA SDK keeps it as the view group that ads
            // render in.
            @Override
            public void setAdContainer(ViewGroup container) {
            }
        };
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest() {
            private String adTagUrl;

            @Override
            public void setAdTagUrl(String url) {
                adTagUrl = url;
            }

            @Override
            public String getAdTagUrl() {
                return adTagUrl;
            }
        };
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        return new AdsLoader() {
            @Override
            public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
                errorListeners.add(listener);
            }

            // The listener is dropped, so no ads manager is ever reported, unlike the IMA SDK,
            // which calls it once ads load.
            @Override
            public void addAdsLoadedListener(AdsLoadedListener listener) {
            }

            @Override
            public void requestAds(AdsRequest request) {
                AdError error = new AdError("No ad for " + request.getAdTagUrl());
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) listener.onAdError(() -> error);
                });
            }

            @Override
            public void contentComplete() {
            }
        };
    }
}
