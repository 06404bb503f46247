/*
 * Builds its own HorizontalScrollView and LinearLayout strip inside the given container, replacing
 * whatever it held, and listens to the pager so that a swipe calls select. setData rebuilds every
 * tab from the current setter values. Each tab is a vertical LinearLayout holding the text and an
 * indicator bar, with a click that turns the pager and selects the tab. select recolours all tabs,
 * shows the chosen tab's indicator and scrolls the strip to centre it. The tabs and indicators
 * lists run in parallel by index and are filled together in setData.
 */
package com.obvizo.obvizo.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable strip of text tabs built inside a container view (a ViewGroup) and bound to a
 * ViewPager: tapping a tab turns the pager, and swiping the pager moves the selection. Setters
 * take effect on the next setData; sizes are in px.
 */
public class LabelTabView<T> {

    public interface LabelTextProvider<T> {
        CharSequence getText(T data);
    }

    private ViewPager pager;
    private HorizontalScrollView scrollView;
    private LinearLayout strip;
    private List<TextView> tabs = new ArrayList<>();
    private List<View> indicators = new ArrayList<>();
    private LabelTextProvider<T> textProvider;
    /**
     * An indicatorColor of 0 falls back to selectedColor when the indicator is built.
     */
    private int normalColor = Color.GRAY, selectedColor = Color.BLACK, indicatorColor;
    private int textSize, spacing, paddingH, paddingV, indicatorHeight, indicatorWidth, fixedWidth;
    private boolean showIndicator, fixed, smoothScroll = true, selectBold;

    public LabelTabView(View tabContainer, ViewPager pager) {
        this.pager = pager;
        ViewGroup container = (ViewGroup) tabContainer;
        scrollView = new HorizontalScrollView(container.getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(container.getContext());
        scrollView.addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Any views already in the container are dropped, so the scroll view is its only child.
        container.removeAllViews();
        container.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    public void setData(List<T> data) {
        strip.removeAllViews();
        tabs.clear();
        indicators.clear();
        // fillViewport stretches the strip to the scroll view's width so the weighted tabs below
        // share the container width; with a set fixedWidth, or with tabs that aren't fixed, the
        // strip keeps its natural width.
        scrollView.setFillViewport(fixed && fixedWidth <= 0);
        int count = data == null ? 0 : data.size();
        for (int i = 0; i < count; i++) {
            final int index = i;
            LinearLayout tab = new LinearLayout(strip.getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            TextView text = new TextView(strip.getContext());
            text.setText(textProvider != null ? textProvider.getText(data.get(i)) : String.valueOf(data.get(i)));
            text.setGravity(Gravity.CENTER);
            text.setPadding(paddingH, paddingV, paddingH, paddingV);
            if (textSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Height 0 with weight 1 gives the text all the tab height left over after the
            // indicator.
            tab.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
            View indicator = new View(strip.getContext());
            indicator.setBackgroundColor(indicatorColor != 0 ? indicatorColor : selectedColor);
            // INVISIBLE keeps the indicator's height reserved on every tab, so selecting one
            // doesn't shift the text; GONE drops it when indicators are off.
            indicator.setVisibility(showIndicator ? View.INVISIBLE : View.GONE);
            tab.addView(indicator, new LinearLayout.LayoutParams(indicatorWidth > 0 ? indicatorWidth : LinearLayout.LayoutParams.MATCH_PARENT, indicatorHeight));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // select is also called directly, since the pager reports no page change when
                    // the tapped tab is already current.
                    pager.setCurrentItem(index, smoothScroll);
                    select(index);
                }
            });
            // Fixed with a width: each tab gets fixedWidth / count, rounded down, so 1000 px over
            // 3 tabs is 333 px each. Fixed without a width: equal weights. Otherwise each tab
            // wraps its text.
            LinearLayout.LayoutParams lp = fixed ? (fixedWidth > 0 ? new LinearLayout.LayoutParams(fixedWidth / count, LinearLayout.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1))
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (i > 0) lp.leftMargin = spacing;
            strip.addView(tab, lp);
            tabs.add(text);
            indicators.add(indicator);
        }
        // Syncs the highlight with the pager's current page each time the tabs are rebuilt.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            boolean on = i == position;
            tabs.get(i).setTextColor(on ? selectedColor : normalColor);
            tabs.get(i).setTypeface(on && selectBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Indicators are touched only when enabled, so turned-off ones stay GONE.
            if (showIndicator) indicators.get(i).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
        // An out-of-range position still clears every highlight but skips the scroll.
        if (position >= 0 && position < tabs.size()) {
            View tab = (View) tabs.get(position).getParent();
            // Centres the tab: a tab at left 500 and 100 wide in a 400-wide scroll view scrolls to
            // 500 - 150 = 350, and the scroll view clamps the value at its ends.
            scrollView.smoothScrollTo(tab.getLeft() - (scrollView.getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    public void setOnSetTextListener(LabelTextProvider<T> provider) {
        textProvider = provider;
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public void setTextSize(int px) {
        textSize = px;
    }

    public void setSpacing(int px) {
        spacing = px;
    }

    public void setItemHorizontalPadding(int px) {
        paddingH = px;
    }

    public void setItemVerticalPadding(int px) {
        paddingV = px;
    }

    public void setShowIndicator(boolean show) {
        showIndicator = show;
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
    }

    /** 0 (the default) spans the tab. */
    public void setIndicatorWidth(int px) {
        indicatorWidth = px;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    /** Equal-width tabs sharing totalWidth px; 0 shares the container's width. */
    public void setFixedWidth(boolean fixed, int totalWidth) {
        this.fixed = fixed;
        fixedWidth = totalWidth;
    }

    public void setSmoothScroll(boolean smooth) {
        smoothScroll = smooth;
    }

    public void setSelectBold(boolean bold) {
        selectBold = bold;
    }
}
