/*
 * Shows a numbered carousel of pages with matching tabs. construct() inflates view_instance into
 * this layout and keeps the pager and the tab layout. loadWithNumberOfIndexes(n) then attaches a
 * CustomPagerAdapter whose 1500 pages each build an SSItemInstanceView, numbered 1 to n and
 * repeating, and binds the tabs to the pager so they carry the same labels. Every constructor
 * casts the context to BaseActivity, and that activity is passed on to each page view.
 */
package com.ixdavan.common.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class SSInstanceView extends RelativeLayout {

    CustomViewPager viewPager;

    TabLayout tabs;

    private BaseActivity activity;

    private int numberIndex = 0;

    private int selectedIndex = 0;

    private HorizontalScrollView horizontalScrollView;

    public SSInstanceView(Context context) {
        super(context);
        this.activity = (BaseActivity) context;
        construct();
    }

    public SSInstanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (BaseActivity) context;
        construct();
    }

    public SSInstanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = (BaseActivity) context;
        construct();
    }

    /**
     * If the inflater service is null, viewPager and tabs stay null and loadWithNumberOfIndexes
     * cannot run.
     */
    public void construct() {
        LayoutInflater mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            mInflater.inflate(R.layout.view_instance, this, true);
            this.viewPager = findViewById(R.id.viewpagerInstance);
            this.tabs = findViewById(R.id.tabs);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        CustomPagerAdapter adapter = new CustomPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // Keeps up to 40 pages on each side of the current one attached instead of destroying
        // them.
        viewPager.setOffscreenPageLimit(40);
    }

    /**
     * numberIndex must be above zero because the adapter takes every position modulo it.
     * construct() must already have found the pager and the tabs.
     */
    public void loadWithNumberOfIndexes(int numberIndex) {
        this.numberIndex = numberIndex;
        this.selectedIndex = this.numberIndex;
        setupViewPager(this.viewPager);
        // TabLayout creates one tab per adapter page and labels each one from getPageTitle, so
        // this yields 1500 tabs.
        this.tabs.setupWithViewPager(this.viewPager);
    }


    public class CustomPagerAdapter extends PagerAdapter {

        private List<View> liste = new ArrayList<>();

        public void addView(View view, String title) {
            liste.add(view);
        }

        /**
         * This overload receives a plain View, so the container is cast to ViewPager to detach the
         * page.
         */
        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Wraps the position onto 1..numberIndex. With numberIndex 3, position 4 gives 4 % 3 =
            // 1, and the page shows 2.
            int indice = position % numberIndex;
            final SSItemInstanceView layout = new SSItemInstanceView(activity);
            layout.setIndex(indice+1);
            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            // The page count is fixed and independent of numberIndex, so the labels cycle through
            // the indexes again and again.
            return 1500;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is its own key, because instantiateItem returns the very view it added.
            return view == object;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same wrap as instantiateItem, so the tab label matches the page number.
            // Position 5 with numberIndex 3 gives "3".
            return "" + ((position % numberIndex) + 1);
        }
    }
}
