/*
 * Feeds an AutoCompleteTextView dropdown with Jamendo track names. When the widget filters,
 * performFiltering builds a tracks-API query from the typed text and parses the JSON reply;
 * publishResults then swaps in the new list on the main thread and notifies the view.
 * convertResultToString sets the text the box takes when a suggestion is picked. getCount, getItem
 * and getView read only the list last published.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Suggests tracks for the search box: the typed text is searched in the Jamendo tracks API, and each
 * suggestion shows its track name, which is put into the box when it is picked.
 */
class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    /**
     * Sent as the API's limit, so there are at most 10 suggestions when the server honours it.
     */
    private static final int SUGGESTIONS = 10;

    private final Context context;
    /**
     * Replaced whole by publishResults and never changed in place.
     */
    private List<JamendoTrack> suggestions = new ArrayList<>();

    AutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public JamendoTrack getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same track gets a different id in a new result.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The built-in one-line layout's root is a TextView, which the cast below relies on; a
            // recycled row is reused as it is.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).trackName);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's own thread.
                List<JamendoTrack> tracks = constraint == null ? new ArrayList<JamendoTrack>() : findTracks(constraint.toString());
                // A null constraint, as when the box is cleared, gives an empty list, so the
                // dropdown closes.
                FilterResults results = new FilterResults();
                results.values = tracks;
                results.count = tracks.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                suggestions = (List<JamendoTrack>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((JamendoTrack) resultValue).trackName;
            }
        };
    }

    /**
     * Returns no tracks when the API fails or cannot be reached.
     */
    private static List<JamendoTrack> findTracks(String text) {
        List<JamendoTrack> tracks = new ArrayList<>();
        // The client id comes from the shared settings in ActivitySplash.adsDisplay. Uri.encode
        // keeps the text inside the search parameter: "rock & roll" is sent as
        // "rock%20%26%20roll", so the & cannot start a new parameter.
        String url = FirebaseAdmobAds.getJamendoAPI() +
                "?client_id=" + FirebaseAdmobAds.getJamendoID(ActivitySplash.adsDisplay) +
                "&limit=" + SUGGESTIONS +
                "&format=json" +
                "&search=" + Uri.encode(text);
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next() return the whole response as one token.
            JSONObject jsonObject = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // A reply whose status is not "success" gives an empty list without an exception.
            if (jsonObject.getJSONObject("headers").getString("status").equals("success")) {
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JamendoTrack track = new JamendoTrack();
                    track.trackID = jsonArray.getJSONObject(i).getString("id");
                    track.trackName = jsonArray.getJSONObject(i).getString("name");
                    tracks.add(track);
                }
            }
        } catch (IOException | JSONException e) {
            // This drops tracks parsed before the failure, so the caller gets either every result
            // or none.
            tracks.clear();
        }
        return tracks;
    }
}
