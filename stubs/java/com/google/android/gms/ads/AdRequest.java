/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (not served here): a request carries nothing,
 * as the stand-in ad service fetches nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
