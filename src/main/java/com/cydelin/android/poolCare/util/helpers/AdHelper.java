/*
 * Places a bottom banner ad in the activity's RelativeLayout "layout", lifts "main_layout" by the
 * banner's height, and loads interstitial ads. Every request is non-personalized unless the
 * current Parse user's ad_consent field reads PERSONALIZED. allowAds checks a shared preference
 * before anything is shown, so refreshAd can create, reload or remove the banner as that
 * preference changes. The adView and interstitialAd fields carry state between calls: deleteAd has
 * nothing to remove until createAd or refreshAd has run, and showInterstitialAd shows nothing
 * until a loadInterstitialAd callback has stored an ad.
 */
package com.cydelin.android.poolCare.util.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.parse.ParseUser;
import com.cydelin.android.poolCare.R;

public class AdHelper {

    private static final String TAG = "AdHelper";
    //Parse fields
    private static final String USER_FIELD_AD_CONSENT = "ad_consent";
    private Activity activity;
    private Context context;
    /**
     * Null means no banner exists, and refreshAd uses that to choose between createAd and a
     * reload.
     */
    private AdView adView = null;
    private AdRequest adRequest = null;

    //Interstitial
    private InterstitialAd interstitialAd = null;

    /**
     * Saved to Parse as the constant's name, and getConsentStatus turns it back with valueOf.
     */
    public enum ConsentStatus {
        PERSONALIZED,
        NON_PERSONALIZED,
        UNKNOWN
    }

    public AdHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void createAd() {

        if (allowAds()) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(context.getResources().getText(R.string.ad_unit_id).toString());
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adView.setLayoutParams(layoutParams);

            // ALIGN_PARENT_BOTTOM only takes effect inside a RelativeLayout, and the cast throws
            // if "layout" is any other view type.
            RelativeLayout v = (RelativeLayout) activity.findViewById(R.id.layout);
            v.addView(adView);
            // Once the banner has a height, push the main layout up by that amount
            final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    int adViewHeight = adView.getHeight();
                    ViewTreeObserver viewTreeObserver = adView.getViewTreeObserver();
                    ViewGroup mainLayout = (ViewGroup) activity.findViewById(R.id.main_layout);
                    // The new params copy the current width and height, so only the bottom margin
                    // changes: a 50px banner gives main_layout a 50px bottom margin.
                    RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(mainLayout.getLayoutParams());
                    mlp.setMargins(0, 0, 0, adViewHeight);
                    mainLayout.setLayoutParams(mlp);
                    // The listener removes itself, so the margin is set once for each time the
                    // listener is added, and returning true lets the frame draw.
                    viewTreeObserver.removeOnPreDrawListener(this);
                    return true;
                }
            };
            // Both success and failure add the pre-draw listener, so the margin always follows
            // whatever height the banner ends up with.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ViewTreeObserver viewTreeObserver = adView.getViewTreeObserver();
                    viewTreeObserver.addOnPreDrawListener(preDrawListener);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.e(TAG, "Failed to load ad. Error code: " + adError.getCode());
                    ViewTreeObserver viewTreeObserver = adView.getViewTreeObserver();
                    viewTreeObserver.addOnPreDrawListener(preDrawListener);
                }
            });
            adView.loadAd(getAdRequest());
        } else {
            // With ads off, the bottom margin is cleared so the main layout fills the space a
            // banner would use.
            ViewGroup mainLayout = (ViewGroup) activity.findViewById(R.id.main_layout);
            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(mainLayout.getLayoutParams());
            mlp.setMargins(0, 0, 0, 0);
            mainLayout.setLayoutParams(mlp);
        }
    }

    public void deleteAd() {
        if (null != adView) {
            // A null parent means the banner was never attached, so the margin is left as it is,
            // but the view is still destroyed.
            RelativeLayout v = (RelativeLayout) adView.getParent();
            if (v != null) {
                v.removeView(adView);
                ViewGroup mainLayout = (ViewGroup) activity.findViewById(R.id.main_layout);
                RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(mainLayout.getLayoutParams());
                mlp.setMargins(0, 0, 0, 0);
                mainLayout.setLayoutParams(mlp);
            }
            adView.destroy();
            // A later refreshAd makes a new banner.
            adView = null;
        }
    }

    public void refreshAd() {
        // allowAds is checked on every call, so an allowed call with no banner creates one, an
        // allowed call with a banner reloads it, and a disallowed call removes it.
        if (allowAds()) {
            if (adView == null) {
                createAd();
            } else {
                adView.loadAd(getAdRequest());
            }
        } else {
            deleteAd();
        }
    }

    public void loadInterstitialAd() {
        if (allowAds()) {
            // The load runs in the background, and the field is set only in the callback, so
            // calling showInterstitialAd right after this does nothing.
            InterstitialAd.load(context, context.getResources().getString(R.string.ad_unit_id), getAdRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    AdHelper.this.interstitialAd = interstitialAd;
                    Log.i(TAG, "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i(TAG, loadAdError.getMessage());
                    // This assigns the outer field, dropping any earlier loaded interstitial.
                    interstitialAd = null;
                }
            });
        }
    }

    public void showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }

    }

    private AdRequest getAdRequest() {
        String[] testDevices = context.getResources().getString(R.string.ad_test_device_ids).split(",");
        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Request non-personalized ads (npa = '1') unless the user has consented to personalized ads
        ConsentStatus consentStatus = getConsentStatus();
        // Only PERSONALIZED skips the npa=1 extra: UNKNOWN, NON_PERSONALIZED or null all request
        // non-personalized ads.
        if (consentStatus == null ||
                consentStatus == ConsentStatus.NON_PERSONALIZED ||
                consentStatus == ConsentStatus.UNKNOWN) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequestBuilder.build();
    }


    public void setConsentStatus(ConsentStatus status) {
        // With no logged-in user nothing is stored, and the save is not waited on.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.put(USER_FIELD_AD_CONSENT, status.toString());
            user.saveInBackground();
        }
    }

    public ConsentStatus getConsentStatus() {
        ParseUser user = ParseUser.getCurrentUser();
        ConsentStatus consentStatus;
        // A null user, a missing field (valueOf(null)) or an unrecognised string all throw, so
        // each falls back to UNKNOWN.
        try {
            consentStatus = ConsentStatus.valueOf(user.getString(USER_FIELD_AD_CONSENT));
        } catch (Exception ex) {
            consentStatus = ConsentStatus.UNKNOWN;
        }

        return consentStatus;
    }

    public Boolean allowAds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String code = context.getResources().getString(R.string.ad_removal_code);
        // The preference key is the ad_removal_code resource string, and any non-empty stored
        // value turns ads off.
        if (prefs.getString(code, "").equals("")) {
            return true;
        } else {
            return false;
        }
    }
}
