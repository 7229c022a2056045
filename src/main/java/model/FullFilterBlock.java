package model;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of the full search filter: its options and the views that show them.
 */
public class FullFilterBlock {
    public int id;
    public String title;
    public List<FilterOption> options = new ArrayList<>();
    public Spinner spinner;
    public LinearLayout layout;
    public ImageButton button;
    public boolean selectionReady;
}
