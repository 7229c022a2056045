// Stand-in for the dialog of the SpinnerDatePicker library (com.tsongkha.spinnerdatepicker), which no
// registry here serves: an AlertDialog around the spinner DatePicker, with only what the app uses.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.DateFormat;
import java.util.Calendar;

/** Shows the date spinners with OK and Cancel; OK reports the date to the OnDateSetListener. */
public class DatePickerDialog extends AlertDialog {

    /** Receives the chosen date; monthOfYear is 0-based. */
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;
    private final boolean showTitle;

    DatePickerDialog(Context context, int dialogTheme, Context spinnerContext, final OnDateSetListener callback,
                     Calendar defaultDate, Calendar minDate, Calendar maxDate, boolean showTitle,
                     boolean showDaySpinner) {
        super(context, dialogTheme);
        this.showTitle = showTitle;
        datePicker = new DatePicker(spinnerContext);
        final android.widget.DatePicker spinners = datePicker.spinners;
        if (minDate != null) {
            spinners.setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            spinners.setMaxDate(maxDate.getTimeInMillis());
        }
        spinners.init(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH),
                defaultDate.get(Calendar.DAY_OF_MONTH), new android.widget.DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(android.widget.DatePicker view, int year, int month, int day) {
                        updateTitle(year, month, day);
                    }
                });
        datePicker.showDaySpinner(showDaySpinner);
        setView(datePicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                spinners.clearFocus();
                if (callback != null) {
                    callback.onDateSet(datePicker, spinners.getYear(), spinners.getMonth(), spinners.getDayOfMonth());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
        updateTitle(spinners.getYear(), spinners.getMonth(), spinners.getDayOfMonth());
    }

    private void updateTitle(int year, int month, int day) {
        if (!showTitle) {
            return;
        }
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day);
        setTitle(DateFormat.getDateInstance(DateFormat.LONG).format(date.getTime()));
    }
}
