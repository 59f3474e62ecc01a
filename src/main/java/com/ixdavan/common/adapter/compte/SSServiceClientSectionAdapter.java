package com.ixdavan.common.adapter.compte;

import android.content.Context;

import com.ixdavan.common.adapter.SSTextRowAdapter;
import com.ixdavan.common.models.zendesk.ZDSection;

import java.util.List;

/**
 * Sections of one help-center category, one row with the section name each.
 */
public class SSServiceClientSectionAdapter extends SSTextRowAdapter<ZDSection> {

    public SSServiceClientSectionAdapter(Context context, List<ZDSection> items) {
        super(context, items);
    }

    @Override
    protected String label(ZDSection item) {
        return item.getNom();
    }
}
