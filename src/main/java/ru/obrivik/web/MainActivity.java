package ru.obrivik.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * The hub after a session starts. It hosts the sections in R.id.container, starting with the home
 * screen, and lends the fragments its toolbar, the sort spinner in it (navSpinner), the list badge
 * of the toolbar menu (badgeView) and the grid column width. It also opens the sections that other
 * screens and notifications ask for through the intent's extras.
 */
public class MainActivity extends AppCompatActivity {

    /** The list badge in the toolbar menu; each section sets it when it builds its menu. */
    public ImageView badgeView;
    /** Sort spinner in the toolbar; the list sections set its adapter and listener. */
    public Spinner navSpinner;
    /** Pixel width of one column of the profile grids. */
    public int columnWidth;
    /** True when the lists screen shows its "added me" tab (list_added_show of the home reply). */
    public boolean addedShow;
    /** Counters of new guests (1), likes (2) and first steps (3), as the sections report them. */
    public final int[] counters = new int[4];

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        navSpinner = findViewById(R.id.spinner_nav);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /** Puts a section into R.id.container under the given toolbar title. */
    void openSection(Fragment fragment, String tag, String title, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction().replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        toolbar.setTitle(title);
    }

    /** Shows the list badge plain, or marked when the lists have news. */
    public void updateBadgeView(boolean hasNews) {
        if (badgeView != null) {
            badgeView.setSelected(hasNews);
        }
    }

    /**
     * Shows the sort spinner (a section with a sortable list is shown) or hides it, and rebuilds
     * the menu.
     */
    public void setMenuRefreshing(boolean spinnerVisible) {
        navSpinner.setVisibility(spinnerVisible ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Keeps the count of news of one section: 0 marks them all seen, a negative value takes that
     * many off (one first step answered), a positive value is the new count.
     */
    public void updateCounter(Activity context, int section, int value) {
        if (value < 0) {
            counters[section] = Math.max(0, counters[section] + value);
        } else {
            counters[section] = value;
        }
    }

    /**
     * Called when the user's photo changed. The hub shows no photo of its own: the sections read
     * "user_photo" each time they draw, so there is nothing to redraw here.
     */
    public void refreshUserPhoto() {
    }

    /** Rebuilds the screen, e.g. after the night theme was switched. */
    public void recreateActivity() {
        recreate();
    }
}
