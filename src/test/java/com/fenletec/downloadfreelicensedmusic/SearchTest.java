/*
 * Checks the track search screen of ActivityMain under Robolectric. Each test starts the activity
 * through AppHost, turns the rendered rows of the search_track_list view into strings and compares
 * them, and the paths logged by AppHost.api, with fixed expectations. Searches go through the
 * search helper, which submits a keyword and reads the same list back. The @After step waits for
 * tasks still running so their writes can't reach the next test.
 */
package com.fenletec.downloadfreelicensedmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Submits the keyword through AppHost and then re-reads the rows of the same list view, so the
     * caller sees what the list holds after that search.
     */
    private static List<String> search(ActivityMain main, String keyword) throws Exception {
        AppHost.search(main, keyword);
        return AppHost.rows(AppHost.list(main, R.id.search_track_list));
    }

    /** Image fetches this test started would otherwise write into the next test's storage. */
    @After
    public void finishTasks() throws InterruptedException {
        AppHost.finishTasks();
    }

    @Test
    public void browseListsThirtyTracksWithAnAdRowAfterEveryFour() throws Exception {
        ActivityMain main = AppHost.start();
        // A row reads "artist - name mm:ss": a catalogue duration of 185 seconds shows as 03:05,
        // and 228 as 03:48. After every four track rows comes an ad row whose text is "Ad", the
        // text that NativeAdView.render gives.
        List<String> rows = AppHost.rows(AppHost.list(main, R.id.search_track_list));

        assertEquals(Arrays.asList("Anna Vale - Morning Light 03:05", "The Quiet Rooms - Rain on Glass 04:02",
                "Lumen Trio - Morning Light 03:21", "Anna Vale - Harbour Lights 02:47", "Ad",
                "Kite Season - Summer Rain 05:10", "Lumen Trio - Morning Light Reprise 01:35",
                "Orchard Lane - Paper Boats 03:48", "The Quiet Rooms - Slow River 04:36", "Ad",
                "Kite Season - Northern Sky 03:19", "Orchard Lane - City at Night 04:14"), rows);
        // The first fetch sends no keyword and asks for 30 tracks in JSON, and the whole path and
        // query must match, so changing the order of the parameters breaks this check.
        assertTrue(AppHost.api.requests.contains("/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&limit=30&format=json"));
    }

    @Test
    public void keywordListsMatchesUnderTheNewRowAndAnEmptyBoxSendsNothing() throws Exception {
        ActivityMain main = AppHost.start();
        ListView list = AppHost.list(main, R.id.search_track_list);
        // The request count is kept so the check below can show that an empty keyword sends
        // nothing.
        int requests = AppHost.api.requests.size();
        AppHost.search(main, "");
        assertEquals(requests, AppHost.api.requests.size());

        // The server lowercases both sides, so "RAIN" matches "Rain on Glass" and "Summer Rain".
        // Above those two tracks sits one extra row that starts with "NEW - " and the keyword.
        List<String> rows = search(main, "RAIN");
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("NEW - RAIN "));
        assertEquals(Arrays.asList("The Quiet Rooms - Rain on Glass 04:02", "Kite Season - Summer Rain 05:10"), rows.subList(1, 3));

        // Play on that NEW row starts an activity for an outside link instead of playing a track.
        AppHost.row(list, 0).findViewById(R.id.listitem_layout_im_play_btn).performClick();
        assertEquals("http://app.ringtones.example/?cid=YOUR_CAMPAIGN_ID", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void pickedSuggestionListsTracksOfExactlyThatName() throws Exception {
        ActivityMain main = AppHost.start();
        ListView list = AppHost.list(main, R.id.search_track_list);
        AutoCompleteTextView box = main.findViewById(R.id.search_edit_text);
        // Typing fills the suggestion adapter asynchronously, so the test polls until it has
        // items. Three catalogue tracks contain "morn", in catalogue order, and the third is the
        // Reprise.
        box.setText("morn");
        AppHost.waitFor(() -> box.getAdapter().getCount() > 0);
        assertEquals(3, box.getAdapter().getCount());
        assertEquals("Morning Light Reprise", ((JamendoTrack) box.getAdapter().getItem(2)).trackName);

        // The adapter shown now is kept, because a finished search is seen as a different adapter
        // object.
        ListAdapter before = list.getAdapter();
        box.showDropDown();
        // Robolectric records the drop-down as the latest popup window, and its content view is
        // the suggestion list, which gets clicked at position 0.
        ListView dropDown = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
        // Picking a suggestion puts only the track name in the box, and that name is sent as an
        // exact name filter.
        assertEquals("Morning Light", box.getText().toString());
        AppHost.waitFor(() -> list.getAdapter() != before);
        List<String> rows = AppHost.rows(AppHost.list(main, R.id.search_track_list));
        // With an exact name match, "Morning Light Reprise" is left out, so only the two tracks
        // named exactly "Morning Light" follow the first row.
        assertEquals(Arrays.asList("Anna Vale - Morning Light 03:05", "Lumen Trio - Morning Light 03:21"), rows.subList(1, 3));
        assertEquals(3, rows.size());
    }

    @Test
    public void failedOrUnreachableApiListsNothingNew() throws Exception {
        ActivityMain main = AppHost.start();
        ListView list = AppHost.list(main, R.id.search_track_list);
        ListAdapter shown = list.getAdapter();

        // An empty client id is still sent, as "client_id=&", and the server answers with status
        // "failed" and no results.
        ActivitySplash.adsDisplay.jamendo_client_id = "";
        AppHost.search(main, "rain");
        assertTrue(AppHost.api.requests.get(AppHost.api.requests.size() - 1).contains("client_id=&"));
        // Port 1 on the loopback address is expected to have no listener, so pointing the
        // jamendo.api property there makes the next search fail to connect.
        System.setProperty("jamendo.api", "http://127.0.0.1:1/v3.0/tracks/");
        AppHost.search(main, "rain");
        // The check compares identity: the list still holds the same adapter object, so neither
        // failure replaced what was shown.
        assertTrue(list.getAdapter() == shown);
    }
}
