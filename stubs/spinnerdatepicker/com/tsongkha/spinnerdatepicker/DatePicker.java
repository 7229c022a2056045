// Stand-in for the date picker view of the SpinnerDatePicker library (com.tsongkha.spinnerdatepicker), which
// no registry here serves: the platform's DatePicker in spinner mode, with only what the app uses.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

/** Year, month and day spinners; the month is 0-based, as in Calendar. */
public class DatePicker extends FrameLayout {

    final android.widget.DatePicker spinners;

    DatePicker(Context context) {
        super(context);
        // The base (pre-Material) DatePicker style draws the spinners.
        spinners = new android.widget.DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        spinners.setCalendarViewShown(false);
        spinners.setSpinnersShown(true);
        addView(spinners, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER_HORIZONTAL));
    }

    void showDaySpinner(boolean show) {
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        View day = dayId == 0 ? null : spinners.findViewById(dayId);
        if (day != null) {
            day.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
