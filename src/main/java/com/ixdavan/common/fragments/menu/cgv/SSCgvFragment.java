package com.ixdavan.common.fragments.menu.cgv;

import com.ixdavan.common.fragments.menu.SSInstanceFragment;
import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.sqlite.SSCmsDAO;

import java.util.List;

/**
 * Terms of sale (opened by ixdavan://cgv): the instances of the CMS group "cgv".
 */
public class SSCgvFragment extends SSInstanceFragment {

    @Override
    public List<SSInstance> getInstanceList() {
        return SSCmsDAO.instances(activity, "cgv");
    }
}
