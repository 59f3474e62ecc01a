/*
 * Feeds a ViewPager with tutorial pages: getCount sizes the pager from the list, and getItem
 * builds a new fragment for a position when the pager asks for one, passing it the activity, its
 * index and the whole list.
 */
package com.ixdavan.common.adapter.tutoriels;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.ouverture.SSTutorielFragment;
import com.ixdavan.common.models.cms.SSTutoriel;

import java.util.List;

/**
 * One SSTutorielFragment page per tutorial, in list order. A null list gives no page.
 */
public class SSTutorielsAdapter extends FragmentStatePagerAdapter {

    private final BaseActivity activity;
    private final List<SSTutoriel> tutoriels;

    public SSTutorielsAdapter(BaseActivity activity, FragmentManager fragmentManager, List<SSTutoriel> tutoriels) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed; the
        // pages kept beside it stop at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.tutoriels = tutoriels;
    }

    @Override
    public Fragment getItem(int position) {
        return SSTutorielFragment.newInstance(activity, position, tutoriels);
    }

    @Override
    public int getCount() {
        return tutoriels == null ? 0 : tutoriels.size();
    }
}
