/*
 * Supplies pages for a ViewPager that appears endless, because the count is huge and each position
 * wraps onto the item list. Each inflated page keeps its SSWebViewIndex as its tag. After a page
 * is added, every child of the container is restyled by its item's selected flag. The pager
 * removes pages when it destroys them.
 */
package com.ixdavan.common.adapter.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSWebViewIndex;

import java.util.List;

public class SSWebViewPagerAdapter extends PagerAdapter {
    private Context context;

    /**
     * Liste des éléments affichés
     */
    private List<SSWebViewIndex> items;


    public SSWebViewPagerAdapter(Context context, List<SSWebViewIndex> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is its own key object, because instantiateItem returns the inflated layout
        // itself.
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.adapter_pager_webview, collection, false);
        TextView titleTextView = (TextView) layout.findViewById(R.id.titleTextView);
        // Position 7 with 3 items gives index 7 % 3 = 1, so the titles cycle; the list must not be
        // empty, since a size of zero makes the modulo throw.
        SSWebViewIndex item = this.items.get(position % this.items.size());
        // refreshViews reads this tag to pick each page's style, so every child of the collection
        // is expected to carry one.
        layout.setTag(item);
        titleTextView.setText(item.getTitle());
        collection.addView(layout);
        // Runs after addView so the new page is included in the restyling pass.
        refreshViews(collection);
        return layout;
    }


    private void refreshViews(ViewGroup collection) {
        // Met à jour le style de chaque vue selon la sélection
        for (int i = 0; i < collection.getChildCount(); i++) {
            View view = collection.getChildAt(i);
            SSWebViewIndex item = (SSWebViewIndex) view.getTag();
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            if (item.isSelected()) {
                // Met à jour le titre de l'item
                titleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
            } else {
                titleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_mid_gray));
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            }
        }
    }
}
