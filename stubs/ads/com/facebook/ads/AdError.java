// Stand-in for Facebook Audience Network's AdError (not served): the stand-ins never fail, so none is made.
package com.facebook.ads;

public class AdError {
    /**
     * Gives an empty message, where the real AdError describes the failure.
     */
    public String getErrorMessage() {
        return "";
    }
}
