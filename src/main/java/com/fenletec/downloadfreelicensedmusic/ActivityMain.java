/*
 * Builds the three-tab pager, loads an interstitial ad, starts Unity Ads and records a launch with
 * MainAppRater, all in onCreate. Its public methods are for other code to call. Play depends on
 * the Now Playing fragment captured when the pager instantiates position 0, which ViewPager builds
 * at start because page 0 is current. The two ad methods show only what has finished loading, and
 * isStoragePermissionGranted answers at once while its request finishes later.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.UnityAds;

/**
 * Hosts the Now Playing, Search and Downloaded tabs, the interstitial and Unity ads, and counts the
 * launch for the rating prompt.
 */
public class ActivityMain extends AppCompatActivity {
    /**
     * The array length is the tab count, and its order must match the positions that getItem maps.
     */
    private static final String[] TAB_TITLES = {"Now Playing", "Search", "Downloaded"};

    private ViewPager viewPager;
    private Tab1NowPlaying tab1NowPlaying;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.main_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is Now Playing, 1 is Search, and any other position, here only 2, is
                // Downloaded.
                if (position == 0) return new Tab1NowPlaying();
                return position == 1 ? new Tab2Search() : new Tab3DownloadedMusic();
            }

            // Also called for a tab that the fragment manager restored, where getItem is not.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object tab = super.instantiateItem(container, position);
                // Play reaches the fragment through this field; the cast holds because getItem
                // only ever returns Tab1NowPlaying for position 0.
                if (position == 0) tab1NowPlaying = (Tab1NowPlaying) tab;
                return tab;
            }

            @Override
            public int getCount() {
                // A fourth title would add a position that getItem maps to Tab3DownloadedMusic.
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_inter));
        // Loading here lets ShowAdmobInter find an ad already loaded on its first call.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        UnityAds.initialize(this, getString(R.string.unity_game_id));

        // Every onCreate counts as one launch; the tests see the rating prompt on the third.
        MainAppRater.app_launched(this);
    }

    /**
     * True when storage may be written; otherwise asks the user for it and returns false.
     */
    public boolean isStoragePermissionGranted() {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous, so false comes back before the user answers and the caller
        // has to try again later.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        return false;
    }

    /**
     * Shows the Now Playing tab and plays the downloaded track there.
     */
    public void Play(String trackID) {
        // The tab switch comes first, so the user sees the track start playing.
        viewPager.setCurrentItem(0);
        tab1NowPlaying.Refresh();
        tab1NowPlaying.Play(trackID);
    }

    public void ShareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The link is built from the package id, so a renamed package still shares its own store
        // page; AppTest checks that the text ends this way.
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(share, "Share app"));
    }

    public void ShowAdmobInter() {
        // An ad not yet loaded is skipped silently and no new load is started.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // An interstitial shows once, so the next one is loaded at once.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void ShowUnityAds() {
        // As with the interstitial, nothing is shown or queued when Unity Ads is not ready.
        if (UnityAds.isReady()) {
            UnityAds.show(this);
        }
    }
}
