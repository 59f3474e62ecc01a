/*
 * Supplies a fixed four-page pager of illustrations, two of which carry a black rounded badge.
 * Page 1 shows the recovery percentage read from the setup configuration, and page 2 shows the
 * cagnottage amount given to the constructor. Every page fills both badges, then the switch on
 * position picks the image and which badge stays visible.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixdavan.common.R;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSUtils;

public class SSComeInPagerAdapter extends PagerAdapter {

    // Data
    private final Context context;
    /**
     * Amount formatted by SSFormatters.prix for the page 2 badge; it stays fixed for the adapter's
     * lifetime.
     */
    private final double cagnottage;

    // Constructor
    public SSComeInPagerAdapter(Context context, double cagnottage) {
        this.context = context;
        this.cagnottage = cagnottage;
    }

    // Destroy view
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    // Count
    @Override
    public int getCount() {
        // Always four pages, matching the four cases in instantiateItem. A position outside 0 to 3
        // would match no case and keep the layout's own image and badge visibility.
        return 4;
    }

    // View from object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    // Instantiate item
    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {

        // Layout inflater
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.adapter_pager_comein, collection, false);

        // Views
        ImageView comeInImageView = (ImageView) layout.findViewById(R.id.comeInImageView);
        TextView comeInCagnottagePercentageTextView = (TextView) layout.findViewById(R.id.comeInCagnottagePercentageTextView);
        TextView comeInCagnottageTextView = (TextView) layout.findViewById(R.id.comeInCagnottageTextView);

        // Pourcentage de récupération
        SSUtils.setCustomBackground(comeInCagnottagePercentageTextView, Color.BLACK, SSUtils.getValueInDP(context, 20));

        // The _COMEIN_RECUP_VALUE_ setting is parsed as a double, so a value parseDouble cannot
        // read throws here. The int cast drops any fraction: 12.5 becomes "12%".
        double recupValue = Double.parseDouble(SSSetupDAO.configuration(context, "_COMEIN_RECUP_VALUE_"));
        String cagnottage = ((int) recupValue) + "%";
        comeInCagnottagePercentageTextView.setText(cagnottage);

        // Cagnottage
        SSUtils.setCustomBackground(comeInCagnottageTextView, Color.BLACK, SSUtils.getValueInDP(context, 15));
        String cagnottagePrice = SSFormatters.prix(this.cagnottage);
        comeInCagnottageTextView.setText(cagnottagePrice);

        // Actions
        switch (position) {

            // Pages 0 and 3 show only their image, with both badges hidden.
            case 0:
                comeInImageView.setImageResource(R.drawable.comein_info_0);
                comeInCagnottagePercentageTextView.setVisibility(View.GONE);
                comeInCagnottageTextView.setVisibility(View.GONE);
                break;

            // Page 1 shows only the percentage badge.
            case 1:
                comeInImageView.setImageResource(R.drawable.comein_info_1);
                comeInCagnottagePercentageTextView.setVisibility(View.VISIBLE);
                comeInCagnottageTextView.setVisibility(View.GONE);
                break;

            // Page 2 shows only the cagnottage amount badge.
            case 2:
                comeInImageView.setImageResource(R.drawable.comein_info_2);
                comeInCagnottagePercentageTextView.setVisibility(View.GONE);
                comeInCagnottageTextView.setVisibility(View.VISIBLE);
                break;

            case 3:
                comeInImageView.setImageResource(R.drawable.comein_info_3);
                comeInCagnottagePercentageTextView.setVisibility(View.GONE);
                comeInCagnottageTextView.setVisibility(View.GONE);
                break;
        }

        // Added to the container and returned as the key that isViewFromObject and destroyItem
        // work with.
        collection.addView(layout);
        return layout;
    }
}
