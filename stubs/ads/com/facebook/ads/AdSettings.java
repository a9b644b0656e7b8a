// Stand-in for Facebook Audience Network's AdSettings (not served): test devices mean nothing here.
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
