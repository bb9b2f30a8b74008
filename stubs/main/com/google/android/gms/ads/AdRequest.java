// Stand-in for the ad service's AdRequest: a request carries nothing here.
package com.google.android.gms.ads;

public class AdRequest {
    /** The failed-load code of an ad service with no ad to serve ("no fill"). */
    static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
