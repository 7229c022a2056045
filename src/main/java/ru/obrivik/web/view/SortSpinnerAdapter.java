/*
 * Feeds a toolbar Spinner. getView builds a closed view that shows the fixed title with the item
 * at the given position under it, and getDropDownView shows each sort order as a single-choice
 * row. The checked row follows selectedPosition, which the caller sets through setSelectedPosition
 * rather than through the Spinner's own selection; notifyDataSetChanged then redraws the rows.
 */
package ru.obrivik.web.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The adapter of a toolbar sort spinner: closed, it shows the screen's title with the chosen sort
 * order under it; open, the sort orders, the chosen one checked.
 */
public class SortSpinnerAdapter extends BaseAdapter {
    private final Context context;
    private final String title;
    private final ArrayList<String> items;
    /**
     * Starts at 0, the first order; it is not checked against the size of items.
     */
    private int selectedPosition;

    public SortSpinnerAdapter(Context context, String title, ArrayList<String> items) {
        this.context = context;
        this.title = title;
        // The list is kept by reference; changes to it show after the next notifyDataSetChanged.
        this.items = items;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Redraws the open list so the check mark moves to the new row.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        // A recycled view is reused only if it is a LinearLayout; the code below expects the title
        // at child 0 and the order at child 1, as built in the else branch.
        if (convertView instanceof LinearLayout) {
            view = (LinearLayout) convertView;
        } else {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(context);
            // Both lines are white whatever the theme.
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setSingleLine(true);
            view.addView(titleView);
            TextView sortView = new TextView(context);
            sortView.setTextColor(Color.WHITE);
            sortView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            sortView.setSingleLine(true);
            view.addView(sortView);
        }
        ((TextView) view.getChildAt(0)).setText(title);
        ((TextView) view.getChildAt(1)).setText(getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled CheckedTextView; otherwise it inflates the platform's single-choice
        // row, taking the parent's layout params without attaching to it.
        CheckedTextView view = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
                : (CheckedTextView) LayoutInflater.from(context)
                        .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        view.setText(getItem(position));
        // The check follows this adapter's selectedPosition, not the Spinner's selection.
        view.setChecked(position == selectedPosition);
        return view;
    }
}
