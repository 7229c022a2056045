/*
 * Shows two swipeable pages under a tab strip and opens on the page index passed to newInstance.
 * newInstance puts the index in the arguments, and onCreateView reads it and turns on the options
 * menu. onViewCreated then builds the pager adapter on the child fragment manager, selects that
 * page and links the tab strip, whose page listener rewrites the activity toolbar title. The
 * options menu puts a badge action view in the toolbar and hands its image view to the hosting
 * MainActivity. refreshPages makes the adapter rebuild both pages.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.SlidingTabLayout;

public class ProfileTabsFragment extends Fragment {

    /**
     * Set from the arguments in onCreateView and used as the first page in onViewCreated; being
     * static, one value holds for every instance of the class.
     */
    private static int sectionNumber;
    private Activity activity;
    private ViewPager viewPager;
    public SlidingTabLayout slidingTabs;
    private SectionsPagerAdapter pagerAdapter;

    /**
     * The index travels in the arguments bundle rather than a field, so the framework keeps it
     * when the fragment is recreated.
     */
    public static ProfileTabsFragment newInstance(int sectionNumber) {
        ProfileTabsFragment fragment = new ProfileTabsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the menu code and the page listener, which use it as the hosting activity and
        // cast it to MainActivity.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other fragments added, so only this menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_to_listwhite, menu);

        MenuItem mItem = menu.findItem(R.id.action_listwhite);
        // A custom action view replaces the plain item, and the image inside it is given to
        // MainActivity so that it can change the badge later.
        MenuItemCompat.setActionView(mItem, R.layout.menu_list_badge);
        View actionView = MenuItemCompat.getActionView(mItem);

        ((MainActivity) activity).badgeView = (ImageView) actionView.findViewById(R.id.actionbar_whitelist);
        ((MainActivity) activity).updateBadgeView(false);

        // Clicks on a custom action view don't reach onOptionsItemSelected, so the view needs its
        // own listener.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).openList();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_fragment, container, false);
        sectionNumber = getArguments().getInt("section_number", 0);

        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Uses the child manager because the pages are nested inside this fragment.
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);        
        // ViewPager clamps an index past the last page to page 1, and index 0 keeps the first
        // page.
        viewPager.setCurrentItem(sectionNumber);
        
        slidingTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabs.setCustomTabView(R.layout.tab_item, 0);
        // The indicator is always opaque white; the divider color 0 is fully transparent in ARGB.
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.parseColor("#FFFFFFFF");
            }
            @Override
            public int getDividerColor(int position) {
                return 0;
            }
        });
        slidingTabs.setViewPager(viewPager);

        if (slidingTabs != null) {
            slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {}
                @Override
                public void onPageSelected(int pos) {
                    // Page 1 gets the second title and every other page the first, matching the
                    // order of the adapter titles; the title changes only when a page is selected,
                    // not when the strip first shows.
                    if (pos == 1) {
                        Toolbar secondToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                        secondToolbar.setTitle("Мною просмотрено");
                    } else {
                        Toolbar secondToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                        secondToolbar.setTitle("Смотрели мой профиль");
                    }
                }
                @Override
                public void onPageScrollStateChanged(int arg0) {}
            });
        }
        
    }

    /**
     * Does nothing before onViewCreated has built the adapter; once it exists, getItemPosition
     * returning POSITION_NONE makes every page rebuild.
     */
    public void refreshPages() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public class SectionsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Its length gives the page count of 2, and each index matches the fragment getItem
         * returns.
         */
        private final String[] titles = {"СМОТРЕЛИ МОЙ ПРОФИЛЬ", "МНОЮ ПРОСМОТРЕНО"};

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        // Pages are recreated whenever the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 and 1 would throw, so the strip must ask only for positions
            // below getCount.
            return titles[position];
        }

        // Page state is neither saved nor restored
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Position 0 gives MyGuestsFragment and every other position gives MyGuestsFragment2;
            // both receive their own position.
            switch (position) {
                case 0:
                    fragment = MyGuestsFragment.newInstance(position);
                    break;
                default:
                    fragment = MyGuestsFragment2.newInstance(position);
                    break;
            }
            return fragment;
        }

    }

}
