/*
 * Holds public, mutable ad and API settings in one object that ActivitySplash creates. Static
 * helpers give the Jamendo client id and the tracks endpoint to the code that builds queries.
 */
package com.fenletec.downloadfreelicensedmusic;

/**
 * Ad settings that every tab reads through ActivitySplash.adsDisplay, and the Jamendo client id.
 * They ship with the app as plain defaults. Empty toneshub_name and toneshub_link keep each tab's
 * own ringtone text and link.
 */
public class FirebaseAdmobAds {
    public String toneshub_name = "";
    public String toneshub_link = "";
    // One native ad row after every native_period tracks. Must be nonzero.
    public int native_period = 4;
    public int native_height = 300;
    public boolean admob_banner = true;
    public String jamendo_client_id = "YOUR_JAMENDO_CLIENT_ID";

    /**
     * The settings object is passed in, and callers hand it ActivitySplash.adsDisplay.
     */
    static String getJamendoID(FirebaseAdmobAds adsDisplay) {
        return adsDisplay.jamendo_client_id;
    }

    /**
     * The tracks API address. The system property jamendo.api points it at another server, such as
     * a stand-in on this machine.
     */
    static String getJamendoAPI() {
        // The property is read on each call, so setting it after startup, as AppHost.start does,
        // affects the next request.
        return System.getProperty("jamendo.api", "https://api.jamendo.com/v3.0/tracks/");
    }
}
