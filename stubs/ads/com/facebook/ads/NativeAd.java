// Stand-in for Facebook Audience Network's NativeAd (not served): a blank ad with no content.
package com.facebook.ads;

public class NativeAd {
    public enum MediaCacheFlag { ALL }

    /**
     * Does nothing, where the real call detaches the ad from its registered view.
     */
    public void unregisterView() {
    }
}
