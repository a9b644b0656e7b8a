/*
 * Static helpers that drive the app under Robolectric for AppTest, PlayerTest and AppStart. start
 * points the app at the TracksApi server, fixes media durations, makes the download folder and
 * runs the splash and then ActivityMain. waitFor and finishTasks move the main looper and the
 * AsyncTask queue along, and search, showTab and list drive the UI. rows, row and text read what
 * views show, and completeDownloads does the download service's work. The other helpers take the
 * ActivityMain that start returns, so start comes first.
 */
package com.fenletec.downloadfreelicensedmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jamendo.TracksApi;

/**
 * The host's part under Robolectric, for the tests and the start: the Jamendo API stand-in, the
 * start from ActivitySplash, the looper, media decoding and the download system.
 */
class AppHost {
    /**
     * Made once and kept for the rest of the JVM; start clears only its request log.
     */
    static TracksApi api;

    /** Starts the app from its launcher, with the API address pointed at the stand-in. */
    static ActivityMain start() throws Exception {
        if (api == null) api = new TracksApi();
        // This must be set before ActivityMain is built, because getJamendoAPI reads the property
        // on each request.
        System.setProperty("jamendo.api", api.tracksUrl());
        api.requests.clear();
        // As the platform's decoder would, every data source decodes to 3 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each test has new external storage; the app makes its folder only once a process.
        downloadFolder();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The intent the splash recorded is used, so ActivityMain starts with exactly what the
        // splash sent; setup() runs create, start and resume.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
    }

    static File downloadFolder() {
        // The Downloaded tab lists the files here, so this must be the folder the app saves into.
        File folder = new File(Environment.getExternalStorageDirectory(), "MyJamendoTracks");
        folder.mkdirs();
        return folder;
    }

    /** Lets the main looper run until done holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s. It returns silently on timeout, and the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the AsyncTasks started so far, then lets their results reach the main thread. */
    static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so the countdown runs only after every
        // task queued before it; the idle then delivers their onPostExecute.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the keyword into the Search tab's box, presses search and waits for the result. */
    static void search(ActivityMain main, String keyword) throws InterruptedException {
        ((AutoCompleteTextView) main.findViewById(R.id.search_edit_text)).setText(keyword);
        main.findViewById(R.id.search_edit_image_button).performClick();
        finishTasks();
    }

    static ViewPager showTab(ActivityMain main, int tab) {
        ViewPager pager = main.findViewById(R.id.main_pager);
        // false turns off smooth scrolling so the page changes at once; the idle lets the pager's
        // fragment work run.
        pager.setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /** Waits for the list's adapter and the native ads it asks for. */
    static ListView list(ActivityMain main, int listId) throws InterruptedException {
        ListView list = main.findViewById(listId);
        // The adapter is set later, not during setup, so this polls for it.
        waitFor(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The text each row of the list shows: "artist - track mm:ss", or "Ad". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes getView build a new row, so no recycled state carries from
            // one row to the next.
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.native_ad_container).getVisibility() == View.VISIBLE) {
                rows.add("Ad");
            } else {
                // The artist-name view holds "artist - track", so a row reads like "Anna Vale -
                // Morning Light 03:05".
                rows.add(text(row, R.id.listitem_layout_tx_artist_name) + " " + text(row, R.id.listitem_layout_tx_duration));
            }
        }
        return rows;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Plays the download system: fetches each enqueued request to its destination and reports it done. */
    static void completeDownloads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        boolean done = false;
        // Requests are read by id from 0 up to the count. A file already at its destination is
        // skipped, so repeat calls fetch nothing again.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            File file = new File(request.getDestination().getPath());
            if (file.exists()) continue;
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath());
            }
            done = true;
        }
        // One broadcast covers every file fetched in this call, and none is sent when nothing new
        // arrived.
        if (done) app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
