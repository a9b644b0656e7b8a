/*
 * Replaces the shared ad settings with defaults on each launch, starts ActivityMain and finishes,
 * so Back skips the splash.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. It sets the ad settings that the tabs read, then opens ActivityMain.
 */
public class ActivitySplash extends Activity {
    // Set here too, for an ActivityMain that the system restores without the splash.
    public static FirebaseAdmobAds adsDisplay = new FirebaseAdmobAds();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new object drops changes made to the old one by an earlier launch in the same process.
        adsDisplay = new FirebaseAdmobAds();
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }
}
