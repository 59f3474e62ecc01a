/*
 * Fills the shared text-row list with side-menu entries; each row's text is the item's getLabel
 * value, and the rest comes from SSTextRowAdapter.
 */
package com.ixdavan.common.adapter.menu;

import android.content.Context;

import com.ixdavan.common.adapter.SSTextRowAdapter;
import com.ixdavan.common.models.commons.SSMenuItem;

import java.util.List;

/**
 * Rows of the side menu, one label per SSMenuItem.
 */
public class SSMenuAdapter extends SSTextRowAdapter<SSMenuItem> {

    public SSMenuAdapter(Context context, List<SSMenuItem> items) {
        super(context, items);
    }

    @Override
    protected String label(SSMenuItem item) {
        return item.getLabel();
    }
}
