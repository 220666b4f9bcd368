/*
 * Rebuilds its tab row on every setSomeParam call, one TextView per title. Each tab is the screen
 * width divided by count wide, so count tabs fill the screen and the row scrolls when there are
 * more. select() marks a single tab white and the rest light grey, then scrolls that tab to the
 * left edge. A tap first selects the tab, then reports its index through the callback.
 */
package com.privelix.davell.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per device name, of which count fit on the screen; tapping a tab selects it
 * and hands its index to the callback.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout tabs;

    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSomeParam(ViewPager viewPager, ImageView leftImage, ImageView rightImage, String[] titles,
                             int count, final OnCallbackInterface callback, Activity activity, int selected) {
        // Clears the previous row, so a second call replaces the tabs instead of adding to them.
        removeAllViews();
        tabs = new LinearLayout(activity);
        addView(tabs);
        // Integer division: a 1080-pixel-wide screen with count 4 gives 270-pixel tabs. A count of
        // 0 throws an ArithmeticException.
        int tabWidth = activity.getResources().getDisplayMetrics().widthPixels / count;
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(activity);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 20, 0, 20);
            tab.setOnClickListener(v -> {
                select(index);
                callback.callRefresh(index);
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        select(selected);
    }

    private void select(int index) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // Only the tab at index is selected; an index of tabs.getChildCount() or more leaves
            // every tab unselected.
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? Color.WHITE : Color.LTGRAY);
        }
        // Scrolling is skipped for an index past the last tab, for which getChildAt has no view.
        if (index < tabs.getChildCount()) {
            smoothScrollTo(tabs.getChildAt(index).getLeft(), 0);
        }
    }
}
