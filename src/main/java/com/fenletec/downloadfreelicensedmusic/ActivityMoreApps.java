/*
 * Opens a store search for the publisher named in R.string.publisher_name, or toasts when no app
 * can take it. It finishes either way, so it shows no screen of its own.
 */
package com.fenletec.downloadfreelicensedmusic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Sends the user to the publisher's page in the store, then closes.
 */
public class ActivityMoreApps extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.publisher_name))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No store installed!", Toast.LENGTH_SHORT).show();
        }
        // This runs on both paths, so Back never returns here.
        finish();
    }
}
