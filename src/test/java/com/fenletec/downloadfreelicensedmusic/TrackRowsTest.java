/*
 * Tests the buttons on each track row of ActivityMain's list: image, download, share and play.
 * Each test starts the activity through AppHost, takes a row view by its position, clicks a
 * button, and checks the effect through Robolectric shadows. These are the DownloadManager's
 * queued requests, the next started activity, and the MediaPlayer held in the list adapter's
 * mediaPlayer field. Files are looked up under AppHost.downloadFolder(), and their names join id,
 * duration in seconds, name and artist with "_._".
 */
package com.fenletec.downloadfreelicensedmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrackRowsTest {
    // With native_period 4, row 7 shows the 7th track, after the first ad row.
    private static final int PAPER_BOATS_ROW = 7;
    /**
     * Id 1007, 228 seconds (shown as 03:48), then name and artist, with .mp3 on the end. The
     * download and share tests both expect the app to use this file name.
     */
    private static final String PAPER_BOATS = "1007_._228_._Paper Boats_._Orchard Lane.mp3";

    /**
     * JUnit builds a fresh instance for each test, so this shadow belongs to the DownloadManager
     * of that test's application.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));

    /** Image fetches this test started would otherwise write into the next test's storage. */
    @After
    public void finishTasks() throws InterruptedException {
        AppHost.finishTasks();
    }

    @Test
    public void rowImageIsFetchedOnceCachedAndShown() throws Exception {
        ActivityMain main = AppHost.start();
        ListView list = AppHost.list(main, R.id.search_track_list);
        // The cached image uses the same naming as a downloaded track, but ends in .bmp.
        File cache = new File(AppHost.downloadFolder(), "1001_._185_._Morning Light_._Anna Vale.bmp");
        // Rendering the rows starts the image fetches, and finishTasks waits for them so that the
        // cache file exists before the checks run.
        AppHost.rows(list);
        AppHost.finishTasks();

        assertTrue(cache.exists());
        View row = AppHost.row(list, 0);
        assertTrue(((ImageView) row.findViewById(R.id.listitem_layout_im_track_photo)).getDrawable() instanceof BitmapDrawable);
        // The server log holds the image path exactly once, so the row's image came from the cache
        // and was not fetched again.
        assertEquals(1, Collections.frequency(AppHost.api.requests, "/image/1001.png"));
    }

    @Test
    public void downloadButtonAsksForStorageThenEnqueuesTheShownTrackAndTheRowFollowsTheFile() throws Exception {
        // The permission is denied first, so the first tap has to ask for it and must not enqueue
        // anything.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = AppHost.start();
        ListView list = AppHost.list(main, R.id.search_track_list);
        View row = AppHost.row(list, PAPER_BOATS_ROW);
        row.findViewById(R.id.listitem_layout_im_downloadBtn).performClick();

        assertEquals(0, downloads.getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("download", AppHost.text(row, R.id.listitem_layout_tx_download));

        // Once the permission is granted, a second tap on the same button enqueues the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row.findViewById(R.id.listitem_layout_im_downloadBtn).performClick();
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(AppHost.api.tracksUrl().replace("v3.0/tracks/", "audio/1007.mp3"), request.getUri().toString());
        assertEquals(new File(AppHost.downloadFolder(), PAPER_BOATS).getPath(), request.getDestination().getPath());
        assertEquals("downloading", AppHost.text(row, R.id.listitem_layout_tx_download));

        // The row is fetched again after the downloads complete, because its label follows the
        // file on disk.
        AppHost.completeDownloads();
        assertEquals("downloaded", AppHost.text(AppHost.row(list, PAPER_BOATS_ROW), R.id.listitem_layout_tx_download));
    }

    @Test
    public void shareButtonSendsTheDownloadedTracksFile() throws Exception {
        ActivityMain main = AppHost.start();
        File file = new File(AppHost.downloadFolder(), PAPER_BOATS);
        // An empty file is enough to count the track as downloaded, so no download has to run
        // first.
        assertTrue(file.createNewFile());
        ListView list = AppHost.list(main, R.id.search_track_list);
        AppHost.row(list, PAPER_BOATS_ROW).findViewById(R.id.listitem_layout_im_share_btn).performClick();

        // The started activity is a chooser, and the send intent is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///" + file.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void playButtonStreamsTheShownTrackAndOneAtATime() throws Exception {
        ActivityMain main = AppHost.start();
        ListView list = AppHost.list(main, R.id.search_track_list);
        Object adapter = list.getAdapter();
        // A stream takes a second to arrive; the tap must not wait for it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 1000));
        // The clock must not move during the click, which shows that preparation runs without
        // blocking the tap.
        long tapped = SystemClock.uptimeMillis();
        AppHost.row(list, PAPER_BOATS_ROW).findViewById(R.id.listitem_layout_im_play_btn).performClick();
        assertEquals(tapped, SystemClock.uptimeMillis());
        // The adapter's private mediaPlayer field is read by reflection, so renaming that field
        // breaks this test.
        MediaPlayer first = ReflectionHelpers.getField(adapter, "mediaPlayer");
        assertEquals(DataSource.toDataSource(AppHost.api.tracksUrl().replace("v3.0/tracks/", "audio/1007.mp3")), shadowOf(first).getDataSource());
        // Advancing the main looper by 1000 ms completes preparation, after which playback has
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(first.isPlaying());

        View next = AppHost.row(list, PAPER_BOATS_ROW + 1);
        // Playing another row releases the first player, which is the END state, before the new
        // player starts.
        next.findViewById(R.id.listitem_layout_im_play_btn).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = ReflectionHelpers.getField(adapter, "mediaPlayer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(second.isPlaying());

        // A second tap on the row that is playing stops it: the field is cleared to null and the
        // player is released.
        next.findViewById(R.id.listitem_layout_im_play_btn).performClick();
        assertNull(ReflectionHelpers.getField(adapter, "mediaPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }
}
