/*
 * Shows a list of Instagram items in a ViewPager opened at a given index, with a title showing the
 * current item's getPremierProduit value and a close button that goes back. setInstagrams and
 * setIndex must be called before construct, since reloadDatas reads both to build the pager
 * adapter and pick the first page.
 */
package com.ixdavan.common.fragments.actualites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.actualites.SSInstagramPagerAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSInstagram;

import java.io.Serializable;
import java.util.List;

public class SSInstagramFragment extends SSFragmentParent implements Serializable {

    /**
     * Index
     */
    private int index;

    /**
     * ViewPager
     */
    private ViewPager instagramsViewPaper;

    /**
     * Instagram title text view
     */
    private TextView instagramTitleTextView;

    /**
     * Instagrams array
     */
    private List<SSInstagram> instagrams;

    /**
     * Sets the instagrams array
     *
     * @param instagrams instagrams array
     */
    public void setInstagrams(List<SSInstagram> instagrams) {
        this.instagrams = instagrams;
    }

    /**
     * Sets the index
     *
     * @param index index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_instagram;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.instagram);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instagram, container, false);
    }

    @Override
    public void construct(Bundle savedState) {

        // If view is null
        if (getView() == null) {
            return;
        }

        final ImageButton instagramCloseButton = (ImageButton) getView().findViewById(R.id.instagramCloseButton);
        instagramsViewPaper = (ViewPager) getView().findViewById(R.id.instagramsViewPaper);
        instagramTitleTextView = (TextView) getView().findViewById(R.id.instagramTitleTextView);

        instagramCloseButton.setOnClickListener(v -> closeAction());

        reloadDatas();
    }

    private void reloadDatas() {

        // The adapter is built from the list given to setInstagrams; each run of reloadDatas
        // attaches a new adapter and a new page listener.
        final SSInstagramPagerAdapter instagramPagerAdapter = new SSInstagramPagerAdapter(activity, instagrams);
        instagramsViewPaper.setAdapter(instagramPagerAdapter);

        instagramsViewPaper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Setting the instagram
                SSInstagram instagram = instagrams.get(position);
                instagramTitleTextView.setText(instagram.getPremierProduit());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The listener is registered first, so page selections from here on update the title.
        instagramsViewPaper.setCurrentItem(index);

        // Guards against an index outside the list.
        if (index >= 0 && index < instagrams.size()) {

            // The title is also set directly, so the opening page shows its title whether or not
            // setCurrentItem reported a page selection.
            SSInstagram instagram = instagrams.get(index);
            instagramTitleTextView.setText(instagram.getPremierProduit());
        }
    }

    /**
     * Closes action
     */
    public void closeAction() {
        activity.back(true);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Hides the navigation bar and footer while this screen is shown; the news list screen
        // shows them again in its own onResume.
        activity.showNavigationBar(false);
        activity.showFooter(false);
    }
}
