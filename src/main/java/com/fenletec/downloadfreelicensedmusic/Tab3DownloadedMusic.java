/*
 * Shows the downloaded-tracks tab: MP3 files in MyJamendoTracks on external storage, listed as
 * JamendoTrack rows, plus a filter box, a banner ad and a configured link button. Refresh, called
 * at the end of onCreateView, starts a TracksAsyncTask that scans the directory in the background
 * and decodes each file name into a track. It streams the tracks to a new adapter stored in the
 * jamendoTrackAdapter field. onPostExecute then sizes the native-ad slots, starts Facebook native
 * ad loading and attaches the adapter to listView. The text watcher filters whatever adapter the
 * field holds at that moment.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class Tab3DownloadedMusic extends Fragment {

    private ListView listView;
    Button    btnDownloadedAwesomeRingtones;
    String text = "GET TRENDING RINGTONES";
    String url = "http://app.toneshub.com/?cid=3074";
    /**
     * Shared by the text watcher and the task; every Refresh replaces it with a new adapter.
     */
    private JamendoTrackAdapter jamendoTrackAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloaded, container, false);

        // The banner is either loaded or hidden, so an empty banner never takes space when
        // admob_banner is false.
        if(ActivitySplash.adsDisplay.admob_banner){
            MobileAds.initialize(getContext(), getString(R.string.admob_banner));
            final AdView mAdView = (AdView) rootView.findViewById(R.id.downloaded_adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else{
            AdView mAdView = (AdView) rootView.findViewById(R.id.downloaded_adView);
            mAdView.setVisibility(View.GONE);
        }

        EditText downloadedEditView = (EditText)rootView.findViewById(R.id.downloaded_edit_text);
        downloadedEditView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Filters on every change with the whole current text; typing does nothing until a
                // scan has created an adapter.
                if (s != null && listView != null && jamendoTrackAdapter != null) {
                    jamendoTrackAdapter.filter(s.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        listView = (ListView) rootView.findViewById(R.id.downloaded_track_list);

        // Label and link keep their defaults when adsDisplay is missing or a value is empty.
        if(ActivitySplash.adsDisplay != null){
            if(!ActivitySplash.adsDisplay.toneshub_name.equals("")){
                text = ActivitySplash.adsDisplay.toneshub_name;
            }
            if(!ActivitySplash.adsDisplay.toneshub_link.equals("")){
                url = ActivitySplash.adsDisplay.toneshub_link;
            }
        }

        btnDownloadedAwesomeRingtones = (Button) rootView.findViewById(R.id.downloaded_get_awesome_ringtones);
        btnDownloadedAwesomeRingtones.setText(text);

        btnDownloadedAwesomeRingtones.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                try
                {
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getContext(), "No browser installed to see content!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Keeps the keyboard closed when the tab opens, so it does not cover the list.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Refresh();
        return rootView;
    }

    /**
     * Each call starts an independent scan and builds a new adapter, replacing the list once it
     * completes.
     */
    public void Refresh(){
        new TracksAsyncTask().execute();
    }

    private class TracksAsyncTask extends AsyncTask<Object, JamendoTrack, String> implements NativeAdsManager.Listener {

        private NativeAdsManager listNativeAdsManager;

        /**
         * Returns "FAIL" when the fragment is detached. Otherwise it returns "OK", even when the
         * directory is missing and listFiles gives null, which leaves an empty list.
         */
        @Override
        protected String doInBackground(Object... params) {
            // the fragment may already be detached
            if(getContext() == null)
                return "FAIL";

            jamendoTrackAdapter = new JamendoTrackAdapter(getContext(), R.id.downloaded_track_list, false, "");

            if(getActivity() == null)
                return "FAIL";

            String path = Environment.getExternalStorageDirectory().toString()+"/MyJamendoTracks";
            File directory = new File(path);
            File[] files = directory.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if(files[i].isFile()){
                        String fileName = files[i].getName();
                        // The extension is taken after the last dot, e.g. "a.b.mp3" gives "mp3".
                        // The check is case-sensitive, so "MP3" files are skipped.
                        int ind = fileName.lastIndexOf('.');
                        if(ind != -1) {
                            String ext = fileName.substring(ind+1);
                            if (ext.equals("mp3")) {
                                //To remove .mp3 extension from the file name
                                String[] parts = fileName.substring(0, ind).split("_._");
                                if (parts.length == 4) {
                                    JamendoTrack jamendoTrack = new JamendoTrack();
                                    jamendoTrack.trackID = parts[0];
                                    jamendoTrack.duration = Integer.parseInt(parts[1]);
                                    jamendoTrack.trackName = parts[2];
                                    jamendoTrack.artistName = parts[3];
                                    // Every track found on disk gets downloadState 2.
                                    jamendoTrack.downloadState = 2;
                                    publishProgress(jamendoTrack);
                                }
                            }
                        }
                    }
                }
            }
            return "OK";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(JamendoTrack[] values) {
            JamendoTrack track;
            if (values != null && values.length > 0 && jamendoTrackAdapter != null) {
                track = values[0];
                jamendoTrackAdapter.add(track);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only "OK" installs the list; "FAIL" from a detached fragment leaves the view
            // unchanged.
            if (result != null && result.equals("OK") && getContext() != null && listView != null) {
                // Integer division gives one ad slot per native_period tracks, e.g. 25 tracks with
                // period 10 gives 2 slots.
                jamendoTrackAdapter.adsCount = jamendoTrackAdapter.list.size() / ActivitySplash.adsDisplay.native_period;
                jamendoTrackAdapter.ads = new NativeAd[jamendoTrackAdapter.adsCount];
                jamendoTrackAdapter.adViews = new View[jamendoTrackAdapter.adsCount];

                AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
                listNativeAdsManager = new NativeAdsManager(getContext(), getContext().getResources().getString(R.string.face_native), jamendoTrackAdapter.adsCount + 1);
                listNativeAdsManager.setListener(this);
                listNativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
                listView.setAdapter(jamendoTrackAdapter);
            }
        }

        @Override
        public void onAdsLoaded() {
            // Places up to adsCount ads, skipping null ones without advancing itemNo so filled
            // slots stay contiguous from 0.
            NativeAd nativeAd = listNativeAdsManager.nextNativeAd();
            int itemNo = 0;
            for(int i = 0, count = jamendoTrackAdapter.adsCount; i < count; i++){
                if(nativeAd != null) {
                    jamendoTrackAdapter.addNativeAd(nativeAd, itemNo);
                    ++itemNo;
                }

                nativeAd = listNativeAdsManager.nextNativeAd();
            }
        }

        @Override
        public void onAdError(AdError adError) {
            // Ad errors are only printed; the downloaded list is still shown without ads.
            System.out.println("Jamendo.onAdError: " + adError.getErrorMessage());
        }
    }

}
