/*
 * Hosts a three-page ViewPager of message pages and uses the activity's shared spinner as a filter
 * for the conversations list on page 0. The adapter keeps references to the conversations page and
 * the first-step page. The spinner maps its four entries to the list's session string and reloads
 * the list. A page-change listener registered on the tab layout sets the toolbar title, then
 * either rebuilds the spinner (page 0) or turns the menu refresh state off. The spinner is also
 * set up once when the view is created.
 */
package app.likes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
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

public class MessagesFragment extends Fragment implements PageSelectListener {
    private ViewPager viewPager;
    private MessagesPagerAdapter pagerAdapter;
    private Activity activity;
    public SlidingTabLayout tabLayout;
    /**
     * Self reference set in onCreateView and passed to the conversations page when the adapter
     * creates it.
     */
    MessagesFragment messagesFragment;
    /**
     * Set by the adapter when it creates page 0; until then it is null, which setupFilterSpinner,
     * its listener and releaseTabs all check.
     */
    MyMsgFragment listFragment;
    /**
     * Set by the adapter when it creates page 1; null until then.
     */
    FirstStepFragment onlineFragment;

    public MessagesFragment() {
    }

    public static MessagesFragment newInstance(int sectionNumber) {
        MessagesFragment fragment = new MessagesFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_fragment, container, false);

        this.messagesFragment = this;
        return rootView;
    }

    @Override
    public void selectTab(int position){
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pagerAdapter = new MessagesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_item, 0);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            public int getIndicatorColor(int position) {return Color.parseColor("#FFFFFFFF");}
            public int getDividerColor(int position) {return 0;}
        });


        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageSelected(int position) {
                if(position == 1)
                    ((Toolbar)activity.findViewById(R.id.toolbar)).setTitle("Первый шаг");
                else if(position == 2)
                    ((Toolbar)activity.findViewById(R.id.toolbar)).setTitle("Мои первые шаги");
                else {
                    ((Toolbar)activity.findViewById(R.id.toolbar)).setTitle("Переписки");
                    // Returning here skips turning menu refresh off, because setupFilterSpinner
                    // has just turned it on.
                    setupFilterSpinner();
                    return;
                }

                ((MainActivity)activity).setMenuRefreshing(false);
            }
            public void onPageScrollStateChanged(int state) {}
        });

        tabLayout.setViewPager(viewPager);
        // The pager is never moved, so it opens on page 0; this call gives that page its filter
        // spinner without a selection event.
        setupFilterSpinner();

    }

    public void setupFilterSpinner(){
        ArrayList<String> sortVariants = new ArrayList<String>();
        sortVariants.add("Все");
        sortVariants.add("По онлайну");
        sortVariants.add("Непрочитанные");
        sortVariants.add("Архивированные");

        int select = 0;
        // Session maps to entry as follows: "" gives 0, "hidden" gives 3, "online" gives 1, and
        // any other non-empty value, such as "notread", gives 2.
        if(listFragment != null && !listFragment.session.equals("")) {
            if(listFragment.session.equals("hidden"))
                select = 3;
            else if(listFragment.session.equals("online"))
                select = 1;
            else
                select = 2;
        }
        final SortSpinnerAdapter adapter = new SortSpinnerAdapter(activity, "Переписки", sortVariants);
        adapter.setSelectedPosition(select);
        final Spinner spinner = ((MainActivity) activity).navSpinner;
        spinner.setAdapter(adapter);
        spinner.setSelection(select);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This skips callbacks before page 0 exists and callbacks for the entry already
                // chosen, so setSelection above does not reload.
                if(listFragment != null && adapter.getSelectedPosition() != position) {

                    String session;
                    String sort_title = parent.getItemAtPosition(position).toString();
                    if(position == 0) {
                        session = "";
                    } else if(position == 3) {
                        session = "hidden";
                    } else {
                        // Entry 1 gives "online" and entry 2 gives "notread", the inverse of the
                        // preselect mapping.
                        session = (position == 1) ? "online" : "notread";
                    }
                    listFragment.session = session;

                    listFragment.reload();
                    Toast.makeText(activity, "Сортировка списка: " + sort_title, Toast.LENGTH_LONG).show();
                    // Recording the position after reloading makes a repeated callback for this
                    // entry a no-op.
                    adapter.setSelectedPosition(position);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        ((MainActivity)activity).setMenuRefreshing(true);
    }

    /**
     * Calls onReload on whichever of the two tracked pages exist, and only once the pager adapter
     * has been built.
     */
    public void releaseTabs() {
        if(pagerAdapter != null) {
            if(listFragment != null)
                listFragment.onReload();
            if(onlineFragment != null)
                onlineFragment.onReload();
        }
    }

    public class MessagesPagerAdapter extends FragmentStatePagerAdapter {

        private final String titles[] = { "ПЕРЕПИСКИ", "ПЕРВЫЙ ШАГ", "МОИ ПЕРВЫЕ ШАГИ"};
        public MessagesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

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
            // POSITION_NONE makes any data-set change rebuild every page through getItem.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if(position == 1) {
                // The first-step page receives the current conversations page reference, which is
                // null if page 0 has not been created yet.
                fragment = onlineFragment =  FirstStepFragment.newInstance(position, listFragment);
            }
            else if(position == 2) {
                fragment = FirstStepFragment2.newInstance(position);
            }
            else {
                // Every position other than 1 and 2 creates the conversations page and replaces
                // the tracked reference.
                fragment = listFragment = MyMsgFragment.newInstance(position, messagesFragment);
            }
            return fragment;
        }
    }
}
