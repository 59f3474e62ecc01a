/*
 * Shows help-center categories in the shared text-row list, with each row's text taken from the
 * category's getNom value.
 */
package com.ixdavan.common.adapter.compte;

import android.content.Context;

import com.ixdavan.common.adapter.SSTextRowAdapter;
import com.ixdavan.common.models.zendesk.ZDCategorie;

import java.util.List;

/**
 * Help-center categories, one row with the category name each.
 */
public class SSServiceClientAdapter extends SSTextRowAdapter<ZDCategorie> {

    public SSServiceClientAdapter(Context context, List<ZDCategorie> items) {
        super(context, items);
    }

    /**
     * Whatever getNom returns goes straight to setText, with no formatting.
     */
    @Override
    protected String label(ZDCategorie item) {
        return item.getNom();
    }
}
