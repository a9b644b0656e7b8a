/*
 * Builds the search tab: a banner ad, an autocomplete box, a track list filled from the Jamendo
 * API, and buttons that open a configured link, share the app or show more apps. onActivityCreated
 * first loads up to 30 tracks with no search term. Picking a suggestion queries by the name
 * parameter, and the search button queries by the search parameter, each with up to 100 results.
 * Every request runs a new TracksAsyncTask, which downloads and parses JSON off the main thread
 * and streams each JamendoTrack into its own fresh adapter. When it finishes, it sizes the
 * native-ad slots, starts loading Facebook native ads and installs that adapter on the shared
 * listView.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab2Search extends Fragment {

    private ListView listView;
    private AutoCompleteTextView trackAutoCompleteTextView;
    Button    btnSearchAwesomeRingtones;
    /**
     * Default button label; onCreateView replaces it when ActivitySplash.adsDisplay has a
     * non-empty toneshub_name.
     */
    String text = "GET TRENDING RINGTONES";
    String url = "http://app.toneshub.com/?cid=3074";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // The banner view is either loaded with a request or set to GONE, so it never takes layout
        // space empty when admob_banner is false.
        if(ActivitySplash.adsDisplay.admob_banner){
            MobileAds.initialize(getContext(), getString(R.string.admob_banner));
            final AdView mAdView = (AdView) rootView.findViewById(R.id.search_adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
        else{
            AdView mAdView = (AdView) rootView.findViewById(R.id.search_adView);
            mAdView.setVisibility(View.GONE);
        }

        trackAutoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.search_edit_text);
        trackAutoCompleteTextView.setAdapter(new AutoCompleteAdapter(getContext()));
        trackAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Suggestion rows are JamendoTrack objects; their trackName becomes the query,
                // sent with the name parameter rather than the search parameter the button uses.
                JamendoTrack track = (JamendoTrack) parent.getItemAtPosition(position);
                String query = track.trackName;
                // Uri.encode keeps the query from breaking the URL, e.g. "rock & roll" becomes
                // "rock%20%26%20roll", so the '&' is not read as a new parameter.
                new TracksAsyncTask(getContext(), query).execute(FirebaseAdmobAds.getJamendoAPI() +
                        "?client_id=" + FirebaseAdmobAds.getJamendoID(ActivitySplash.adsDisplay) +
                        "&limit=100" +
                        "&format=json" +
                        "&name=" + Uri.encode(query));
            }
        });

        ImageButton autoCompleteImageButton = (ImageButton) rootView.findViewById(R.id.search_edit_image_button);
        autoCompleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = trackAutoCompleteTextView.getText().toString();
                // Empty text sends no request and shows no interstitial; text of only spaces still
                // passes this check.
                if(!query.equals("")){
                    // The host activity must be an ActivityMain, otherwise this cast throws
                    // ClassCastException.
                    ActivityMain activityMain = (ActivityMain) getContext();
                    activityMain.ShowAdmobInter();
                    new TracksAsyncTask(getContext(), query).execute(FirebaseAdmobAds.getJamendoAPI() +
                            "?client_id=" + FirebaseAdmobAds.getJamendoID(ActivitySplash.adsDisplay) +
                            "&limit=100" +
                            "&format=json" +
                            "&search=" + Uri.encode(query));
                }
            }
        });

        listView = (ListView) rootView.findViewById(R.id.search_track_list);

        // Label and link keep their defaults when adsDisplay is missing or a value is an empty
        // string.
        if(ActivitySplash.adsDisplay != null){
            if(!ActivitySplash.adsDisplay.toneshub_name.equals("")){
                text = ActivitySplash.adsDisplay.toneshub_name;
            }
            if(!ActivitySplash.adsDisplay.toneshub_link.equals("")){
                url = ActivitySplash.adsDisplay.toneshub_link;
            }
        }

        btnSearchAwesomeRingtones = (Button) rootView.findViewById(R.id.search_get_awesome_ringtones);
        btnSearchAwesomeRingtones.setText(text);

        btnSearchAwesomeRingtones.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                gotoToneshub();
            }
        });

        Button shareAppButton = (Button) rootView.findViewById(R.id.search_share_app);
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain activityMain = (ActivityMain) getActivity();
                activityMain.ShareApp();
            }
        });

        Button moreApps = (Button) rootView.findViewById(R.id.search_more_apps);
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = getContext();
                Intent intent = new Intent(ctx, ActivityMoreApps.class);
                ctx.startActivity(intent);
            }
        });

        return rootView;
    }

    public void gotoToneshub(){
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

    /**
     * Runs once the host activity exists and fills the list before any search. With no search
     * parameter and a limit of 30, it passes an empty searchTxt to the adapter. It then keeps the
     * keyboard hidden so it does not open over the list when the tab appears.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new TracksAsyncTask(getContext(), "").execute(FirebaseAdmobAds.getJamendoAPI() +
                "?client_id=" + FirebaseAdmobAds.getJamendoID(ActivitySplash.adsDisplay) +
                "&limit=30" +
                "&format=json");
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * One instance per request, never reused. Progress values are single parsed tracks, and the
     * result is "OK" on a successful parse or null on any failure. Each task owns its adapter, so
     * the visible list changes only when onPostExecute installs it.
     */
    private class TracksAsyncTask extends AsyncTask<Object, JamendoTrack, String> implements NativeAdsManager.Listener {

        private Context ctx;
        private String searchTxt;
        private NativeAdsManager listNativeAdsManager;
        private JamendoTrackAdapter jamendoTrackAdapter;

        TracksAsyncTask(Context ctx, String searchTxt) {
            this.ctx = ctx;
            this.searchTxt = searchTxt;
        }

        @Override
        protected String doInBackground(Object... params) {
            if(params == null)
                return null;

            // params[0] is the complete request URL built by the caller.
            String url_select = (String) params[0];

            if(ctx == null)
                return null;

            // Created before the download so onProgressUpdate has a target for the tracks
            // published below.
            jamendoTrackAdapter = new JamendoTrackAdapter(ctx, R.id.search_track_list, true, searchTxt);

            // the fragment may already be detached
            if(getActivity() == null)
                return null;

            // Stays null on any connection or read error, which skips parsing and makes the task
            // return null.
            String result = null;
            try {
                URL url = new URL(url_select);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    try {
                        //json is UTF-8 by default
                        BufferedReader bReader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
                        StringBuilder sBuilder = new StringBuilder();
                        String line = null;
                        while ((line = bReader.readLine()) != null) {
                            sBuilder.append(line).append("\n");
                        }
                        in.close();
                        result = sBuilder.toString();
                    }
                    catch (Exception e) {
                        Log.e("StringBu & BufReader", "Error converting result " + e.toString());
                    }
                } finally {
                    // The finally block disconnects even when reading throws.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (result != null){
                try
                {
                    // Expects an object whose headers.status is "success" and whose results hold
                    // the tracks. Any other status falls through to return null.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonObjectHeaders = jsonObject.getJSONObject("headers");
                    String status = jsonObjectHeaders.getString("status");
                    if(status.equals("success")){
                        JSONArray jsonArray = jsonObject.getJSONArray("results");

                        for(int i=0; i<jsonArray.length(); i++) {
                            JamendoTrack track = new JamendoTrack();
                            JSONObject jsonObjectTrack = jsonArray.getJSONObject(i);
                            track.trackID = jsonObjectTrack.getString("id");
                            track.trackName = jsonObjectTrack.getString("name");
                            // duration arrives as a string and is parsed to an int, e.g. "215"
                            // gives 215.
                            track.duration = Integer.parseInt(jsonObjectTrack.getString("duration"));
                            track.artistName = jsonObjectTrack.getString("artist_name");
                            track.albumImageURL = jsonObjectTrack.getString("image");
                            track.audioDownloadURL = jsonObjectTrack.getString("audiodownload");
                            // Each track is delivered to onProgressUpdate on the UI thread, so the
                            // adapter fills in result order.
                            publishProgress(track);
                        }
                        // "OK" is returned whenever the status is success, even with an empty
                        // results array.
                        return "OK";
                    }
                }
                catch(JSONException e){
                    Log.e("JSONException", "Error: " + e.toString());
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(JamendoTrack[] values) {
            JamendoTrack track;
            // Guards against an empty call or an adapter that was never created because the task
            // returned early.
            if (values != null && values.length > 0 && jamendoTrackAdapter != null) {
                track = values[0];
                jamendoTrackAdapter.add(track);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips everything when the task failed, the fragment is detached, or the list view
            // does not exist yet.
            if (result != null && getActivity() != null && listView != null) {
                // Integer division gives one ad slot per native_period tracks, e.g. 100 tracks
                // with period 10 gives 10 slots, while 7 tracks with period 10 gives 0 and empty
                // arrays.
                jamendoTrackAdapter.adsCount = jamendoTrackAdapter.list.size() / ActivitySplash.adsDisplay.native_period;
                jamendoTrackAdapter.ads = new NativeAd[jamendoTrackAdapter.adsCount];
                jamendoTrackAdapter.adViews = new View[jamendoTrackAdapter.adsCount];

                AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
                // Asks for one ad more than there are slots; onAdsLoaded places at most adsCount
                // of them.
                listNativeAdsManager = new NativeAdsManager(getContext(), getContext().getResources().getString(R.string.face_native), jamendoTrackAdapter.adsCount + 1);
                listNativeAdsManager.setListener(this);
                listNativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);

                // The adapter is shown right away; ads are inserted later by onAdsLoaded, or never
                // if loading fails.
                listView.setAdapter(jamendoTrackAdapter);
            }
        }

        @Override
        public void onAdsLoaded() {
            // Walks adsCount ads from the manager and skips nulls without advancing itemNo, so
            // filled slots stay contiguous from 0. For example, with 3 slots and a null second ad,
            // slots 0 and 1 are filled and slot 2 stays empty.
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
            // A failed ad load is only printed; the track list stays as it is, without ads.
            System.out.println("Jamendo.onAdError: " + adError.getErrorMessage());
        }
    }


}
