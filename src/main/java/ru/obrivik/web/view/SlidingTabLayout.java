/*
 * Builds a tab row for a ViewPager. setViewPager clears the old tabs, moves the page listener from
 * the old pager to the new one, and adds one tab per adapter page. The tabs live in TabStrip, a
 * LinearLayout inside this scroll view, which holds the current position and scroll offset and
 * draws the indicator and dividers from them. PageListener passes each scroll and selection to
 * TabStrip.moveTo and forwards every callback to the optional outside listener. setCustomTabView
 * only affects tabs built by a later setViewPager call.
 */
package ru.obrivik.web.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab bar of a ViewPager: one tab a page, titled with the adapter's page title, sharing the
 * width evenly. A tap on a tab opens its page, and a line under the tabs follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the colours of the line under the tab at a position and of the divider after it. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The only child of this scroll view.
     */
    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    /**
     * Null until setViewPager is given a pager.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * A single instance, so it can be removed from the old pager when another one is bound.
     */
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the view's width, so the weight-1 tabs share the whole bar.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The layout of each tab and the id of its title's TextView in it; with id 0 the layout's
     * root is the TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        // The colorizer is read at every draw, so a change shows on the next draw.
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    /** Told of the pager's page changes, in addition to the tabs. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Replaces any earlier listener; only one outside listener is kept.
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are cleared even for a null pager, which leaves an empty bar.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            addTabs();
        }
    }

    private void addTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        // The adapter is read only here: pages added later, or an adapter set after this call, get
        // no tabs until setViewPager runs again.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView = null;
            // With a custom layout and an id, the title is looked up by id; otherwise, or if the
            // lookup finds nothing, the tab itself is used when it is a TextView. A tab with
            // neither gets no title.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                if (tabViewTextViewId != 0) {
                    titleView = (TextView) tabView.findViewById(tabViewTextViewId);
                }
            } else {
                tabView = createDefaultTabView();
            }
            if (titleView == null && tabView instanceof TextView) {
                titleView = (TextView) tabView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            // A final copy, so each click listener keeps its own tab's index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives equal widths whatever the titles.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Marks the pager's current page at once, so the indicator is in place before any scroll.
        tabStrip.moveTo(viewPager.getCurrentItem(), 0f);
    }

    private TextView createDefaultTabView() {
        TextView textView = new TextView(getContext());
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        return textView;
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Moves the indicator part of the way: position 1 with offset 0.25 puts it a quarter
            // of the way from tab 1 to tab 2.
            tabStrip.moveTo(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager scrolls, onPageScrolled already moves the indicator; a selection
            // made when idle has no scroll to follow, so it jumps.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.moveTo(position, 0f);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered for the check in onPageSelected.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The row of tabs; draws the line under the current tab and the dividers between tabs. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final float density;
        private TabColorizer colorizer;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the indicator and dividers would
            // never be drawn.
            setWillNotDraw(false);
            density = getResources().getDisplayMetrics().density;
        }

        /**
         * Offset runs from 0 to 1 towards the next tab, as in onPageScrolled.
         */
        void moveTo(int position, float offset) {
            this.position = position;
            this.offset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // Only the tab at position is marked selected, so selectors in the tab layouts
                // highlight it; during a scroll that is the left tab of the pair.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            if (count == 0) {
                return;
            }
            int height = getHeight();
            for (int i = 0; i < count - 1; i++) {
                // With no colorizer the colour is 0, which is fully transparent, so dividers
                // appear only when a colorizer returns a visible colour.
                int color = colorizer != null ? colorizer.getDividerColor(i) : 0;
                if (Color.alpha(color) != 0) {
                    paint.setColor(color);
                    View child = getChildAt(i);
                    // 1 dp wide at the right edge of tab i, covering the middle half of the
                    // height.
                    canvas.drawRect(child.getRight(), height / 4f, child.getRight() + density, height * 3 / 4f, paint);
                }
            }
            // Skips the indicator when position has no tab.
            if (position < count) {
                View tab = getChildAt(position);
                float left = tab.getLeft();
                float right = tab.getRight();
                if (offset > 0f && position < count - 1) {
                    View next = getChildAt(position + 1);
                    // Both edges are interpolated: tab 1 spanning 100 to 200 and tab 2 spanning
                    // 200 to 350 at offset 0.5 give 150 to 275.
                    left = left + offset * (next.getLeft() - left);
                    right = right + offset * (next.getRight() - right);
                }
                // White by default, 3 dp high at the bottom of the strip.
                paint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : Color.WHITE);
                canvas.drawRect(left, height - 3 * density, right, height, paint);
            }
        }
    }
}
