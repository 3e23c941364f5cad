/* Stand-in for Google Mobile Ads (not served by any registry): only used as the key of the
 * network extras bundle in an ad request. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
