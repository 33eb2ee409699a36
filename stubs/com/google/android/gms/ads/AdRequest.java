// Stand-in for the ads SDK's AdRequest: the options that the game screens set reach no ad network.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tagForChildDirectedTreatment) {
            return this;
        }

        /**
         * Returns an empty request, discarding earlier options.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
