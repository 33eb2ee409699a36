// Stand-in for the ads SDK's AdListener: told by AdView when its ad has loaded or failed.
package com.google.android.gms.ads;

/**
 * Has only two of the SDK's callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
