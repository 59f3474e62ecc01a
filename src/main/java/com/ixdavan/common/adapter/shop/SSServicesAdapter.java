/*
 * Feeds a ViewPager in which each page is one group of services, shown in four fixed slots of icon
 * text and name. The outer list sets the page count, and the inner list at each position fills the
 * slots in order, so callers must split their services into groups beforehand. Each page view is
 * its own key: instantiateItem adds and returns it, and destroyItem removes it.
 */
package com.ixdavan.common.adapter.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixdavan.common.R;
import com.ixdavan.common.models.shop.SSPrestation;

import java.util.List;

/**
 * L'adapteur s'assurant de préparer les données de l'interface utilisateur des prestations
 * pour la boutique potentielle.
 */
public class SSServicesAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Holds one inner list per page; only the first four entries of each are shown.
     */
    private final List<List<SSPrestation>> prestations;

    public SSServicesAdapter(Context context, List<List<SSPrestation>> prestations) {
        super();
        this.context = context;
        this.prestations = prestations;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the page view that instantiateItem added and returned as its key.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        // One page per group; an empty outer list gives no pages.
        return prestations.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Identity comparison works because instantiateItem returns the page view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // The page is inflated without attaching it, because addView at the end attaches it
        // exactly once.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.adapter_services, collection, false);


        LinearLayout prestation1Layout = layout.findViewById(R.id.prestation1Layout);
        TextView prestationIcone1TextView = layout.findViewById(R.id.prestationIcone1TextView);
        TextView prestationName1TextView = layout.findViewById(R.id.prestationName1TextView);

        LinearLayout prestation2Layout = layout.findViewById(R.id.prestation2Layout);
        TextView prestationIcone2TextView = layout.findViewById(R.id.prestationIcone2TextView);
        TextView prestationName2TextView = layout.findViewById(R.id.prestationName2TextView);

        LinearLayout prestation3Layout = layout.findViewById(R.id.prestation3Layout);
        TextView prestationIcone3TextView = layout.findViewById(R.id.prestationIcone3TextView);
        TextView prestationName3TextView = layout.findViewById(R.id.prestationName3TextView);

        LinearLayout prestation4Layout = layout.findViewById(R.id.prestation4Layout);
        TextView prestationIcone4TextView = layout.findViewById(R.id.prestationIcone4TextView);
        TextView prestationName4TextView = layout.findViewById(R.id.prestationName4TextView);


        // Slot i is shown only when the group holds more than i entries. For example, a group of
        // two fills slots 1 and 2 and hides slots 3 and 4.
        List<SSPrestation> prestationList = prestations.get(position);

        if (prestationList.size() > 0) {
            prestation1Layout.setVisibility(View.VISIBLE);
            prestationIcone1TextView.setText(prestationList.get(0).iconeText());
            prestationName1TextView.setText(prestationList.get(0).getNom());
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space, so filled slots stay in the
            // same place on every page.
            prestation1Layout.setVisibility(View.INVISIBLE);
        }

        if (prestationList.size() > 1) {
            prestation2Layout.setVisibility(View.VISIBLE);
            prestationIcone2TextView.setText(prestationList.get(1).iconeText());
            prestationName2TextView.setText(prestationList.get(1).getNom());
        } else {
            prestation2Layout.setVisibility(View.INVISIBLE);
        }

        if (prestationList.size() > 2) {
            prestation3Layout.setVisibility(View.VISIBLE);
            prestationIcone3TextView.setText(prestationList.get(2).iconeText());
            prestationName3TextView.setText(prestationList.get(2).getNom());
        } else {
            prestation3Layout.setVisibility(View.INVISIBLE);
        }

        // This is the last slot, so a fifth or later entry in the group is never displayed.
        if (prestationList.size() > 3) {
            prestation4Layout.setVisibility(View.VISIBLE);
            prestationIcone4TextView.setText(prestationList.get(3).iconeText());
            prestationName4TextView.setText(prestationList.get(3).getNom());
        } else {
            prestation4Layout.setVisibility(View.INVISIBLE);
        }

        // The view is attached here and also returned, so the same object serves as the page key.
        collection.addView(layout);
        return layout;
    }
}
