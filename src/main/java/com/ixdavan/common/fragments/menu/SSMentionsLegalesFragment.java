package com.ixdavan.common.fragments.menu;

import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.sqlite.SSCmsDAO;

import java.util.List;

/**
 * Legal notice (opened by ixdavan://mention): the instances of the CMS group "mentions-legales".
 */
public class SSMentionsLegalesFragment extends SSInstanceFragment {

    @Override
    public List<SSInstance> getInstanceList() {
        return SSCmsDAO.instances(activity, "mentions-legales");
    }
}
