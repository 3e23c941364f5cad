/*
 * Builds the navigation drawer: menu links, log in and log out, an ad consent entry and two in-app
 * products. onCreate opens a Play Billing connection, and once setup succeeds updateInventory runs
 * four async queries. These are the purchases and product details for an in-app item and for a
 * subscription. Their callbacks fill the shared price, flag and ProductDetails fields and push
 * them into the two PurchaseItem views. A tap on a purchase item returns through
 * onPurchaseItemClicked, which starts a billing flow from the cached details, and a successful
 * purchase update runs updateInventory again. The login label follows EventBus login events
 * between onCreate and onDestroy.
 */
package com.cydelin.android.poolCare.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.parse.ui.events.ParseLoginLogOutEvent;
import com.cydelin.android.poolCare.AboutActivity;
import com.cydelin.android.poolCare.MainActivity;
import com.cydelin.android.poolCare.R;
import com.cydelin.android.poolCare.SettingsPreferenceActivity;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.view.PurchaseItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment that shows the menu options.
 *
 */
public class NavDrawerFragment extends Fragment implements View.OnClickListener, PurchaseItem.PurchaseItemClickListener {

	/**
	 * Found in onCreateView; every entry sends its clicks to this fragment's onClick.
	 */
	TextView mLogIn, mPoolGuide, mFAQ, mSettings, mAbout, mAdConsent;

	// Available purchase items
	PurchaseItem mRemoveAds, mScanTestStrip;

	/**
	 * Product ids read from string resources in onCreate. They are used both to build the queries
	 * and to match the results those queries return.
	 */
	String mSkuRemoveAds, mSkuScanTestStripBasic;

	// Product prices
	String removeAdsPrice = "Unavailable";
	/**
	 * Like removeAdsPrice, this shows "Unavailable" until a product-details callback replaces it
	 * with a formatted store price.
	 */
	String scanTestStripPrice = "Unavailable";

	// Product details objects
	ProductDetails removeAdsProductDetails;
	/**
	 * Cached from queryProductDetailsAsync and null until that callback runs;
	 * onPurchaseItemClicked builds its billing flow from these.
	 */
	ProductDetails scanTestStripProductDetails;

	// Current purchase status
	boolean removeAdsPurchased = false;
	/**
	 * Both flags stay false until a purchases query reports an owned product.
	 */
	boolean scanTestStripPurchased = false;

	// Monitors billing updates
	private final PurchasesUpdatedListener purchasesUpdatedListener =
			(billingResult, purchases) -> {
				// Only an OK result triggers a full re-query; a cancelled or failed purchase
				// leaves the shown state as it is.
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					updateInventory();
				}
			};

	private BillingClient billingClient;

	/**
	 * Attaches an empty arguments bundle; the fragment reads no arguments.
	 */
	public static NavDrawerFragment newInstance() {
		NavDrawerFragment drawerFragment = new NavDrawerFragment();
		Bundle args = new Bundle();
		drawerFragment.setArguments(args);
		return drawerFragment;
	}

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pending purchases are enabled before build, which the Billing library requires.
		billingClient = BillingClient.newBuilder(getContext())
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();
		// The connection is asynchronous; updateInventory runs only from the setup callback, and
		// only when setup reports OK.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode == BillingResponseCode.OK) {
					updateInventory();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				Log.e("BILLING", "onBillingServiceDisconnected");
			}
		});

		Resources resources = getResources();
		mSkuRemoveAds = resources.getString(R.string.remove_ads_sku);
		mSkuScanTestStripBasic = resources.getString(R.string.scan_test_strip_basic_sku);

		// Registration here pairs with the unregister in onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState) {

		View fragmentView = inflater
				.inflate(R.layout.nav_layout, container, false);

		mLogIn = (TextView) fragmentView.findViewById(R.id.log_in);
		mPoolGuide = (TextView) fragmentView.findViewById(R.id.pool_guide);
		mFAQ = (TextView) fragmentView.findViewById(R.id.faq);
		mSettings = (TextView) fragmentView.findViewById(R.id.settings);
		mAbout = (TextView) fragmentView.findViewById(R.id.about);
		mAdConsent = (TextView) fragmentView.findViewById(R.id.ad_consent);
		mRemoveAds = (PurchaseItem) fragmentView.findViewById(R.id.remove_ads);
		mScanTestStrip = (PurchaseItem) fragmentView.findViewById(R.id.scan_test_strip);

		mLogIn.setOnClickListener(this);
		mPoolGuide.setOnClickListener(this);
		mFAQ.setOnClickListener(this);
		mSettings.setOnClickListener(this);
		mAbout.setOnClickListener(this);
		mAdConsent.setOnClickListener(this);

		// Called after mLogIn is assigned, because it sets that view's text.
		updateLoginState();

		return fragmentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers login and logout events here, so the label switches without reopening the
	 * drawer.
	 */
	@Subscribe
	public void onMessageEvent(ParseLoginLogOutEvent event) {
		updateLoginState();
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		if (view.getId() == R.id.log_in) {
			// The same entry toggles: it logs out when a user is logged in and starts login
			// otherwise.
			if (ParseHelper.isLoggedIn()) {
				ParseHelper.logOut(getActivity(), null);
			} else {
				ParseHelper.logIn(getActivity());
			}
		} else if (view.getId() == R.id.pool_guide) {
			// ACTION_VIEW hands the web page to whatever browser app handles the URI.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse
					("http://www.vendor.example/guide.html"));
		} else if (view.getId() == R.id.faq) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse
					("http://www.vendor.example/faq.html"));
		} else if (view.getId() == R.id.settings) {
			intent = new Intent(getActivity(), SettingsPreferenceActivity.class);
			// The request code identifies the settings result. The return stops the generic
			// startActivity below from opening it a second time.
			startActivityForResult(intent, MainActivity.REQUEST_CODE_SIGNUP);
			return;
		} else if (view.getId() == R.id.about) {
			intent = new Intent(getActivity(), AboutActivity.class);
		} else if (view.getId() == R.id.ad_consent) {
			// The cast requires the fragment to be hosted by MainActivity; the consent form is
			// shown there and no Intent is built.
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.showAdsConsentForm();
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Called when the user clicks an InApp purchase item.
	 *
	 * @param purchaseItemId The string resource ID of the item's SKU
	 */
	public void onPurchaseItemClicked(int purchaseItemId) {
		// Items are identified by the string resource id of their SKU, not by the SKU text.
		if (purchaseItemId == R.string.remove_ads_sku) {
			// The in-app product needs only its ProductDetails; no offer token is involved.
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(
							ImmutableList.from(
									BillingFlowParams.ProductDetailsParams.newBuilder()
											// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
											.setProductDetails(removeAdsProductDetails)
											.build()
									)
							).build();
			billingClient.launchBillingFlow(getActivity(), billingFlowParams);
		}
		else if (purchaseItemId == R.string.scan_test_strip_basic_sku) {
			// A subscription flow needs an offer token, and the first offer in the product's list
			// is used.
			String offerToken = scanTestStripProductDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(
							ImmutableList.from(
									BillingFlowParams.ProductDetailsParams.newBuilder()
											// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
											.setProductDetails(scanTestStripProductDetails)
											// to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
											// for a list of offers that are available to the user
											.setOfferToken(offerToken)
											.build()
									)
							)
					.build();
			billingClient.launchBillingFlow(getActivity(), billingFlowParams);
		}
	}

	/**
	 * Queries the billing library to determine ad removal and scan test strip purchase state,
	 * and retrieves the price of each item.
	 */
	private void updateInventory() {
		// The try covers building and issuing the four queries. Their callbacks run later, so an
		// exception thrown inside a callback is not caught here. Each callback runs independently,
		// in no fixed order, and updates the shared fields.
		try {

			// Each details query carries one product with its own type: INAPP for ad removal, SUBS
			// for the scan subscription.
			QueryProductDetailsParams removeAdsQueryParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(
									ImmutableList.from(
											QueryProductDetailsParams.Product.newBuilder()
													.setProductId(mSkuRemoveAds)
													.setProductType(ProductType.INAPP)
													.build()))
							.build();

			QueryProductDetailsParams scanTestStripQueryParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(
									ImmutableList.from(
											QueryProductDetailsParams.Product.newBuilder()
													.setProductId(mSkuScanTestStripBasic)
													.setProductType(ProductType.SUBS)
													.build()))
							.build();

			// Get purchases
			QueryPurchasesParams removeAdsPurchasesParams = QueryPurchasesParams.newBuilder()
					.setProductType(ProductType.INAPP)
					.build();
			// Purchases are queried by product type, so each callback may see purchases of other
			// products of that type and has to match the SKU.
			QueryPurchasesParams scanTestStripPurchasesParams = QueryPurchasesParams.newBuilder()
					.setProductType(ProductType.SUBS)
					.build();

			billingClient.queryPurchasesAsync(removeAdsPurchasesParams,
					(billingResult, purchases) -> {
						int responseCode = billingResult.getResponseCode();
						if (responseCode == BillingResponseCode.OK) {
							for (Purchase purchase : purchases) {
								// The flag is reassigned for every purchase returned, so after the
								// loop it holds the result for the last one checked. An empty list
								// skips the loop and changes nothing.
								removeAdsPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
										&& purchase.getProducts().contains(mSkuRemoveAds);
								FragmentActivity activity = getActivity();
								// Without an activity the preference update, the ad refresh and
								// setData are all skipped for this purchase.
								if (activity == null) {
									continue;
								}
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(activity);
								if (prefs != null) {
									// The stored ad removal code is either "purchased", empty, or
									// some other code set elsewhere.
									String adRemovalCodeKey = getResources()
											.getString(R.string.ad_removal_code);
									String adRemovalCodeStored = prefs
											.getString(adRemovalCodeKey, "");
									// Not purchased, but a different ad removal code is stored:
									// keep it and stop here.
									if (!removeAdsPurchased && !TextUtils
											.isEmpty(adRemovalCodeStored)
											&& !adRemovalCodeStored.equals("purchased")) {
										// This return leaves the whole callback, skipping
										// refreshAd and setData for this and any later purchases.
										// For example, with the product not bought and a stored
										// code other than "purchased", the code stays untouched.
										return;
									}
									SharedPreferences.Editor editor = prefs.edit();
									if (editor != null) {
										// Writes "purchased" when owned and an empty string
										// otherwise, so a stored "purchased" is cleared once the
										// purchase is no longer reported as owned.
										editor.putString(getResources().getString(R.string.ad_removal_code),
												removeAdsPurchased ? "purchased" : "");
										editor.apply();
									}
								}
								// The cast requires MainActivity as host. The ad is refreshed
								// after the preference write has been applied.
								MainActivity parentActivity = (MainActivity) getActivity();
								parentActivity.refreshAd();
								// Inside the lambda, this is the fragment, which is how the
								// fragment becomes the item's click listener for
								// onPurchaseItemClicked.
								mRemoveAds.setData(removeAdsPrice, removeAdsPurchased, this);
							}
						}
					});
			billingClient.queryPurchasesAsync(scanTestStripPurchasesParams,
					(billingResult, purchases) -> {
						int responseCode = billingResult.getResponseCode();
						if (responseCode == BillingResponseCode.OK) {
							for (Purchase purchase : purchases) {
								scanTestStripPurchased =
										purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
												&& purchase.getProducts().contains(mSkuScanTestStripBasic);
								FragmentActivity activity = getActivity();
								if (activity != null) {
									SharedPreferences prefs =
											PreferenceManager.getDefaultSharedPreferences(activity);
									SharedPreferences.Editor editor = prefs.edit();
									// Stores the subscription state as a boolean under the
									// scan_test_strip_basic key, unlike the string code used for
									// ad removal.
									editor.putBoolean(getResources().getString(R.string.scan_test_strip_basic), scanTestStripPurchased);
									editor.apply();
								}
								mScanTestStrip.setData(scanTestStripPrice, scanTestStripPurchased, this);
							}
						}
					});
			// Both details callbacks check both product ids, so either callback can handle
			// whichever product the store returns.
			billingClient.queryProductDetailsAsync(removeAdsQueryParams,
					(billingResult, productDetailsList) -> {

						// check billingResult
						// process returned productDetailsList
						int responseCode = billingResult.getResponseCode();

						if (responseCode == BillingResponseCode.OK) {
							for (ProductDetails details : productDetailsList) {
								if (details.getProductId().equals(mSkuRemoveAds)) {
									// An in-app product's price comes from its one-time purchase
									// offer.
									removeAdsPrice =
											details.getOneTimePurchaseOfferDetails()
													.getFormattedPrice();
									removeAdsProductDetails = details;
								} else if (details.getProductId().equals(mSkuScanTestStripBasic)) {
									// A subscription's price is the first pricing phase of its
									// first offer. For an offer with phases [trial, monthly], the
									// trial phase's price is shown.
									ProductDetails.PricingPhases pricingPhases =
											details.getSubscriptionOfferDetails().get(0).getPricingPhases();
									scanTestStripPrice =
											pricingPhases.getPricingPhaseList().get(0)
													.getFormattedPrice();
									scanTestStripProductDetails = details;
								}
							}
							// Both items are refreshed from the current fields, so a value filled
							// by another callback is shown again here as well.
							mRemoveAds.setData(removeAdsPrice, removeAdsPurchased, this);
							mScanTestStrip.setData(
									scanTestStripPrice, scanTestStripPurchased, this);
						}
					}
			);
			// Handled exactly like the callback above; only the query differs.
			billingClient.queryProductDetailsAsync(scanTestStripQueryParams,
					(billingResult, productDetailsList) -> {

						// check billingResult
						// process returned productDetailsList
						int responseCode = billingResult.getResponseCode();

						if (responseCode == BillingResponseCode.OK) {
							for (ProductDetails details : productDetailsList) {
								if (details.getProductId().equals(mSkuRemoveAds)) {
									removeAdsPrice =
											details.getOneTimePurchaseOfferDetails()
													.getFormattedPrice();
									removeAdsProductDetails = details;
								}
								else if (details.getProductId().equals(mSkuScanTestStripBasic)) {
									ProductDetails.PricingPhases pricingPhases =
											details.getSubscriptionOfferDetails().get(0).getPricingPhases();
									scanTestStripPrice =
											pricingPhases.getPricingPhaseList().get(0)
													.getFormattedPrice();
									scanTestStripProductDetails = details;
								}
							}
							mRemoveAds.setData(removeAdsPrice, removeAdsPurchased, this);
							mScanTestStrip.setData(
									scanTestStripPrice, scanTestStripPurchased, this);
						}
					}
			);
		} catch (Exception e) {
			Log.e("BILLING", "Exception occurred: " + e.getMessage());
		}
	}

	/**
	 * Updates the login text (log in / log out) based on the user's current state.
	 */
	private void updateLoginState() {
		// Only the label changes here; the click handler checks ParseHelper again to choose
		// between login and logout.
		boolean isLoggedIn = ParseHelper.isLoggedIn();
		mLogIn.setText(isLoggedIn ? "Log Out" : "Log In");
	}


}
