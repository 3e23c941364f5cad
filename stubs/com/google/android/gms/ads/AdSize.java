/* Stand-in for Google Mobile Ads (not served by any registry): the size of a banner. */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
