/*
 * Hosts a four-page ViewPager of like lists inside MainActivity. It keeps the toolbar title and
 * the activity's shared sort spinner in step with the page being shown. The pager adapter creates
 * each page and records the two list pages; the spinner handlers then change those pages' query
 * and reload them. Pages 0 and 1 install a time/online sort and turn the menu refresh state on,
 * while pages 2 and 3 turn it off. The starting page comes from the section_number argument, and
 * the setup that a page selection would do is run once by hand for it.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import listeners.PageSelectListener;
import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;
import ru.obrivik.web.view.SlidingTabLayout;
import ru.obrivik.web.view.SortSpinnerAdapter;

/**
 * The host activity must be a MainActivity, because the menu, toolbar and spinner code casts to
 * it.
 */
public class LikesFragment extends Fragment implements PageSelectListener {
    /**
     * Because this field is static, every instance of this class shares it; the last onCreateView
     * to run sets the starting page for all of them.
     */
    private static int sectionNumber = 0;
    private ViewPager viewPager;
    private LikesPagerAdapter pagerAdapter;
    private Activity activity;
    private MyLikesFragment myLikesFragment;
    private LikesFragment2 likesMeFragment;
    public SlidingTabLayout tabLayout;
    /**
     * True only until the adapter creates its first page; that page alone is told it is the first
     * load.
     */
    private boolean firstLoad = true;
    /**
     * Self reference set in onCreateView and handed to the two list pages the adapter creates.
     */
    LikesFragment likesFragment;

    public LikesFragment() {
    }

    public static LikesFragment newInstance(int sectionNumber) {
        LikesFragment fragment = new LikesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes this fragment's menu replace the activity's items rather than add
        // to them.
        menu.clear();
        inflater.inflate(R.menu.menu_to_listwhite, menu);
        MenuItem item = menu.findItem(R.id.action_listwhite);
        // The item shows a custom layout; its badge image is handed to MainActivity for
        // updateBadgeView, and the click listener below opens the list from that view.
        MenuItemCompat.setActionView(item, R.layout.menu_list_badge);
        View listwhite = MenuItemCompat.getActionView(item);
        ((MainActivity)activity).badgeView = (ImageView)listwhite.findViewById(R.id.actionbar_whitelist);
        ((MainActivity)activity).updateBadgeView(false);

        listwhite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity)activity).openList();
            }});

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_fragment, container, false);

        // This requires the arguments set by newInstance; without them, getArguments() returns
        // null.
        sectionNumber = getArguments().getInt("section_number", 0);
        setHasOptionsMenu(true);

        likesFragment = this;
        return rootView;
    }

    @Override
    public void selectTab(int position){
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pagerAdapter = new LikesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The page listener is added after this, so no selection event fires for the starting
        // page. The end of onViewCreated sets up the sort for the page the pager opened on.
        viewPager.setCurrentItem(sectionNumber);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            // Positions map as follows: 1 installs the likes-me sort, 2 and 3 turn menu refresh
            // off, and 0 or any other position installs the my-likes sort.
            public void onPageSelected(int position) {
                if(position == 1)  {
                    ((Toolbar)activity.findViewById(R.id.toolbar)).setTitle("Мне Нравятся");
                    setupLikesMeSort();
                }
                else if(position == 2)  {
                    ((Toolbar)activity.findViewById(R.id.toolbar)).setTitle("Оценки фото");
                    ((MainActivity)activity).setMenuRefreshing(false);
                }
                else if(position == 3)  {
                    ((Toolbar)activity.findViewById(R.id.toolbar)).setTitle("Оценки от меня");
                    ((MainActivity)activity).setMenuRefreshing(false);
                }
                else {
                    ((Toolbar)activity.findViewById(R.id.toolbar)).setTitle("Я Нравлюсь");
                    setupMyLikesSort();
                }
            }
            public void onPageScrollStateChanged(int state) {}
        });

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_item, 0);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            public int getIndicatorColor(int position) {return Color.parseColor("#FFFFFFFF");}
            public int getDividerColor(int position) {return 0;}
        });
        tabLayout.setViewPager(viewPager);

        // Matches what onPageSelected does for the page the pager opened on.
        int startPage = viewPager.getCurrentItem();
        if(startPage == 1)
            setupLikesMeSort();
        else if(startPage == 2 || startPage == 3)
            ((MainActivity)activity).setMenuRefreshing(false);
        else
            setupMyLikesSort();
    }

    /**
     * Builds a new two-entry spinner adapter for page 0 and replaces the activity spinner's
     * listener. For example, a page query of "online" preselects entry 1; an empty query, or a
     * page not yet created, selects entry 0.
     */
    public void setupMyLikesSort(){
        final String title = "Я нравлюсь";
        int select = 0;
        ArrayList<String> sortVariants = new ArrayList<>();
        sortVariants.add("По времени");
        sortVariants.add("По онлайну");

        if(myLikesFragment != null) {
            if(myLikesFragment.query.equals("online"))
                select = 1;
        }

        final SortSpinnerAdapter adapter = new SortSpinnerAdapter(activity, title, sortVariants);
        adapter.setSelectedPosition(select);

        final Spinner spinner = ((MainActivity)activity).navSpinner;
        spinner.setAdapter(adapter);
        // Setting the selection here does not trigger a reload, because the listener ignores
        // callbacks for the position the adapter already holds.
        spinner.setSelection(select);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This does nothing until the adapter has created page 0, and nothing when the
                // same entry is chosen again.
                if(myLikesFragment != null && adapter.getSelectedPosition() != position) {
                    String sort_title = parent.getItemAtPosition(position).toString();
                    if(position == 0) {
                        // Entry 0 maps to an empty query and entry 1 to "online", the inverse of
                        // the preselect check above.
                        myLikesFragment.query = "";
                    } else {
                        myLikesFragment.query = "online";
                    }
                    myLikesFragment.reload();

                    Toast.makeText(activity, "Сортировка списка: " + sort_title, Toast.LENGTH_LONG).show();
                    // Recording the new position makes repeated callbacks for the same entry skip
                    // the reload.
                    adapter.setSelectedPosition(position);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        ((MainActivity)activity).setMenuRefreshing(true);
    }

    /**
     * Same as setupMyLikesSort, but for page 1, using its searchQuery and refreshFeed.
     */
    public void setupLikesMeSort(){
        final String title = "Мне нравятся";
        int select = 0;
        ArrayList<String> sortVariants = new ArrayList<>();
        sortVariants.add("По времени");
        sortVariants.add("По онлайну");

        if(likesMeFragment != null) {
            if(likesMeFragment.searchQuery.equals("online"))
                select = 1;
        }

        final SortSpinnerAdapter adapter = new SortSpinnerAdapter(activity, title, sortVariants);
        adapter.setSelectedPosition(select);

        final Spinner spinner = ((MainActivity)activity).navSpinner;
        spinner.setAdapter(adapter);
        spinner.setSelection(select);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(likesMeFragment != null && adapter.getSelectedPosition() != position) {
                    String sort_title = parent.getItemAtPosition(position).toString();
                    if(position == 0) {
                        likesMeFragment.searchQuery = "";
                    } else {
                        likesMeFragment.searchQuery = "online";
                    }
                    likesMeFragment.refreshFeed();

                    Toast.makeText(activity, "Сортировка списка: " + sort_title, Toast.LENGTH_LONG).show();
                    adapter.setSelectedPosition(position);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        ((MainActivity)activity).setMenuRefreshing(true);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager discard its current page
     * fragments and ask getItem for new ones.
     */
    public void notifyPagerChanged(){
        if(pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
    }


    public class LikesPagerAdapter extends FragmentStatePagerAdapter {

        private final String titles[] = { "Я НРАВЛЮСЬ", "МНЕ НРАВЯТСЯ", "ОЦЕНКИ ФОТО", "ОЦЕНКИ ОТ МЕНЯ"};
        public LikesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * With no saved adapter state, the pages are not restored after recreation; they are built
         * again by getItem.
         */
        @Override
        public Parcelable saveState() { return null; }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as gone lets notifyPagerChanged rebuild all pages.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {

            // Each call creates a fresh fragment. For pages 0 and 1 it also updates the reference
            // the spinner handlers use, so those handlers act on the most recently created
            // instance.
            Fragment fragment = null;
            if(position == 1) {
                fragment = LikesFragment2.newInstance(position, likesFragment, firstLoad);
                likesMeFragment = (LikesFragment2)fragment;
            }
            else if(position == 2) {
                fragment = PhotoLikesFragment.newInstance(position);
            }
            else if(position == 3) {
                fragment = MyLikesPhotoFragment.newInstance(position);
            }
            else {
                fragment = MyLikesFragment.newInstance(position, likesFragment, firstLoad);
                myLikesFragment = (MyLikesFragment) fragment;
            }

            // Whichever page is created first receives firstLoad as true; every later page
            // receives false.
            firstLoad = false;
            return fragment;
        }
    }
}
