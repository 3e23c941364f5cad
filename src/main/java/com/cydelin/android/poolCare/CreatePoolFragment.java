/*
 * Builds the form for creating or editing a pool and fills it from an existing pool when one is
 * present. onCreateView inflates the layout, creates an ad, looks up the form widgets and relabels
 * the size field for liters when the metric setting is on. When SharedParseObjectHelper returns a
 * Pool, the fragment enters update mode, renames the add button and copies the pool's fields into
 * the inputs and radio groups. It then starts a background query for Ranges records in the local
 * datastore. The hosting activity must implement OnFragmentInteractionListener; onAttach stores it
 * and onDetach clears it.
 */
package com.cydelin.android.poolCare;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CreatePoolFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CreatePoolFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CreatePoolFragment extends Fragment {
    private static String TAG = CreatePoolFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    AdHelper adHelper;
    EditText name = null;
    EditText size = null;
    EditText email = null;
    RadioGroup type = null;
    RadioGroup style = null;
    Button btnCalc = null;
    Intent intent = null;
    Pool pool;
    TextView tvMeasurementType = null;
    Spinner spRangeProfile = null;
    /**
     * Parse class name passed to ParseQuery.getQuery when loading range profiles.
     */
    private final static String RANGES_CLASS_NAME = "Ranges";
    List<Ranges> rangesList;
    List<String> rangesNames;
    /**
     * Set to true in onCreateView only when a shared Pool was found, marking the form as editing
     * that pool rather than creating one.
     */
    boolean updatePool = false;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CreatePoolFragment.
     */
    public static CreatePoolFragment newInstance() {
        // The arguments Bundle is empty; the fragment reads nothing from it.
        CreatePoolFragment fragment = new CreatePoolFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor when it restores
     * them, so it must stay public and take no parameters.
     */
    public CreatePoolFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_pool, container, false);
        adHelper = new AdHelper(getActivity(), getActivity());
        adHelper.createAd();
        Button btnNew = (Button) rootView.findViewById(R.id.btnaddpool);
        btnCalc = (Button) rootView.findViewById(R.id.btnpoolcalc);
        name = (EditText) rootView.findViewById(R.id.etpoolname);
        size = (EditText) rootView.findViewById(R.id.etpoolsize);
        email = (EditText) rootView.findViewById(R.id.etemail);
        type = (RadioGroup) rootView.findViewById(R.id.rgpooltype);
        style = (RadioGroup) rootView.findViewById(R.id.rgpoolstyle);
        tvMeasurementType = (TextView) rootView.findViewById(R.id.tvmeasurementtype);
        spRangeProfile = (Spinner) rootView.findViewById(R.id.spinnerrangeprofile);
        if (SettingsHelper.isMetric(getActivity())) {
            tvMeasurementType.setText("Pool Size (in liters):");
        }
        pool = SharedParseObjectHelper.getSharedParseObject(Pool.class);
        if (pool != null) {
            /* Update existing pool */
            updatePool = true;
            btnNew.setText("Update Pool");
            name.setText(pool.getName());
            // The cast to int drops any fractional part, so a size of 15000.7 is shown as "15000".
            size.setText(String.valueOf((int) pool.getSize(getActivity())));
            email.setText(pool.getEmail());
            String strPoolType = pool.getType();
            String strPoolStyle = pool.getStyle();
            // A type other than "Chlorine" or "Salt", or a style other than "AG" or "IG", leaves
            // that radio group untouched.
            if (strPoolType.equals("Chlorine"))
                type.check(R.id.rbchlorine);
            else if (strPoolType.equals("Salt"))
                type.check(R.id.rbsalt);
            if (strPoolStyle.equals("AG"))
                style.check(R.id.rbag);
            else if (strPoolStyle.equals("IG"))
                style.check(R.id.rbig);
        }

        // Reads from the device's local datastore instead of the server, and findInBackground
        // returns at once, so the view is returned without waiting for the results.
        ParseQuery<Ranges> rangeQuery = ParseQuery.getQuery(RANGES_CLASS_NAME);
        rangeQuery.fromLocalDatastore();
        rangeQuery.findInBackground(new FindCallback<Ranges>() {
            @Override
            public void done(List<Ranges> ranges, ParseException e) {

            }
        });

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        // The null check covers calls made before onAttach or after onDetach.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the activity does not implement the interface; it is rethrown
            // with a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed makes no calls on an activity the fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
