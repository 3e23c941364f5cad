/*
 * Wraps a Spinner inflated from the pc_spinner layout and forwards adapter, listener and selection
 * calls to it.
 */
package com.cydelin.android.poolCare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.cydelin.android.poolCare.R;

/**
 * Layout wrapping a Spinner inflated from pc_spinner
 */
public class PCSpinner extends RelativeLayout {

    /**
     * Set by init in every constructor, so the forwarding methods below can use it without a null
     * check.
     */
    Spinner spinner;

    public PCSpinner(Context context) {
        super(context);
        init();
    }

    public PCSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PCSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With this view as root, the inflated children are attached here and the returned layout
        // is this view itself, so findViewById searches those children.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.pc_spinner, this);
        spinner = (Spinner) layout.findViewById(R.id.spinner);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinner.setAdapter(adapter);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public int getSelectedItemPosition() { return spinner.getSelectedItemPosition(); }

    public Object getItemAtPosition(int position) { return spinner.getItemAtPosition(position); }
}
