/*
 * Shows a shop's services. Primary ones go into a CustomViewPager in pages of up to four, with a
 * row of page indicator items below. Secondary ones become icon-and-name rows that alternate
 * between two column layouts. construct() inflates the layout and binds an SSServicesAdapter to
 * the prestationsGroups list. reloadDatas() refills that list in place, notifies the adapter and
 * rebuilds the indicator, which is also rebuilt whenever a page is selected. The context must be a
 * BaseActivity, because it is cast to one.
 */
package com.ixdavan.common.view.shop;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.adapter.shop.SSServicesAdapter;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.custom.fonts.SSIcomoonTextView;
import com.ixdavan.common.models.shop.SSPrestation;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.CustomViewPager;
import com.ixdavan.common.view.carte.SSPageControlItemView;

import java.util.ArrayList;
import java.util.List;

public class SSServicesView extends ConstraintLayout {

    private final BaseActivity activity;
    private CustomViewPager prestationsPrimaryViewPager;
    private LinearLayout produitPhotosPageControlLayout;
    private LinearLayout prestationsSecondary1Layout, prestationsSecondary2Layout;
    /**
     * Holds the services from the latest reloadDatas(). It is cleared and refilled on each reload.
     */
    private final List<SSPrestation> prestations = new ArrayList<>();
    /**
     * One inner list per pager page. The adapter receives this list at construction, and because
     * the field is final it is only ever changed in place.
     */
    private final List<List<SSPrestation>> prestationsGroups = new ArrayList<>();
    private SSServicesAdapter adapter;

    public SSServicesView(Context context) {
        super(context);
        activity = (BaseActivity) context;
        construct();
    }

    public SSServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity) context;
        construct();
    }

    public SSServicesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (BaseActivity) context;
        construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }
        mInflater.inflate(R.layout.view_services, this, true);
        prestationsPrimaryViewPager = (CustomViewPager) findViewById(R.id.prestationsPrimaryViewPager);
        produitPhotosPageControlLayout = (LinearLayout) findViewById(R.id.produitPhotosPageControlLayout);
        prestationsSecondary1Layout = (LinearLayout) findViewById(R.id.prestationsSecondary1Layout);
        prestationsSecondary2Layout = (LinearLayout) findViewById(R.id.prestationsSecondary2Layout);

        this.adapter = new SSServicesAdapter(activity, prestationsGroups);
        prestationsPrimaryViewPager.setAdapter(adapter);

        // Only page selection matters here: each selected page rebuilds the indicator so that the
        // matching item is marked selected.
        prestationsPrimaryViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                reloadPageControl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A shopId of 0 returns at once and keeps whatever was shown before. The DAO call runs on the
     * calling thread.
     */
    public void reloadDatas(int shopId) {
        if(shopId == 0) {
            return;
        }
        // Both lists and both secondary columns are emptied first, so a reload replaces the
        // previous shop's services instead of adding to them.
        prestations.clear();
        prestations.addAll(SSShopDAO.prestations(activity, shopId));
        prestationsGroups.clear();
        prestationsSecondary1Layout.removeAllViews();
        prestationsSecondary2Layout.removeAllViews();
        int indexSecondaries = 0;
        List<SSPrestation> group = new ArrayList<>();
        for(SSPrestation prestation : prestations) {
            // Primary services go to the pager in pages of four, the others are listed in two columns
            if(prestation.isPrimaire()) {
                // Primaries fill a working group, and every fourth one closes a page. A copy is
                // stored because group is cleared and reused. For example, ten primaries give
                // pages of 4 and 4 here, and the last 2 are added after the loop, making three
                // pages.
                group.add(prestation);
                if(group.size() >= 4) {
                    prestationsGroups.add(new ArrayList(group));
                    group.clear();
                }
            } else {

                LinearLayout prestationLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams prestationLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                prestationLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 4), 0, 0);
                prestationLayout.setLayoutParams(prestationLayoutParams);
                prestationLayout.setOrientation(LinearLayout.HORIZONTAL);
                prestationLayout.setBaselineAligned(false);
                prestationLayout.setGravity(Gravity.CENTER_VERTICAL);

                // indexSecondaries counts only secondary services, so primaries in between do not
                // affect which column a row goes to.
                if (indexSecondaries % 2 == 0) {
                    prestationsSecondary1Layout.addView(prestationLayout);
                } else {
                    prestationsSecondary2Layout.addView(prestationLayout);
                }

                // A 25dp square icon, drawn from prestation.iconeText(), sits before the name.
                SSIcomoonTextView iconeTextView = new SSIcomoonTextView(activity);
                LinearLayout.LayoutParams iconeTextViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 25), SSUtils.getValueInDP(activity, 25));
                iconeTextView.setLayoutParams(iconeTextViewLayoutParams);
                iconeTextView.setGravity(Gravity.CENTER);
                iconeTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_quarter_gray));
                iconeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                iconeTextView.setText(prestation.iconeText());
                prestationLayout.addView(iconeTextView);

                SSHelveticaNeueTextView titleTextView = new SSHelveticaNeueTextView(activity);
                LinearLayout.LayoutParams titleTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleTextViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 10), 0, 0, 0);
                titleTextView.setLayoutParams(titleTextViewLayoutParams);
                titleTextView.setTextColor(getResources().getColor(android.R.color.white));
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                titleTextView.setText(prestation.getNom());
                prestationLayout.addView(titleTextView);

                indexSecondaries++;
            }
        }
        // Adds a final page with fewer than four items. With no primaries at all there are no
        // pages and no indicator items.
        if(group.size() > 0) {
            prestationsGroups.add(new ArrayList(group));
        }

        // The adapter is notified only after prestationsGroups is final, and the indicator is then
        // rebuilt to match the new page count.
        adapter.notifyDataSetChanged();
        reloadPageControl();
    }

    /**
     * Rebuilds the indicator from scratch with one item per page. Each item is 10dp high with a
     * 2dp left gap, except the first, which has none. Only the item whose index equals the pager's
     * current item is selected; with three pages on page 1, the middle item is selected.
     */
    private void reloadPageControl() {
        produitPhotosPageControlLayout.removeAllViews();
        for(int index = 0; index<prestationsGroups.size(); index++) {
            boolean selected = false;
            SSPageControlItemView pageControlItemView = new SSPageControlItemView(activity, Color.WHITE, false);
            LinearLayout.LayoutParams pageControlItemViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(activity, 10));
            pageControlItemViewLayoutParams.setMargins(index > 0 ? SSUtils.getValueInDP(activity, 2) : 0, 0, 0, 0);
            pageControlItemView.setLayoutParams(pageControlItemViewLayoutParams);
            // Each indicator item carries its page index as its tag.
            pageControlItemView.setTag(Integer.valueOf(index));
            if (prestationsPrimaryViewPager.getCurrentItem() == index) {
                selected = true;
            }
            pageControlItemView.setSelected(selected);
            produitPhotosPageControlLayout.addView(pageControlItemView);
        }
    }

}
