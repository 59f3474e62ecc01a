/*
 * Hosts the onboarding modal: a ViewPager whose adapter builds its pages from the list given
 * through setTutoriels. The list has to be set before construct, because loadDatas passes it to
 * the adapter at that point. Screen tracking names each page by its caption: page 0 in onResume,
 * and later pages as they are selected. The skip button looks for the first stored splashscreen
 * that is due, records the current time for it and pushes SSSplashscreensFragment. When none is
 * due, it goes back, opens the carte tab and follows any pending deep link.
 */
package com.ixdavan.common.fragments.ouverture;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.tutoriels.SSTutorielsAdapter;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSTutorielsFragment extends SSFragmentModaleFragment {

    /**
     * ViewPager
     */
    private ViewPager tutorielsViewPager;

    /**
     * Liste des tutoriels
     */
    private List<SSTutoriel> tutoriels;

    public SSTutorielsFragment() {
        super();
    }


    public void setTutoriels(List<SSTutoriel> tutoriels) {
        this.tutoriels = tutoriels;
    }


    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_tutoriels;
    }

    @Override
    protected String getModaleTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {
        return false;
    }



    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);

        View view = getView();
        if (view == null)
            return;

        tutorielsViewPager = view.findViewById(R.id.tutoriels_viewpager);

        // Only onPageSelected does work; the scroll callbacks are empty.
        tutorielsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tracks only when the selected index exists in the list, so a null or empty list
                // or a page beyond the list sends nothing.
                if (tutoriels != null && tutoriels.size() > 0 && position < tutoriels.size()) {
                    SSTutoriel currentTutoriel = tutoriels.get(position);
                    SSTracking.trackScreen(activity, "connexion", "onboarding/" + currentTutoriel.getLegende());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        LinearLayout tutorielsIgnorerButton = (LinearLayout) view.findViewById(R.id.tutorielsIgnorerButton);

        tutorielsIgnorerButton.setOnClickListener(v -> {
            // Splashscreens are walked in the order the DAO returns them, and the first one that
            // is due wins, so at most one is pushed per tap.
            List<SSSplashscreen> splashscreens = SSCmsDAO.splashscreens(activity);
            long now = System.currentTimeMillis();
            for (SSSplashscreen splashscreen : splashscreens) {
                // Each banner has its own preference key built from its id, and the same key is
                // written back when it is shown.
                double lastShow = SSUtils.getSharedPreferenceLongValue(activity, "splascreen_" + splashscreen.getIdBanniere());

                // Affiche le splashscreen s'il n'a jamais ete vu ou si son delai de visibilite est depasse
                if (lastShow == 0 || lastShow + (splashscreen.getNbrVisibilityDay() * 86400000.0) < now) {

                    SSSplashscreensFragment splashscreensFragment = new SSSplashscreensFragment();
                    splashscreensFragment.setSplashscreen(splashscreen);
                    // Storing now restarts the delay. For example, lastShow 1,000,000,000 with
                    // NbrVisibilityDay 2 gives 1,000,000,000 + 2 × 86,400,000 = 1,172,800,000, so
                    // a tap at 1,200,000,000 shows the banner again.
                    SSUtils.setSharedPreferenceValue(activity, "splascreen_" + splashscreen.getIdBanniere(), now);
                    activity.addFragmentToBackStack(splashscreensFragment, true);

                    // Returning here skips the carte navigation below; the splashscreen's own
                    // buttons open the carte afterwards.
                    return;
                }
            }
            // Reached only when no splashscreen is due: go back, then open the carte and any
            // non-empty deep link token.
            activity.back(false);

            activity.getNavigationFooterView().selectCarte();
            activity.setFragment(new SSCarteFragment(), true);

            if (activity.getDeeplinkToken().length() > 0) {
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
                deepLinkIntent.setData(Uri.parse(activity.getDeeplinkToken()));
                startActivity(deepLinkIntent);
            }
        });

        loadDatas();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (tutoriels != null && tutoriels.size() > 0) {
            SSTutoriel currentTutoriel = tutoriels.get(0);
            SSTracking.trackScreen(activity, "connexion", "onboarding/" + currentTutoriel.getLegende());
        }
    }

    /**
     * The adapter gets the child fragment manager and the tutorial list as it stands now. If
     * setTutoriels was never called, null is passed.
     */
    private void loadDatas() {

        // Mise a jour de l'etat des fragments
        tutorielsViewPager.setAdapter(new SSTutorielsAdapter(activity, getChildFragmentManager(), tutoriels));

    }
}
