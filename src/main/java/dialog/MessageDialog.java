/*
 * A builder collects every setting, and the dialog's constructor turns them into title, message,
 * buttons and one stacked body view. onCreate then attaches its own button handlers, which route
 * each click through onButton to the callbacks in a fixed order and close the dialog only when
 * autoDismiss is set. List rows go through onRowClick. The dialog keeps the single-choice row in
 * its own selectedIndex field, while multiple-choice rows are read back from the ListView's
 * checked state. The builder's fields are read again on every click, not only while the dialog is
 * built.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's dialog, on AppCompat's AlertDialog: a title, a text and up to three buttons, optionally with a
 * progress bar, a text input, a list (plain, single or multiple choice) or a custom view. Built with
 * {@link DialogBuilder}; the buttons report to a {@link DialogCallback}. A button click closes the dialog
 * unless the builder was given {@code autoDismiss(false)}.
 */
public class MessageDialog extends AlertDialog {

    /** Button callback; a caller overrides the buttons it needs. */
    public abstract static class DialogCallback {
        /**
         * Each default does nothing, so a button the caller does not override only closes the
         * dialog, and only when autoDismiss is set.
         */
        public void onPositive(MessageDialog dialog) {
        }

        public void onNegative(MessageDialog dialog) {
        }

        public void onNeutral(MessageDialog dialog) {
        }
    }

    /** The text of the input field, sent on the positive button. */
    public interface DialogInputCallback {
        /**
         * Called only from the positive button, and only when the dialog has an input field.
         */
        void onInput(MessageDialog dialog, CharSequence input);
    }

    /** A click on a row of a plain list. */
    public interface DialogListCallback {
        void onSelection(MessageDialog dialog, View itemView, int position, CharSequence text);
    }

    /** The chosen row of a single-choice list; returning false refuses a choice made by a click. */
    public interface DialogSingleChoiceCallback {
        boolean onSelection(MessageDialog dialog, View itemView, int which, CharSequence text);
    }

    /** The chosen rows of a multiple-choice list, sent on the positive button. */
    public interface DialogMultiChoiceCallback {
        boolean onSelection(MessageDialog dialog, Integer[] which, CharSequence[] text);
    }

    /**
     * Holds every setting until show. The defaults are a cancelable, auto-dismissing dialog, an
     * input that may be empty, and no chosen single-choice row (-1).
     */
    public static class DialogBuilder {
        final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        boolean cancelable = true;
        boolean autoDismiss = true;
        DialogCallback callback;
        boolean progress;
        boolean indeterminate;
        int progressMax;
        boolean inputSet;
        CharSequence inputHint;
        CharSequence inputPrefill;
        boolean inputAllowEmpty = true;
        DialogInputCallback inputCallback;
        View customView;
        boolean wrapInScroll;
        CharSequence[] items;
        DialogListCallback listCallback;
        DialogSingleChoiceCallback singleChoiceCallback;
        int selectedIndex = -1;
        boolean alwaysCallSingleChoice;
        DialogMultiChoiceCallback multiChoiceCallback;
        Integer[] selectedIndices;
        DialogInterface.OnDismissListener dismissListener;
        DialogInterface.OnCancelListener cancelListener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public DialogBuilder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public DialogBuilder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public DialogBuilder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public DialogBuilder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a button click (or a click on a plain list row) closes the dialog; true by default. */
        public DialogBuilder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public DialogBuilder callback(DialogCallback callback) {
            this.callback = callback;
            return this;
        }

        /** A progress bar: a spinning one when indeterminate, else a bar from 0 to max. */
        public DialogBuilder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public DialogBuilder progress(boolean indeterminate, int max, boolean showMinMax) {
            return progress(indeterminate, max);
        }

        public DialogBuilder input(CharSequence hint, CharSequence prefill, boolean allowEmpty,
                                   DialogInputCallback callback) {
            this.inputSet = true;
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmpty;
            this.inputCallback = callback;
            return this;
        }

        public DialogBuilder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScroll = wrapInScrollView;
            return this;
        }

        public DialogBuilder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        /**
         * Reads the texts of a string-array resource and hands them to the varargs items.
         */
        public DialogBuilder items(int arrayRes) {
            return items(context.getResources().getTextArray(arrayRes));
        }

        public DialogBuilder itemsCallback(DialogListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        /**
         * A negative selectedIndex starts with no row checked; otherwise the index is both the
         * checked row and the dialog's initial choice.
         */
        public DialogBuilder itemsCallbackSingleChoice(int selectedIndex, DialogSingleChoiceCallback callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        /** Sends every click on a single-choice row to its callback at once, not only on the positive button. */
        public DialogBuilder alwaysCallSingleChoiceCallback() {
            this.alwaysCallSingleChoice = true;
            return this;
        }

        /**
         * The given indices are checked when the list is built; null leaves every row unchecked.
         */
        public DialogBuilder itemsCallbackMultiChoice(Integer[] selectedIndices, DialogMultiChoiceCallback callback) {
            this.selectedIndices = selectedIndices;
            this.multiChoiceCallback = callback;
            return this;
        }

        public DialogBuilder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public DialogBuilder onCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Builds a new dialog from the current settings on each call, so one builder can show
         * several dialogs.
         */
        public MessageDialog show() {
            MessageDialog dialog = new MessageDialog(this);
            dialog.show();
            return dialog;
        }
    }

    private final DialogBuilder builder;
    private ProgressBar progressBar;
    private EditText inputField;
    private ListView listView;
    /**
     * The current single-choice row, -1 for none; it is kept here so that a refused click can be
     * put back.
     */
    private int selectedIndex;

    protected MessageDialog(DialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        // The initial choice is copied, so clicks change the dialog's field and not the builder.
        this.selectedIndex = builder.selectedIndex;
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.content != null) {
            setMessage(builder.content);
        }
        setCancelable(builder.cancelable);
        // Touches outside follow the same flag, so a non-cancelable dialog closes only through
        // dismiss: from a button, a row or code.
        setCanceledOnTouchOutside(builder.cancelable);
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
        if (builder.cancelListener != null) {
            setOnCancelListener(builder.cancelListener);
        }
        // The button listeners are set in onCreate, so that a click can leave the dialog open.
        if (builder.positiveText != null) {
            // Giving a text with a null listener is what makes AlertDialog create the button; a
            // button without text is never created, so getButton returns null for it later.
            setButton(BUTTON_POSITIVE, builder.positiveText, (DialogInterface.OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }
        if (builder.neutralText != null) {
            setButton(BUTTON_NEUTRAL, builder.neutralText, (DialogInterface.OnClickListener) null);
        }
        // Without any of these parts no view is set, and AlertDialog's plain message layout stays.
        if (builder.progress || builder.inputSet || builder.items != null || builder.customView != null) {
            setView(buildBody());
        }
    }

    /** The parts below the text: a progress bar, an input field, a list, a custom view. */
    private View buildBody() {
        Context context = builder.context;
        // 20dp on the sides, 12dp on top and none at the bottom, so the parts sit close under the
        // message.
        int pad = dp(20);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, dp(12), pad, 0);
        // Parts are stacked in a fixed order (progress, input, list, custom view), whatever order
        // the builder calls came in.
        if (builder.progress) {
            if (builder.indeterminate) {
                progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
            } else {
                // The horizontal style is passed as the default style attribute; only this bar
                // shows a value, counting from 0 to progressMax.
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(builder.progressMax);
            }
            progressBar.setId(android.R.id.progress);
            // A spinner keeps its natural width, while a horizontal bar spans the body.
            body.addView(progressBar, new LinearLayout.LayoutParams(
                    builder.indeterminate ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (builder.inputSet) {
            inputField = new EditText(context);
            inputField.setId(android.R.id.input);
            inputField.setHint(builder.inputHint);
            if (builder.inputPrefill != null) {
                inputField.setText(builder.inputPrefill);
            }
            body.addView(inputField, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (builder.items != null) {
            body.addView(buildList(context), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (builder.customView != null) {
            View custom = builder.customView;
            // The view is added into the ScrollView here, so it must not already have a parent, or
            // addView throws IllegalStateException.
            if (builder.wrapInScroll) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(custom);
                custom = scroll;
            }
            body.addView(custom, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return body;
    }

    private ListView buildList(Context context) {
        listView = new ListView(context);
        listView.setId(android.R.id.list);
        int rowLayout = android.R.layout.simple_list_item_1;
        // Single choice wins over multiple choice when both callbacks are set; with neither, rows
        // are plain text with no checkmark.
        if (builder.singleChoiceCallback != null) {
            rowLayout = android.R.layout.simple_list_item_single_choice;
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else if (builder.multiChoiceCallback != null) {
            rowLayout = android.R.layout.simple_list_item_multiple_choice;
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        listView.setAdapter(new ArrayAdapter<>(context, rowLayout, builder.items));
        // Checking a row in single mode unchecks any other, so only the starting row shows as
        // chosen.
        if (builder.singleChoiceCallback != null && selectedIndex >= 0) {
            listView.setItemChecked(selectedIndex, true);
        }
        if (builder.multiChoiceCallback != null && builder.selectedIndices != null) {
            // listView is already assigned at this point, so setSelectedIndices does not return
            // early.
            setSelectedIndices(builder.selectedIndices);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(view, position);
            }
        });
        return listView;
    }

    /**
     * Multiple-choice rows take no action here: the ListView toggles their checks itself and the
     * positive button reads them back.
     */
    private void onRowClick(View view, int position) {
        CharSequence text = builder.items[position];
        if (builder.singleChoiceCallback != null) {
            // The click is taken at once; previous lets a refused choice be undone.
            int previous = selectedIndex;
            selectedIndex = position;
            // With alwaysCallSingleChoice the callback hears every click. Otherwise the click only
            // moves selectedIndex, and the callback runs later from onButton if a positive button
            // exists.
            if (builder.alwaysCallSingleChoice) {
                // On a false return the old choice comes back. Example: previous 1, click on 3,
                // callback returns false: selectedIndex is 1 again and row 1 is rechecked, which
                // unchecks row 3. With no previous row, all checks are cleared and the rows
                // redrawn.
                if (!builder.singleChoiceCallback.onSelection(this, view, position, text)) {
                    selectedIndex = previous;
                    if (previous >= 0) {
                        listView.setItemChecked(previous, true);
                    } else {
                        listView.clearChoices();
                        listView.invalidateViews();
                    }
                }
            } else if (builder.autoDismiss && builder.positiveText == null) {
                // No button to confirm with: the click is the choice.
                builder.singleChoiceCallback.onSelection(this, view, position, text);
                // The callback's return value is ignored on this path; the dialog closes either
                // way.
                dismiss();
            }
        } else if (builder.multiChoiceCallback == null) {
            // A plain row reports its text and then closes the dialog when autoDismiss is set,
            // even with no listCallback.
            if (builder.listCallback != null) {
                builder.listCallback.onSelection(this, view, position, text);
            }
            if (builder.autoDismiss) {
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The buttons exist only after super.onCreate has built AlertDialog's layout, so they are
        // looked up here and not in the constructor.
        super.onCreate(savedInstanceState);
        for (final int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
            Button button = getButton(which);
            if (button != null) {
                // Replacing the button's own click listener drops AlertDialog's automatic dismiss,
                // leaving onButton to decide whether the dialog closes.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButton(which);
                    }
                });
            }
        }
        // When empty input is not allowed, the positive button's enabled state follows the text
        // length, starting from the prefill: an empty prefill starts it disabled, and typing one
        // character enables it.
        if (inputField != null && !builder.inputAllowEmpty) {
            final Button positive = getButton(BUTTON_POSITIVE);
            if (positive != null) {
                positive.setEnabled(inputField.length() > 0);
                inputField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after every edit, so deleting the last character disables the
                        // button again.
                        positive.setEnabled(s.length() > 0);
                    }
                });
            }
        }
    }

    private void onButton(int which) {
        // Positive runs the general callback first, then the single-choice, multiple-choice and
        // input callbacks, all before any dismiss.
        if (which == BUTTON_POSITIVE) {
            if (builder.callback != null) {
                builder.callback.onPositive(this);
            }
            // Skipped under alwaysCallSingleChoice, because the row click already reported the
            // choice, and skipped when no row is chosen.
            if (builder.singleChoiceCallback != null && !builder.alwaysCallSingleChoice && selectedIndex >= 0) {
                // The row view is found among the visible children by subtracting the first
                // visible position: row 7 with row 5 at the top is child 2. getChildAt gives null
                // for a row scrolled out of view.
                builder.singleChoiceCallback.onSelection(this, listView.getChildAt(
                        selectedIndex - listView.getFirstVisiblePosition()), selectedIndex, builder.items[selectedIndex]);
            }
            if (builder.multiChoiceCallback != null) {
                // Sent even when nothing is checked, as empty arrays; the boolean it returns is
                // not used.
                Integer[] which2 = getSelectedIndices();
                CharSequence[] texts = new CharSequence[which2.length];
                for (int i = 0; i < which2.length; i++) {
                    texts[i] = builder.items[which2[i]];
                }
                builder.multiChoiceCallback.onSelection(this, which2, texts);
            }
            if (builder.inputCallback != null && inputField != null) {
                // Passes the field's Editable itself, as EditText.getText returns it.
                builder.inputCallback.onInput(this, inputField.getText());
            }
        } else if (which == BUTTON_NEGATIVE) {
            if (builder.callback != null) {
                builder.callback.onNegative(this);
            }
        } else if (builder.callback != null) {
            builder.callback.onNeutral(this);
        }
        // Closes after any button once its callbacks have run, even if none was set; with
        // autoDismiss off, the caller must dismiss.
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    /** The chosen row of a single-choice list, -1 when none. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Moves the single-choice row without calling any callback; a negative index clears all checks
     * and redraws the rows. Before the list exists, only the field changes.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if (listView != null) {
            if (index >= 0) {
                listView.setItemChecked(index, true);
            } else {
                listView.clearChoices();
                listView.invalidateViews();
            }
        }
    }

    /**
     * Sets every row's check from the array: {0, 2} on four rows checks 0 and 2 and unchecks 1 and
     * 3. Indices at or past the row count are ignored, and nothing happens when the dialog has no
     * list.
     */
    public void setSelectedIndices(Integer[] indices) {
        if (listView == null) {
            return;
        }
        listView.clearChoices();
        List<Integer> chosen = Arrays.asList(indices);
        for (int i = 0; i < listView.getCount(); i++) {
            listView.setItemChecked(i, chosen.contains(i));
        }
    }

    /**
     * Scans the rows in order, so the result is ascending whatever order the rows were checked in.
     */
    private Integer[] getSelectedIndices() {
        List<Integer> chosen = new ArrayList<>();
        for (int i = 0; i < builder.items.length; i++) {
            if (listView.isItemChecked(i)) {
                chosen.add(i);
            }
        }
        return chosen.toArray(new Integer[0]);
    }

    /** The progress bar's value (0 when the dialog has none). */
    public int getProgress() {
        return progressBar == null ? 0 : progressBar.getProgress();
    }

    /**
     * Does nothing when there is no bar; ProgressBar clamps the result to its range, so at 95 of
     * 100, incrementProgress(10) gives 100.
     */
    public void incrementProgress(int by) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(by);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest: 20dp at density 2.625 is 52.5, which rounds
     * to 53.
     */
    private int dp(int value) {
        return Math.round(value * builder.context.getResources().getDisplayMetrics().density);
    }
}
