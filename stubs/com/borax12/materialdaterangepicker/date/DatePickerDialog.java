/* Stand-in for MaterialDateRangePicker (not served by any registry): a dialog with a start and an
 * end DatePicker, both in spinner mode and set to the given date. OK reports both dates. */
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class DatePickerDialog extends DialogFragment {

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener onDateSetListener;
    private DialogInterface.OnCancelListener onCancelListener;

    /** Months are zero-based, as in Calendar. */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year,
                                               int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.onDateSetListener = listener;
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        int year = args.getInt(KEY_YEAR);
        int month = args.getInt(KEY_MONTH);
        int day = args.getInt(KEY_DAY);

        DatePicker startPicker = newPicker(context, year, month, day);
        DatePicker endPicker = newPicker(context, year, month, day);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(newLabel(context, "Start"));
        layout.addView(startPicker);
        layout.addView(newLabel(context, "End"));
        layout.addView(endPicker);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        // A plain AlertDialog with two framework pickers stacked in a scroll view takes the place
        // of the library's own tabbed start and end calendar view, so none of its styling or date
        // limits apply.
        return new AlertDialog.Builder(context)
                .setView(scrollView)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (onDateSetListener != null) {
                        onDateSetListener.onDateSet(this,
                                startPicker.getYear(), startPicker.getMonth(),
                                startPicker.getDayOfMonth(),
                                endPicker.getYear(), endPicker.getMonth(),
                                endPicker.getDayOfMonth());
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    private static DatePicker newPicker(Context context, int year, int month, int day) {
        // Widget.DatePicker is the spinner style; the theme's default may be the calendar one.
        DatePicker picker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        picker.setCalendarViewShown(false);
        picker.setSpinnersShown(true);
        picker.init(year, month, day, null);
        return picker;
    }

    private static TextView newLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        return label;
    }
}
