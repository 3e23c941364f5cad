/*
 * Runs the pool-size calculator inside a fragment: the user picks a kind and shape, enters
 * dimensions, and Calculate computes the size in gallons, or in liters when SettingsHelper reports
 * metric units. newInstance puts the apply button's label into the arguments, onCreate reads it
 * back, and onCreateView builds the spinners, fields and listeners around it. One click listener
 * checks the visible fields for both buttons; Calculate stores the result in gallons, and Apply
 * passes it as a string to the registered OnCalculatedListener and pops the back stack.
 * setOnCalculatedListener must be called before Apply for the result to reach anyone; without a
 * listener the fragment just closes.
 */
package com.cydelin.android.poolCare;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

public class PoolCalculatorFragment extends Fragment {

    Spinner spinner = null;
    Spinner spinnerType = null;
    TextView tvGallons = null;
    TextView tvDepthDeep = null;
    TextView tvDepthShallow = null;
    TextView tvLength = null;
    TextView tvWidth = null;
    TextView tvDimensions = null;
    EditText etDepthDeep = null;
    EditText etDepthShallow = null;
    EditText etLength = null;
    EditText etWidth = null;
    Button btnCalc = null;
    Button btnApply = null;
    /**
     * -1 until the first calculation; Apply checks it so it never sends a size that was not
     * computed. Later edits to the fields leave it unchanged until Calculate runs again.
     */
    int gallons = -1;

    /**
     * Positions in the shape spinner; they must match the order of pool_shapes in onCreateView,
     * with OVAL for the Ellipse entry.
     */
    final static int ROUND = 0;
    final static int OVAL = 1;
    final static int RECTANGLE = 2;
    final static int SQUARE = 3;
    final static int FREE_FORM = 4;
    /**
     * Positions in the kind spinner: Above-Ground first, In-Ground second.
     */
    final static int AG = 0;
    final static int IG = 1;

    /**
     * Receives the result on Apply; it may stay null, and then Apply only pops the back stack.
     */
    private OnCalculatedListener mListener;
    /**
     * Argument key under which newInstance stores the apply button's label.
     */
    public static final String ARG_APPLY_TEXT = "apply_button_text";
    /**
     * Set from the arguments in onCreate and used as the apply button's label, which decides what
     * that button does.
     */
    String applyButtonText;

    /**
     * Callback for the host; gallons arrives as the decimal string of the int result, for example
     * "2360".
     */
    public interface OnCalculatedListener {
        void onCalculated(String gallons);
    }

    /**
     * Fragments are recreated through this no-argument constructor, so settings go through the
     * arguments Bundle rather than constructor parameters.
     */
    public PoolCalculatorFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of the PoolCalculatorFragment
     * @param buttonText text shown on the apply button
     * @return the new fragment
     */
    public static PoolCalculatorFragment newInstance(String buttonText) {
        PoolCalculatorFragment fragment = new PoolCalculatorFragment();
        Bundle bundle = new Bundle();
        // Keeping the label in the arguments lets it survive the fragment being recreated, where a
        // field set directly would be lost.
        bundle.putString(ARG_APPLY_TEXT, buttonText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing or empty arguments are skipped, which leaves applyButtonText unset.
        if (getArguments() != null && getArguments().size() > 0) {
            this.applyButtonText = getArguments().getString(ARG_APPLY_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_pool_calculator, container, false);

        // The order of these arrays fixes the positions that AG/IG and the shape constants compare
        // against.
        String[] pool_kinds = { "Above-Ground Pool", "In-Ground Pool" };
        String[] pool_shapes = { "Round", "Ellipse", "Rectangle", "Square",
                "Free Form" };

        spinner = (Spinner) view.findViewById(R.id.poolspinner);
        spinnerType = (Spinner) view.findViewById(R.id.poolspinnertype);

        // getActivity() supplies the adapter's context; this runs in onCreateView, while the
        // fragment is attached.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, pool_kinds);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        ArrayAdapter<String> adapterType
                = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, pool_shapes);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapterType);

        tvDimensions = (TextView) view.findViewById(R.id.tvdimensions);
        tvLength = (TextView) view.findViewById(R.id.tvlength);
        tvWidth = (TextView) view.findViewById(R.id.tvwidth);
        tvGallons = (TextView) view.findViewById(R.id.tvgallons);
        tvDepthDeep = (TextView) view.findViewById(R.id.tvdepthdeep);
        tvDepthShallow = (TextView) view.findViewById(R.id.tvdepthshallow);
        etDepthDeep = (EditText) view.findViewById(R.id.etdepthdeep);
        etDepthShallow = (EditText) view.findViewById(R.id.etdepthshallow);
        etLength = (EditText) view.findViewById(R.id.etlength);
        etWidth = (EditText) view.findViewById(R.id.etwidth);
        btnCalc = (Button) view.findViewById(R.id.btncalculate);
        btnApply = (Button) view.findViewById(R.id.btnsavesize);
        btnCalc.setOnClickListener(btnListener);
        btnApply.setOnClickListener(btnListener);
        // Start in the Above-Ground layout, the first kind, which shows a single depth field.
        tvDepthDeep.setText("Depth:");
        tvDepthShallow.setVisibility(View.INVISIBLE);
        etDepthShallow.setVisibility(View.INVISIBLE);

        btnApply.setText(applyButtonText);
        // A "Back" label hides the apply button, so only Calculate stays usable on this screen.
        if (applyButtonText.equals("Back")) {
            btnApply.setVisibility(View.INVISIBLE);
        }
        if (SettingsHelper.isMetric(getActivity()) ) {
            tvDimensions.setText("All dimensions are in meters.");
            tvGallons.setText("Pool Size in Liters:\n");
        }

        // With an "Apply" label the button stays disabled and grey until a calculation gives it
        // something to send.
        if (btnApply.getText().equals("Apply")) {
            btnApply.setEnabled(false);
            btnApply.setTextColor(Color.GRAY);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position,
                                       long id) {
                // In-ground pools show the shallow-end field; hiding it for above-ground pools
                // also removes it from the checks, which test visibility.
                if (position == IG) {
                    tvDepthDeep.setText("Deep End:");
                    tvDepthShallow.setVisibility(View.VISIBLE);
                    etDepthShallow.setVisibility(View.VISIBLE);
                } else {
                    tvDepthDeep.setText("Depth:");
                    tvDepthShallow.setVisibility(View.INVISIBLE);
                    etDepthShallow.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position,
                                       long id) {
                // Width is hidden first, then shown again for every shape except square and round,
                // which need only the length.
                tvWidth.setVisibility(View.INVISIBLE);
                etWidth.setVisibility(View.INVISIBLE);
                if (position != SQUARE && position != ROUND) {
                    tvWidth.setVisibility(View.VISIBLE);
                    etWidth.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        return view;
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View vw) {
            // Both buttons run the same checks. Since && binds tighter than ||, a deep depth that
            // is empty or not a number always stops here, but a shallow depth stops only when
            // that field is shown.
            if (vw.getId() == R.id.btncalculate
                    || vw.getId() == R.id.btnsavesize) {
                if (PoolCalculatorActivity.notANumber(etLength)) {
                    Toast.makeText(getActivity(),
                            "Please set a length.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (PoolCalculatorActivity.notANumber(etWidth)
                        && etWidth.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getActivity(),
                            "Please set a width.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (PoolCalculatorActivity.notANumber(etDepthDeep)
                        || PoolCalculatorActivity.notANumber(etDepthShallow)
                        && etDepthShallow.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getActivity(),
                            "Please set a the depth.", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
            // Reached only after the checks pass, so each field parsed below holds a number.
            if (vw.getId() == R.id.btncalculate) {
                double volume;
                // 5.9 for round, ellipse and free-form shapes; square and rectangle switch to 7.5.
                double mult = 5.9; // constants
                double pool_dim;
                if (spinner.getSelectedItemPosition() == AG) {
                    // Example: round, length 10, depth 4 gives 10 squared = 100, volume 400, and
                    // 400 * 5.9 = 2360 gallons.
                    if (spinnerType.getSelectedItemPosition() == ROUND) {
                        pool_dim = Math.pow(
                                Double.valueOf(etLength.getText().toString()
                                        .trim()), 2);
                    } else if (spinnerType.getSelectedItemPosition() == SQUARE) {
                        pool_dim = Math.pow(
                                Double.valueOf(etLength.getText().toString()
                                        .trim()), 2);
                        mult = 7.5; // different multiplier for squares
                    } else if (spinnerType.getSelectedItemPosition() == OVAL
                            || spinnerType.getSelectedItemPosition() == FREE_FORM) {
                        pool_dim = Double.valueOf(etLength.getText().toString()
                                .trim())
                                * Double.valueOf(etWidth.getText().toString()
                                .trim());
                    } else {
                        // The only position left is RECTANGLE, which uses length times width and
                        // the 7.5 multiplier.
                        pool_dim = Double.valueOf(etLength.getText().toString()
                                .trim())
                                * Double.valueOf(etWidth.getText().toString()
                                .trim());
                        mult = 7.5; // different multiplier for rectangles
                    }
                    volume = pool_dim
                            * Double.valueOf(etDepthDeep.getText().toString()
                            .trim());
                } else {
                    if (spinnerType.getSelectedItemPosition() == ROUND) {
                        pool_dim = Math.pow(
                                Double.valueOf(etLength.getText().toString()
                                        .trim()), 2);
                    } else if (spinnerType.getSelectedItemPosition() == SQUARE) {
                        pool_dim = Math.pow(
                                Double.valueOf(etLength.getText().toString()
                                        .trim()), 2);
                        mult = 7.5; // different multiplier for squares
                    } else if (spinnerType.getSelectedItemPosition() == OVAL
                            || spinnerType.getSelectedItemPosition() == FREE_FORM) {
                        pool_dim = Double.valueOf(etLength.getText().toString()
                                .trim())
                                * Double.valueOf(etWidth.getText().toString()
                                .trim());
                    } else {
                        // Example for an in-ground rectangle: 20 by 10 gives 200; deep 8 and
                        // shallow 4 average to 6, so volume is 1200 and 1200 * 7.5 = 9000 gallons.
                        pool_dim = Double.valueOf(etLength.getText().toString()
                                .trim())
                                * Double.valueOf(etWidth.getText().toString()
                                .trim());
                        mult = 7.5; // different multiplier for rectangles
                    }
                    // in-ground pools use the average of deep and shallow ends
                    volume = pool_dim
                            * ((Double.valueOf(etDepthDeep.getText().toString()
                            .trim()) + Double
                            .valueOf(etDepthShallow.getText()
                                    .toString().trim())) / 2);
                }

                // Metric divides volume by 0.0283 before applying the multiplier and
                // Pool.LITERS_IN_GALLON; either way the cast to int drops the fraction, so 2360.9
                // becomes 2360.
                if (SettingsHelper.isMetric(getActivity()) ) {
                    gallons = (int) ((volume / 0.0283) * mult * Pool.LITERS_IN_GALLON);
                    tvGallons.setText("Pool Size in Liters:\n" + gallons);
                } else {
                    gallons = (int) (volume * mult);
                    tvGallons.setText("Pool Size in Gallons:\n" + gallons);
                }

                // Apply is enabled now that gallons holds a value.
                if (btnApply.getText().equals("Apply")) {
                    btnApply.setEnabled(true);
                    btnApply.setTextColor(Color.WHITE);
                }
            } else {
                if (btnApply.getText().equals("Back")) {
                    // Leaves the calculator without sending anything to the listener.
                    getFragmentManager().popBackStack();
                } else if (gallons == -1) {
                    // Apply with no calculation yet; an "Apply" button stays disabled until
                    // Calculate, so this case covers other labels.
                    Toast.makeText(getActivity(),
                            "Pool size is not set yet.", Toast.LENGTH_SHORT).show();
                } else {
                    // Sends the last calculated value, not one recomputed from the current fields,
                    // then closes the fragment whether or not a listener is set.
                    if (mListener != null) {
                        mListener.onCalculated(String.valueOf(gallons));
                    }
                    getFragmentManager().popBackStack();
                }
            }
        }
    };

    /**
     * Register listener
     * @param listener receives the calculated pool size
     */
    public void setOnCalculatedListener(OnCalculatedListener listener) {
        // Replaces any earlier listener; passing null stops results from being sent.
        this.mListener = listener;
    }
}
