/*
 * Asks the user to choose personalized or non-personalized ads and saves the choice through
 * AdHelper. Each button stores its status and dismisses the dialog. setCancelable(false) and a
 * Dialog whose onBackPressed does nothing leave those two buttons as the only way to close it.
 */
package com.cydelin.android.poolCare.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cydelin.android.poolCare.R;
import com.cydelin.android.poolCare.util.helpers.AdHelper;

/**
 * Dialog fragment that handles requesting user consent for displaying ads.
 *
 */
public class AdConsentDialogFragment extends DialogFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ad_consent, container, false);
		TextView consentContentText = view.findViewById(R.id.consent_text);
		Button personalizedAdsButton = view.findViewById(R.id.personalized_ads_button);
		Button nonPersonalizedAdsButton = view.findViewById(R.id.non_personalized_ads_button);
		// Turns web addresses, email addresses and phone numbers in the consent text into tappable
		// links.
		Linkify.addLinks(consentContentText, Linkify.ALL);
		// A single AdHelper is built per view and shared by both button listeners.
		final AdHelper adHelper = new AdHelper(getActivity(),  getContext());
		personalizedAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adHelper.setConsentStatus(AdHelper.ConsentStatus.PERSONALIZED);
				dismiss();
			}
		});
		nonPersonalizedAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adHelper.setConsentStatus(AdHelper.ConsentStatus.NON_PERSONALIZED);
				dismiss();
			}
		});

		// Blocks cancelling by an outside touch or by back; the onBackPressed override below also
		// covers the back key.
		setCancelable(false);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A Dialog subclass is needed to override onBackPressed. It keeps the fragment's theme
		// through getTheme().
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				// Back is ignored; the dialog closes only through one of the two buttons.
			}
		};
		return dialog;
	}

}
