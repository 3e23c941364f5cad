/*
 * Shows a consent dialog with linkified text and two buttons that report ACCEPT or CANCEL to a
 * listener given through setListener. The dialog is not cancelable and ignores back presses, so
 * the buttons are the only way to answer. Neither button dismisses the dialog, which leaves
 * closing it to the listener's owner.
 */
package com.parse.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class GdprDataPolicyDialogFragment extends DialogFragment {

    /**
     * May be null, in which case button clicks do nothing; set it before the user can click.
     */
    private GdprDataPolicyResultListener listener;

    public enum GdprDataPolicyResult {
        ACCEPT,
        CANCEL
    }

    public interface GdprDataPolicyResultListener {
        void onResult(GdprDataPolicyResult result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdpr_data_policy,
                container, false);

        TextView consentText = view.findViewById(R.id.consent_text);
        Button acceptButton = view.findViewById(R.id.accept_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // consent text clickable.
        Linkify.addLinks(consentText, Linkify.ALL);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onResult(GdprDataPolicyResult.ACCEPT);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onResult(GdprDataPolicyResult.CANCEL);
                }
            }
        });

        // Blocks dismissal by outside touches and by back at the DialogFragment level.
        setCancelable(false);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The returned Dialog uses the fragment's theme, and its content comes from onCreateView.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                // Back presses are ignored so the dialog can't be dismissed.
            }
        };
    }

    public void setListener(GdprDataPolicyResultListener listener) {
        this.listener = listener;
    }
}
