/*
 * Counts app launches in private shared preferences and, on some launches, asks the user to rate
 * the app. app_launched must run first: it stores the preferences in the static prefs field that
 * the dialog listeners later write to, increments the launch count, records the first launch time
 * and opens the dialog. Agreeing leads to a second dialog that opens the store listing; declining
 * leads to one that offers to email feedback. Three of the four buttons in those second dialogs
 * set a flag that makes app_launched return early on every later launch, which also stops the
 * count.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

class MainAppRater {
    /**
     * Name of the preferences file; the three keys below are stored in it.
     */
    private final static String APP_RATER = "apprater";
    private final static String DATE_FIRST_LAUNCH = "date_firstlaunch";
    private final static String LAUNCH_COUNT = "launch_count";
    private final static String DONT_SHOW_AGAIN = "dontshowagain";

    /**
     * Remainder of the launch count, divided by seven, at which the dialog appears; see the check
     * in app_launched.
     */
    private final static int LAUNCHES_PROMPT = 3;

    /**
     * Set on each app_launched call and used later by the dialog listeners, so showRateDialog
     * relies on app_launched having run.
     */
    private static SharedPreferences prefs;

    static void app_launched(final Context mContext) {
        prefs = mContext.getSharedPreferences(APP_RATER, Context.MODE_PRIVATE);
        // Once the flag is true nothing below runs, so the launch count stops growing.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        // The count includes this launch and is saved before the check, so the first launch stores
        // 1.
        long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        prefs.edit().putLong(LAUNCH_COUNT, launch_count).apply();

        long date_firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
        // Zero means no time has been stored yet, so the first launch that reaches this line
        // records the current time and later launches keep it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            prefs.edit().putLong(DATE_FIRST_LAUNCH, date_firstLaunch).apply();
        }

        // The dialog appears when the count leaves remainder 3 on division by 7: launches 3, 10,
        // 17 and so on. Launch 9 gives 9 % 7 = 2 and is skipped.
        if (launch_count % 7 == LAUNCHES_PROMPT) {
            // The dialog is shown only if the clock is not behind the stored first-launch time.
            if (System.currentTimeMillis() >= date_firstLaunch) {
                showRateDialog(mContext);
            }
        }
    }

    /**
     * Builds and shows the first dialog; each of its buttons opens a follow-up dialog rather than
     * acting directly, and only the follow-up buttons touch the stored flag.
     */
    private static void showRateDialog(final Context mContext) {
        String notfTitle = mContext.getString(R.string.notf_title);
        // The message is the body text, a space, the app name and " ?" joined together.
        String notfBody = mContext.getString(R.string.notf_body) + " " + mContext.getString(R.string.app_name) + " ?";
        String notfPositiveButton = mContext.getString(R.string.notf_positive_button);
        String notfNegativeButton = mContext.getString(R.string.notf_negative_button);
        new AlertDialog.Builder(mContext)
                .setTitle(notfTitle)
                .setMessage(notfBody)
                .setPositiveButton(notfPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Second dialog for the agreeing path, built from its own string
                        // resources.
                        String innerNotfTitle = mContext.getString(R.string.positiveInnerNotfTitle);
                        String innerNotfBody = mContext.getString(R.string.positiveInnerNotfBody);
                        String innerNotfPositiveButton = mContext.getString(R.string.positiveInnerNotfPositiveButton);
                        String innerNotfNegativeButton = mContext.getString(R.string.positiveInnerNotfNegativeButton);
                        new AlertDialog.Builder(mContext)
                                .setTitle(innerNotfTitle)
                                .setMessage(innerNotfBody)
                                .setPositiveButton(innerNotfPositiveButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The market URI is built from this app's package name, so
                                        // the store opens this app's own listing. If no store is
                                        // installed, a toast is shown instead. The flag below is set
                                        // either way.
                                        try {
                                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(mContext, "No store installed!", Toast.LENGTH_SHORT).show();
                                        }
                                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                                    }
                                })
                                .setNegativeButton(innerNotfNegativeButton, new DialogInterface.OnClickListener() {
                                    // Declining here leaves the flag unset, so the prompt returns
                                    // seven launches later, at the next count with remainder 3.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(notfNegativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Second dialog for the declining path, offering to send feedback by
                        // email.
                        String innerNotfTitle = mContext.getString(R.string.negativeInnerNotfTitle);
                        String innerNotfBody = mContext.getString(R.string.negativeInnerNotfBody);
                        String innerNotfPositiveButton = mContext.getString(R.string.negativeInnerNotfPositiveButton);
                        String innerNotfNegativeButton = mContext.getString(R.string.negativeInnerNotfNegativeButton);
                        new AlertDialog.Builder(mContext)
                                .setTitle(innerNotfTitle)
                                .setMessage(innerNotfBody)
                                .setPositiveButton(innerNotfPositiveButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        // The message/rfc822 type targets apps that handle email;
                                        // the recipient, the subject with the app name appended,
                                        // and the body come from string resources.
                                        intent.setType("message/rfc822");
                                        intent.putExtra(
                                                Intent.EXTRA_EMAIL,
                                                new String[]{mContext.getString(R.string.developer_mail_account)});
                                        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.mail_subject) + " " + mContext.getString(R.string.app_name));
                                        intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.mail_body));
                                        try {
                                            // Wrapped in a chooser titled with mail_send; if no
                                            // activity can take it, a toast with mail_error is
                                            // shown.
                                            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.mail_send)));
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(mContext, mContext.getString(R.string.mail_error), Toast.LENGTH_SHORT).show();
                                        }

                                        // The flag is set whether or not the mail activity opened.
                                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                                    }
                                })
                                .setNegativeButton(innerNotfNegativeButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Refusing to send feedback also stops all later prompts,
                                        // unlike the negative button of the rating path.
                                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                                    }
                                })
                                .show();
                    }
                })
                .show();
    }
}
