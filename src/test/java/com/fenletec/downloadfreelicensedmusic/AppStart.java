/*
 * main leaves the preinstrumented-jar setting off unless it was given, passes the command-line
 * words through the app.keyword property, and runs the one test method through JUnitCore, exiting
 * 0 or 1. run grants storage, starts the app with AppHost and then visits Search, Downloaded and
 * Now Playing in that order. Downloads are finished between the Search and Downloaded steps, so
 * the Downloaded list can show what the search queued.
 */
package com.fenletec.downloadfreelicensedmusic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app from ActivitySplash under Robolectric, its host here, against the Jamendo
 * API stand-in, and prints what each tab shows. A keyword given on the command line is searched in
 * the Search tab. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // Only a default: a value given with -D is kept.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // With no arguments this is empty and run skips the search; "lo" and "fi" as two arguments
        // become the one keyword "lo fi".
        System.setProperty("app.keyword", String.join(" ", args));
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code lets a script tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // As a user would when the app asks for storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = AppHost.start();
        String keyword = System.getProperty("app.keyword");

        AppHost.showTab(main, 1);
        ListView list = AppHost.list(main, R.id.search_track_list);
        if (!keyword.isEmpty()) {
            AppHost.search(main, keyword);
        }
        // Any downloads queued so far are fetched and reported, so the Downloaded tab can list
        // them next.
        AppHost.completeDownloads();
        System.out.println("== Search" + (keyword.isEmpty() ? "" : ": " + keyword));
        // Rows print in adapter order, with "Ad" for native ad rows.
        for (String row : AppHost.rows(list)) System.out.println(row);

        AppHost.showTab(main, 2);
        System.out.println("== Downloaded");
        for (String row : AppHost.rows(AppHost.list(main, R.id.downloaded_track_list))) System.out.println(row);

        AppHost.showTab(main, 0);
        // The decor view holds every tab's views, so the Now Playing fields can be found from it.
        View nowPlaying = main.getWindow().getDecorView();
        System.out.println("== Now Playing");
        System.out.println("track: " + AppHost.text(nowPlaying, R.id.now_playing_tx_track_name)
                + ", artist: " + AppHost.text(nowPlaying, R.id.now_playing_tx_artist_name)
                + ", duration: " + AppHost.text(nowPlaying, R.id.now_playing_duration));
    }
}
