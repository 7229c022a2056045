/*
 * Hosts a two-page ViewPager with sliding tabs: page 0 is a SearchFragment and page 1 a
 * NearbyFragment, both built from the query in the arguments. onCreateView reads the initial tab
 * and query; onViewCreated builds the adapter, opens that tab and installs a page listener that
 * retitles the host toolbar and, on page 1, notifies any registered TabListener. Through
 * PageSelectListener other code can switch pages with selectTab, which needs onViewCreated to have
 * run first.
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import listeners.PageSelectListener;
import ru.obrivik.web.R;
import ru.obrivik.web.view.SlidingTabLayout;

/* Tabs fragment (manual search page, nearby search page)
 */

public class SearchTabsFragment extends Fragment implements PageSelectListener {
	private Activity hostActivity; // to get toolbar from it
	public SlidingTabLayout tabLayout;
	TabListener tabListener; // notified when the nearby tab is selected
	private TabsPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Static, so it is shared by every instance; the most recent onCreateView sets it.
	 */
	private static int tabIndex; // initial tab
	private String query; // query for SearchFragment and NearbyFragment
	SearchTabsFragment self; // for callback, to give instance of this fragment to NearbyFragment

	public static SearchTabsFragment newInstance(int sectionNumber) {
		SearchTabsFragment fragment = new SearchTabsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * data is stored under "data" and becomes the query passed to the pages.
	 */
	public static SearchTabsFragment newInstanceWithData(int sectionNumber, String data) {
		SearchTabsFragment fragment = new SearchTabsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		args.putString("data", data);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Save reference to hosting activity
		if (context instanceof Activity) {
			hostActivity = (Activity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_fragment, container, false);
		// Missing arguments default to tab 0 and an empty query.
		tabIndex = getArguments().getInt("section_number", 0);
		query = getArguments().getString("data", "");
		self = this;

		return rootView;
	}

	@Override
	public void selectTab(int pageIndex) {
		// viewPager is assigned only in onViewCreated.
		viewPager.setCurrentItem(pageIndex);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		// Set a TabsPagerAdapter that provides the Manual or Nearby SearchFragment
		pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), tabIndex);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(tabIndex);
		// ViewPager treats a limit below 1 as 1, so the neighbouring page is still kept.
		viewPager.setOffscreenPageLimit(0);

		// Implement sliding tabs with colored indicator
		tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
		tabLayout.setCustomTabView(R.layout.tab_item, 0);
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// Opaque white indicator on every tab; dividers are hidden.
				return Color.parseColor("#FFFFFFFF");
			}

			@Override
			public int getDividerColor(int position) {
				return Color.TRANSPARENT;
			}
		});
		tabLayout.setViewPager(viewPager);

		if (tabLayout != null)
			tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int position, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int pageIndex) {
					// get reference to the toolbar
					Toolbar toolbar = (Toolbar) hostActivity.findViewById(R.id.toolbar);
					// Set the current tab on toolbar's title, notify the listener
					if (pageIndex == 1) {
						// Only page 1 notifies the listener; any other page just sets the
						// manual-search title.
						toolbar.setTitle("Кто рядом");
						if (tabListener != null)
							tabListener.onSearchModeSelected();
					} else
						toolbar.setTitle("Ручной поиск");
				}
			});

		// The nearby page gets no reference to this fragment when it is the initial tab
		if (tabIndex == 1)
			self = null;
	}

	void setTabListener(TabListener listener) {
		// The listener is held until replaced; without one, selecting page 1 only changes the
		// title.
		this.tabListener = listener;
	}

	interface TabListener {
		void onSearchModeSelected();
	}


	public class TabsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Two titles, so getCount reports two pages.
		 */
		private final String[] titles = { "РУЧНОЙ ПОИСК", "КТО РЯДОМ" };
		private int selectedIndex;

		public TabsPagerAdapter(FragmentManager fm, int selectedIndex) {
			super(fm);
			this.selectedIndex = selectedIndex;
		}

		@Override
		public Fragment getItem(int i) {

			// Example: with initial tab 1 the NearbyFragment gets the query; with tab 0 the
			// SearchFragment gets it and NearbyFragment gets null. SearchFragment always receives
			// the query.
			return i == 0 ? SearchFragment.newInstance(i, query)
					: NearbyFragment.newInstance(i, self, selectedIndex == i ? query : null);
		}

		@Override
		public void restoreState(Parcelable bundle, ClassLoader classLoader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

	}

}
