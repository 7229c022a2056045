package ru.obrivik.web.testutil;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: what a user sees on a screen or dialog, and a tap on a labelled control. */
public final class Screen {

    private Screen() {
    }

    /** The texts of the shown text views (buttons and toolbar titles too), top to bottom. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Taps the shown control whose text is label. */
    public static void click(View root, String label) {
        if (!find(root, label).performClick()) {
            throw new AssertionError("\"" + label + "\" did not react");
        }
    }

    /** The shown view whose text is label. */
    public static View find(View root, String label) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<String>(), found);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(label)) {
                return view;
            }
        }
        throw new AssertionError("no \"" + label + "\" in " + texts(root));
    }

    public static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    public static void click(Dialog dialog, String label) {
        click(dialog.getWindow().getDecorView(), label);
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) {
                views.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }
}
