/*
 * Robolectric tests of the Now Playing and Downloaded tabs over files placed in the download
 * folder. downloadedFiles leaves three names in the track pattern, a .bmp beside the first, and
 * two that do not fit. The tests check listing and filtering, playing from a row, the player
 * buttons and seek bar, and that the once-a-second updates follow the tab's view. nowPlaying and
 * player reach the fragment and its MediaPlayer, so play state is checked directly.
 */
package com.fenletec.downloadfreelicensedmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** Leaves the files that downloads of three tracks would, and some that no download makes. */
    private static void downloadedFiles() throws Exception {
        // The names follow "id_._seconds_._track_._artist.mp3", and 185 s shows as 03:05.
        // "notes.mp3" has no separators, "1_._2_._x.mp3" has too few parts and the .bmp is not an
        // mp3, so only three tracks are listed.
        for (String name : new String[]{"1001_._185_._Morning Light_._Anna Vale.mp3", "1002_._242_._Rain on Glass_._The Quiet Rooms.mp3",
                "1005_._310_._Summer Rain_._Kite Season.mp3", "1001_._185_._Morning Light_._Anna Vale.bmp", "notes.mp3", "1_._2_._x.mp3"}) {
            // The files are empty; the media info provider in AppHost.start still gives each one 3
            // s.
            new File(AppHost.downloadFolder(), name).createNewFile();
        }
    }

    private static Tab1NowPlaying nowPlaying(ActivityMain main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Tab1NowPlaying) return (Tab1NowPlaying) fragment;
        }
        throw new AssertionError("no Now Playing tab");
    }

    private static MediaPlayer player(Tab1NowPlaying tab) {
        // The field is read by its name, so renaming it in Tab1NowPlaying breaks these tests.
        return ReflectionHelpers.getField(tab, "mediaPlayer");
    }

    /** Image fetches this test started would otherwise write into the next test's storage. */
    @After
    public void finishTasks() throws InterruptedException {
        AppHost.finishTasks();
    }

    @Test
    public void downloadedTabListsJamendoFilesAndFiltersByTrackOrArtist() throws Exception {
        downloadedFiles();
        ActivityMain main = AppHost.start();
        AppHost.showTab(main, 2);
        ListView list = AppHost.list(main, R.id.downloaded_track_list);
        List<String> all = AppHost.rows(list);
        // The rows are sorted because the listing order follows the file system.
        all.sort(null);
        assertEquals(Arrays.asList("Anna Vale - Morning Light 03:05", "Kite Season - Summer Rain 05:10", "The Quiet Rooms - Rain on Glass 04:02"), all);

        EditText filter = main.findViewById(R.id.downloaded_edit_text);
        // Filtering ignores case and matches track or artist: "RAIN" keeps Rain on Glass and
        // Summer Rain, and "quiet" matches only an artist.
        filter.setText("RAIN");
        assertEquals(2, AppHost.rows(list).size());
        filter.setText("quiet");
        assertEquals(Arrays.asList("The Quiet Rooms - Rain on Glass 04:02"), AppHost.rows(list));
        filter.setText("");
        assertEquals(3, AppHost.rows(list).size());
    }

    @Test
    public void downloadedTracksPlayButtonPlaysItInNowPlaying() throws Exception {
        downloadedFiles();
        ActivityMain main = AppHost.start();
        ViewPager pager = AppHost.showTab(main, 2);
        ListView list = AppHost.list(main, R.id.downloaded_track_list);
        AppHost.row(list, 0).findViewById(R.id.listitem_layout_im_play_btn).performClick();
        // The row's text is read back because the order of rows is not fixed.
        String shown = AppHost.text(AppHost.row(list, 0), R.id.listitem_layout_tx_artist_name);

        // Play moved the pager to Now Playing.
        assertEquals(0, pager.getCurrentItem());
        Tab1NowPlaying tab = nowPlaying(main);
        assertTrue(player(tab).isPlaying());
        View nowPlaying = main.getWindow().getDecorView();
        assertEquals(shown, AppHost.text(nowPlaying, R.id.now_playing_tx_artist_name) + " - " + AppHost.text(nowPlaying, R.id.now_playing_tx_track_name));
    }

    @Test
    public void nowPlayingControls() throws Exception {
        downloadedFiles();
        ActivityMain main = AppHost.start();
        Tab1NowPlaying tab = nowPlaying(main);
        // The three well-formed files are loaded; the three other files are left out.
        assertEquals(3, tab.tracks.size());

        main.findViewById(R.id.now_playing_player_play).performClick();
        assertEquals(tab.tracks.get(0).trackName, AppHost.text(main.getWindow().getDecorView(), R.id.now_playing_tx_track_name));
        assertTrue(player(tab).isPlaying());
        main.findViewById(R.id.now_playing_player_play).performClick();
        assertFalse(player(tab).isPlaying());
        main.findViewById(R.id.now_playing_player_play).performClick();
        assertTrue(player(tab).isPlaying());

        // From track 0: next gives 1, before gives 0, before again wraps to the last track, 2, and
        // next wraps back to 0.
        int[] expected = {1, 0, 2, 0};
        int[] buttons = {R.id.now_playing_player_next, R.id.now_playing_player_before, R.id.now_playing_player_before, R.id.now_playing_player_next};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(expected[i], tab.playingTrackIndex);
        }

        SeekBar seekBar = main.findViewById(R.id.now_playing_prBar);
        // The seek bar's maximum is the track length in ms, the 3000 the media info provider
        // gives.
        assertEquals(3000, seekBar.getMax());
        // fromUser true acts like a drag; the idle runs the seek it starts.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player(tab).getCurrentPosition());

        main.findViewById(R.id.now_playing_player_replay).performClick();
        MediaPlayer playing = player(tab);
        // With replay on, letting the whole 3 s track finish restarts track 0 on a new
        // MediaPlayer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, tab.playingTrackIndex);
        assertNotSame(playing, player(tab));

        // A second press turns replay off, so finishing the track moves on to track 1.
        main.findViewById(R.id.now_playing_player_replay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, tab.playingTrackIndex);

        // In random mode next never stays on the same track, checked over 20 presses.
        main.findViewById(R.id.now_playing_player_random).performClick();
        for (int i = 0; i < 20; i++) {
            int current = tab.playingTrackIndex;
            main.findViewById(R.id.now_playing_player_next).performClick();
            assertNotEquals(current, tab.playingTrackIndex);
        }
    }

    /** How many of the Now Playing tab's once-a-second updates are queued. */
    private static int timers() {
        StringBuilder queue = new StringBuilder();
        new Handler(Looper.getMainLooper()).dump(line -> queue.append(line).append('\n'), "");
        // The dump lists queued messages, and each one whose callback is an inner class of
        // Tab1NowPlaying is counted. Splitting with -1 keeps trailing pieces, so one match gives
        // two pieces and a count of 1.
        return queue.toString().split("callback=" + Tab1NowPlaying.class.getName() + "\\$", -1).length - 1;
    }

    @Test
    public void nowPlayingKeepsToThePlayingTrackAcrossItsViewAndGoesWithTheTab() throws Exception {
        downloadedFiles();
        ActivityMain main = AppHost.start();
        Tab1NowPlaying tab = nowPlaying(main);
        main.findViewById(R.id.now_playing_player_play).performClick();
        // before from track 0 wraps to track 2, the last.
        main.findViewById(R.id.now_playing_player_before).performClick();
        JamendoTrack playing = tab.tracks.get(2);
        assertEquals(1, timers());

        // Removing track 0's file shifts the list when the view is rebuilt, so the playing track
        // moves from index 2 to 1; the checks below require that the index and name still follow
        // it.
        assertTrue(new File(tab.tracks.get(0).savePath()).delete());
        AppHost.showTab(main, 2);
        // Page 2 is not a neighbour of page 0, so the Now Playing view goes and its updates stop;
        // going back restarts exactly one.
        assertEquals(0, timers());
        AppHost.showTab(main, 0);
        assertEquals(1, timers());
        assertEquals(playing.trackName, AppHost.text(main.getWindow().getDecorView(), R.id.now_playing_tx_track_name));
        assertEquals(playing.trackID, tab.tracks.get(tab.playingTrackIndex).trackID);

        main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        // Running 3 s after the fragment is removed makes any leftover callback run, and an
        // exception there fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void ringtoneButtonOpensTheConfiguredLinkOrToasts() throws Exception {
        ActivityMain main = AppHost.start();
        // These are set after start but before the Downloaded tab is built, so that tab reads
        // them.
        ActivitySplash.adsDisplay.toneshub_name = "TOP RINGTONES";
        ActivitySplash.adsDisplay.toneshub_link = "ringtones.example/top";
        AppHost.showTab(main, 2);
        Button button = main.findViewById(R.id.downloaded_get_awesome_ringtones);
        assertEquals("TOP RINGTONES", button.getText().toString());

        button.performClick();
        assertEquals("http://ringtones.example/top", shadowOf(main).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button.performClick();
        // With no activity taking the link, the tab shows a toast instead.
        assertEquals("No browser installed to see content!", ShadowToast.getTextOfLatestToast());
    }
}
