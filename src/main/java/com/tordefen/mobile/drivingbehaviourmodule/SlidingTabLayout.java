/*
 * Builds one bold, centred, all-caps TextView tab per adapter page when setViewPager is called,
 * and listens to the pager through PageListener. Each scroll or selection event goes first to
 * TabStrip.select, which marks the selected tab, scrolls it into view and redraws, and is then
 * passed on to the optional external listener. TabStrip.onDraw paints the dividers and slides the
 * underline between the current and next tab by the scroll offset, and it draws nothing until a
 * colorizer is set.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip of a ViewPager: one tab per page title, the selected one underlined in the colorizer's
 * indicator colour, dividers between the tabs in its divider colour; a tap on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Queried on every redraw of the strip for the colours at a tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabColorizer colorizer;
    /**
     * A single instance, so it can be removed from the previous pager when another pager is set.
     */
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width when the tabs are narrower than
        // that.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        // The strip does the drawing, so the strip is the view that is invalidated.
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one external listener is kept, and it receives each pager event after the strip has
        // updated.
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // The old tabs and the listener on the previous pager are dropped first, so calling this
        // again rebuilds cleanly; with null, no tabs are shown.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        // The pager must already have its adapter; the tabs follow the adapter's count at this
        // moment and are not rebuilt if that count later changes.
        PagerAdapter adapter = pager.getAdapter();
        int padding = dp(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // Copied to a final local so each click handler remembers its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page with no partial offset.
        tabStrip.select(pager.getCurrentItem(), 0);
    }

    private int dp(float value) {
        // Converts density-independent pixels to pixels and truncates the result: 12 dp at density
        // 2.0 gives 24 px, and at density 1.5 gives 18 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 toward 1 while the user drags from position to position +
            // 1, which moves the underline smoothly.
            tabStrip.select(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.select(position, 0);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int selected;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this flag makes the strip draw its dividers
            // and underline.
            setWillNotDraw(false);
        }

        void select(int position, float positionOffset) {
            selected = position;
            offset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            View tab = getChildAt(position);
            if (tab != null) {
                // smoothScrollTo belongs to the enclosing scroll view, which scrolls so the tab's
                // left edge sits 24 dp in from the left; a position with no child only marks the
                // tabs and redraws.
                smoothScrollTo(tab.getLeft() - dp(24), 0);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is painted until tabs exist and a colorizer is set.
            if (getChildCount() == 0 || colorizer == null) {
                return;
            }
            int height = getHeight();
            for (int i = 0; i < getChildCount() - 1; i++) {
                View tab = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                paint.setStrokeWidth(dp(1));
                // Dividers sit at the right edge of every tab except the last and span the middle
                // half of the height: at 48 px they run from y 12 to y 36.
                canvas.drawLine(tab.getRight(), height / 4f, tab.getRight(), height * 3 / 4f, paint);
            }
            // Clamped so a selected index beyond the last tab still picks a real view.
            View tab = getChildAt(Math.min(selected, getChildCount() - 1));
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selected + 1);
            if (offset > 0 && next != null) {
                // Blends linearly toward the next tab: a left of 0, a next left of 100 and an
                // offset of 0.25 give 25.
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            paint.setColor(colorizer.getIndicatorColor(selected));
            // The underline is 3 dp tall and runs along the bottom edge.
            canvas.drawRect(left, height - dp(3), right, height, paint);
        }
    }
}
