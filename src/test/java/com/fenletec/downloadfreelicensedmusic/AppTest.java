/*
 * Robolectric tests of app-wide behaviour: the tabs, the banner setting, the share and store
 * links, and the rating prompt. Each test starts the app through AppHost.start. The rating tests
 * count several start calls inside one test through the "apprater" preferences, which Robolectric
 * resets between tests. checkActivities(true) makes startActivity fail for an intent that no
 * activity takes, which drives the no-store and no-browser paths.
 */
package com.fenletec.downloadfreelicensedmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Image fetches this test started would otherwise write into the next test's storage. */
    @After
    public void finishTasks() throws InterruptedException {
        AppHost.finishTasks();
    }

    @Test
    public void startsAtSplashAndShowsThreeTabs() throws Exception {
        ActivityMain main = AppHost.start();
        // The splash must have made the shared settings before ActivityMain reads them.
        assertNotNull(ActivitySplash.adsDisplay);

        ViewPager pager = main.findViewById(R.id.main_pager);
        assertEquals("Now Playing", pager.getAdapter().getPageTitle(0));
        assertEquals("Search", pager.getAdapter().getPageTitle(1));
        assertEquals("Downloaded", pager.getAdapter().getPageTitle(2));
        assertNotNull(main.findViewById(R.id.now_playing_player_play));
        assertNotNull(main.findViewById(R.id.search_track_list));
        // ViewPager builds only the current page and its neighbours, so with page 0 current the
        // Downloaded page exists only after it is shown.
        AppHost.showTab(main, 2);
        assertNotNull(main.findViewById(R.id.downloaded_track_list));
    }

    @Test
    public void bannersFollowTheSetting() throws Exception {
        ActivityMain main = AppHost.start();
        // This is changed after start but before the Downloaded tab is built. The Search tab,
        // already built, read true and keeps its banner, while the Downloaded tab reads false.
        ActivitySplash.adsDisplay.admob_banner = false;
        AppHost.showTab(main, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.downloaded_adView).getVisibility());
    }

    @Test
    public void shareAppAndMoreApps() throws Exception {
        ActivityMain main = AppHost.start();
        main.findViewById(R.id.search_share_app).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share intent is the one wrapped inside the chooser.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + main.getPackageName()));

        main.findViewById(R.id.now_playing_more_apps).performClick();
        Intent moreApps = shadowOf(main).getNextStartedActivity();
        // The intent from the Now Playing button is replayed to build ActivityMoreApps.
        ActivityMoreApps store = Robolectric.buildActivity(ActivityMoreApps.class, moreApps).setup().get();
        assertEquals("market://search?q=pub:" + main.getString(R.string.publisher_name), shadowOf(store).getNextStartedActivity().getDataString());
        assertTrue(store.isFinishing());

        shadowOf(app).checkActivities(true);
        // No activity now takes the market intent, so the store start fails and the toast is
        // shown.
        Robolectric.buildActivity(ActivityMoreApps.class, moreApps).setup();
        assertEquals("No store installed!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first two launches show no dialog and the third shows exactly one.
     */
    private ActivityMain launchThreeTimes() throws Exception {
        AppHost.start();
        AppHost.start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        ActivityMain main = AppHost.start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        return main;
    }

    /**
     * The idle lets whatever the click starts, another dialog or an activity, take place before
     * the next step.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingPromptOnThirdLaunchRatesInTheStore() throws Exception {
        ActivityMain main = launchThreeTimes();
        press(Dialog.BUTTON_POSITIVE);
        // Two positive presses in a row lead to the store's details page for this package.
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        // Launches 4 to 10 together show exactly one more prompt, bringing the count to 2.
        for (int launch = 4; launch <= 10; launch++) AppHost.start();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratingWithNoStoreToastsAndStopsThePrompt() throws Exception {
        ActivityMain main = launchThreeTimes();
        shadowOf(app).checkActivities(true);
        press(Dialog.BUTTON_POSITIVE);
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("No store installed!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void ratingPromptFeedbackSendsMailAndStopsThePrompt() throws Exception {
        ActivityMain main = launchThreeTimes();
        // A fourth launch right after the prompt adds no dialog.
        AppHost.start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Negative and then positive lead to a mail chooser, and the prompt is turned off.
        press(Dialog.BUTTON_NEGATIVE);
        press(Dialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(main.getString(R.string.developer_mail_account), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(main.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }
}
