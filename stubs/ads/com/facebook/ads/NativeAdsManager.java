// Stand-in for Facebook Audience Network's NativeAdsManager (not served): hands its listener, on the
// main thread, as many blank ads as it was asked for.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final int adsCount;
    private int adsHandedOut = 0;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int adsCount) {
        this.adsCount = adsCount;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Never calls onAdError and ignores the flag, where the real manager fetches ads over the
     * network and can fail.
     */
    public void loadAds(NativeAd.MediaCacheFlag mediaCacheFlag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdsLoaded();
            }
        });
    }

    public NativeAd nextNativeAd() {
        if (adsHandedOut == adsCount) return null;
        adsHandedOut++;
        return new NativeAd();
    }
}
