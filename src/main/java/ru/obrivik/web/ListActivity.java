/*
 * Shows a tabbed pager of profile lists with one shared sort spinner in the toolbar. onCreate
 * reads the starting page and the fourth-tab flag from the intent, then setupViewPager builds
 * TabPagerAdapter, whose getItem stores the fragments it creates in fields of the activity.
 * Selecting a page rebuilds the spinner for that page's fragment, or hides it on page 1. Picking a
 * spinner entry writes "" or "online" into that fragment's query and reloads it. Showing the
 * spinner also posts an options-menu rebuild, and onCreateOptionsMenu then rewires the single
 * toolbar action.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.likes.AddedListFragment;
import app.likes.MatchListFragment;
import app.likes.MyListFragment3;
import app.likes.ProfileListFragment;
import app.util.StatusBarHelper;

import listeners.PageSelectListener;

import java.util.ArrayList;

import ru.obrivik.web.view.SlidingTabLayout;
import ru.obrivik.web.view.SortSpinnerAdapter;

/**
 * Activity содержащий список взаимных и возможных симпатий (лайков)
 */
public class ListActivity extends AppCompatActivity implements PageSelectListener
{

    /**
     * Public, and assigned only in setupViewPager.
     */
    public SlidingTabLayout tabLayout;
    Toolbar toolbar;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * These three are set by TabPagerAdapter.getItem when the pager creates pages 0, 2 and 3, and
     * they stay null until then, which the sort setup methods and their listeners check.
     */
    private ProfileListFragment possibleFragment;
    private MatchListFragment matchesFragment;
    private AddedListFragment addedFragment;
    private Spinner sortSpinner;
    private LinearLayout spinnerLayout;
    /**
     * Starting page index from the intent extra "position", default 0. It is static, so every
     * instance of this activity shares it, and it also chooses which spinner setup runs when the
     * pager is first built.
     */
    private static int sortPosition;
    /**
     * Copied from the "added_show" extra. Only the value 1 gives the adapter a fourth tab; any
     * other value, including the default 0, keeps three.
     */
    private static int addedShowFlag;
    /**
     * Same object as this, kept so getItem can pass the activity to AddedListFragment.newInstance.
     */
    private ListActivity activity;
    /**
     * Toolbar action from the current menu; its click listener is detached before each rebuild.
     */
    private MenuItem menuItem;

    @Override
    public void selectTab(int position) {
        // Moves the pager to the given page index for callers using PageSelectListener.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Both extras are read before setupViewPager runs, since the adapter constructor reads
        // addedShowFlag and the pager starts on sortPosition.
        ListActivity.sortPosition = getIntent().getIntExtra("position", 0);
        ListActivity.addedShowFlag = getIntent().getIntExtra("added_show", 0);
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        sortSpinner = (Spinner) this.findViewById(R.id.spinner_nav);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Возможные");

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));
        // Runs after sortSpinner is found, because the sort setup it triggers writes to the
        // spinner.
        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and detaching the old listener first means repeated invalidations from
        // setSpinnerVisible never stack duplicate items or handlers.
        menu.clear();
        detachMenuItem();
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_to_toto, menu);
        this.menuItem = menu.findItem(R.id.action_toto);
        this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item) {
                // Finishes with RESULT_OK and an empty intent. Returning false leaves the click
                // unconsumed, so onOptionsItemSelected still receives it.
                ListActivity.this.setResult(RESULT_OK, new Intent());
                ListActivity.this.finish();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes the listener from the previous menu's item and then forgets the item, so at most one
     * item holds a handler.
     */
    private void detachMenuItem() {
        if (this.menuItem != null) {
            this.menuItem.setOnMenuItemClickListener(null);
        }

        this.menuItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes the activity without setting a result.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the shared spinner for page 0 with a fresh adapter of two entries, where index 0
     * maps to "" and index 1 to "online". The entry is preselected from the fragment's current
     * searchText, so coming back to the tab shows the order already in use.
     */
    public void setupPossibleSort ()
    {
        ArrayList<String> typesAdapter = new ArrayList<>();
        typesAdapter.add("По времени");
        typesAdapter.add("По онлайну");

        int selectedSpiner = 0;
        // Example: after "По онлайну" was picked, searchText is "online", so returning to page 0
        // preselects index 1; a null fragment falls back to 0.
        if ((possibleFragment != null) && possibleFragment.searchText.equals("online")) {
            selectedSpiner = 1;
        }

        final SortSpinnerAdapter adapter = new SortSpinnerAdapter(this, "Возможные", typesAdapter);
        // The adapter's stored position is set before setSelection, so when the spinner reports
        // the preselected entry the listener sees no change.
        adapter.setSelectedPosition(selectedSpiner);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setSelection(selectedSpiner);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change acts. Reporting the entry already stored in the adapter, such
                // as the preselected one, is ignored, so the list is not reloaded for nothing.
                if (possibleFragment != null && adapter.getSelectedPosition() != position) {
                    String selectedItem = parent.getItemAtPosition(position).toString();
                    // The query is written before refresh so the reload uses the new order; the
                    // adapter position is updated last to record the choice.
                    ListActivity.this.possibleFragment.searchText = position == 0 ? "" : "online";
                    ListActivity.this.possibleFragment.refresh();
                    Toast.makeText(ListActivity.this.getApplicationContext(), "Сортировка списка: " + selectedItem, Toast.LENGTH_LONG).show();
                    adapter.setSelectedPosition(position);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setSpinnerVisible(true);
    }

    /**
     * Same scheme as setupPossibleSort, but for page 3: it reads and writes
     * AddedListFragment.query and reloads through reload().
     */
    public void setupAddedSort ()
    {
        ArrayList<String> typesAdapter = new ArrayList<>();
        typesAdapter.add("По времени");
        typesAdapter.add("По онлайну");

        int selectedSpiner = 0;
        if ((addedFragment != null) && addedFragment.query.equals("online")) {
            selectedSpiner = 1;
        }

        final SortSpinnerAdapter adapter = new SortSpinnerAdapter(this, "Меня добавили", typesAdapter);
        adapter.setSelectedPosition(selectedSpiner);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setSelection(selectedSpiner);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (addedFragment != null && adapter.getSelectedPosition() != position) {
                    String selectedItem = parent.getItemAtPosition(position).toString();
                    ListActivity.this.addedFragment.query = position == 0 ? "" : "online";
                    ListActivity.this.addedFragment.reload();
                    Toast.makeText(ListActivity.this.getApplicationContext(), "Сортировка списка: " + selectedItem, Toast.LENGTH_LONG).show();
                    adapter.setSelectedPosition(position);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setSpinnerVisible(true);
    }

    /**
     * Page 2 version: a changed choice sets MatchListFragment.query and refreshes the list.
     */
    public void setupMatchesSort()
    {
        ArrayList<String> typesAdapter = new ArrayList<>();
        typesAdapter.add("По времени");
        typesAdapter.add("По онлайну");

        int selectedSpiner = 0;
        if ((matchesFragment != null) && matchesFragment.query.equals("online")) {
            selectedSpiner = 1;
        }

        final SortSpinnerAdapter adapter = new SortSpinnerAdapter(this, "Совпадения", typesAdapter);
        adapter.setSelectedPosition(selectedSpiner);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setSelection(selectedSpiner);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (matchesFragment != null && adapter.getSelectedPosition() != position) {
                    String selectedItem = parent.getItemAtPosition(position).toString();
                    ListActivity.this.matchesFragment.query = position == 0 ? "" : "online";
                    ListActivity.this.matchesFragment.refresh();
                    Toast.makeText(ListActivity.this.getApplicationContext(), "Сортировка списка: " + selectedItem, Toast.LENGTH_LONG).show();
                    adapter.setSelectedPosition(position);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setSpinnerVisible(true);
    }

    /**
     * Wires the adapter, the tabs and the page listener, then configures the spinner for the
     * starting page directly.
     */
    public void setupViewPager()
    {
        activity = this;
        spinnerLayout = (LinearLayout) findViewById(R.id.spinner_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The start page is applied before the page listener exists, so its sort setup is done
        // explicitly at the end of this method.
        viewPager.setCurrentItem(sortPosition);
        // Keeps one page on each side of the current one retained while swiping.
        viewPager.setOffscreenPageLimit(1);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        tabLayout.setCustomTabView(R.layout.tab_item, 0);
        // Opaque white indicator under the selected tab; a divider color of 0 is fully
        // transparent.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {return Color.parseColor("#FFFFFFFF"); }

            @Override
            public int getDividerColor(int position)
            {return 0; }
        });
        tabLayout.setViewPager(viewPager);

        if (tabLayout != null)
            tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                public void onPageScrolled(int arg0, float arg1, int arg2) {}
                public void onPageScrollStateChanged(int arg0) {}

                public void onPageSelected(int arg0)
                {
                    // The page index decides the spinner: pages 0, 2 and 3 rebuild it for their
                    // own fragment, and page 1 has no sort, so the spinner is hidden.
                    if (arg0 == 0)
                        setupPossibleSort();
                    else
                        if (arg0 == 1)
                            setSpinnerVisible(false);
                        else
                            if (arg0 == 2)
                                setupMatchesSort();
                            else
                                if (arg0 == 3)
                                    setupAddedSort();
                }
            });

        // Start page 1 gets no setup here, so the spinner layout keeps the visibility it already
        // has.
        if (sortPosition == 0) {
            setupPossibleSort();
        } else if (sortPosition == 2) {
            setupMatchesSort();
        } else if (sortPosition == 3) {
            setupAddedSort();
        }
    }

    /**
     * Showing the spinner also posts an options-menu rebuild, while hiding it only changes
     * visibility. The null checks cover calls made before setupViewPager has found the layout.
     */
    public void setSpinnerVisible(boolean isSpinnerVisible)
    {
        if (isSpinnerVisible) {
            if (spinnerLayout != null)
                spinnerLayout.setVisibility(View.VISIBLE);
            new MenuRefresher().invalidateMenu();
        } else {
            if (spinnerLayout != null)
                spinnerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates fragments on demand for three or four pages, depending on addedShowFlag, and records
     * pages 0, 2 and 3 in the activity's fields so the sort methods can reach them.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter
    {
        private String[] titles = new String[0];

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            if (addedShowFlag == 1)
                titles = new String[]{"ВОЗМОЖНЫЕ", "ВОЗМ. ОНЛАЙН", "СОВПАДЕНИЯ", "МЕНЯ ДОБАВИЛИ"};
            else
                titles = new String[]{"ВОЗМОЖНЫЕ", "ВОЗМ. ОНЛАЙН", "СОВПАДЕНИЯ"};
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A plain Fragment is the fallback for indices outside 0..3. With at most four titles
            // in getCount, the pager never requests such an index.
            Fragment fragment = new Fragment();
            switch (position) {
                case 0:
                    // Each call makes a new instance and replaces the field, so the field holds
                    // the fragment created most recently for that page.
                    possibleFragment = ProfileListFragment.newInstance(position);
                    fragment = possibleFragment;
                    break;
                case 1:
                    // Page 1's fragment is not stored, since no sort acts on it.
                    fragment = MyListFragment3.newInstance(position);
                    break;
                case 2:
                    matchesFragment = MatchListFragment.newInstance(position);
                    fragment = matchesFragment;
                    break;
                case 3:
                    addedFragment = AddedListFragment.newInstance(position, activity);
                    fragment = addedFragment;
                    break;
            }
            return fragment;
        }

        // Saved pager state is ignored.
        @Override
        public void restoreState(Parcelable p, ClassLoader cLoader) {
        }

        // No pager state is saved.
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the title array chosen in the constructor; position stays below getCount.
            return titles[position];
        }
    }

    private class MenuRefresher {
        /**
         * Posts invalidateOptionsMenu to the UI thread, after which the system calls
         * onCreateOptionsMenu again.
         */
        public void invalidateMenu() {
            ListActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    ListActivity.this.invalidateOptionsMenu();
                }
            });
        }
    }
}
