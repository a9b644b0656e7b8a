// Stand-in for Unity Ads (not served): ready once initialized, and showing an ad shows nothing.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    private static boolean ready = false;

    /**
     * Ready at once, where the real SDK becomes ready asynchronously.
     */
    public static void initialize(Activity activity, String gameId) {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
    }
}
