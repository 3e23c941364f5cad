/* Stand-in for Google Mobile Ads (not served by any registry): banner callbacks, no-ops unless
 * overridden. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
