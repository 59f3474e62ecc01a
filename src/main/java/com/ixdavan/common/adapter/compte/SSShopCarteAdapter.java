package com.ixdavan.common.adapter.compte;

import android.content.Context;

import com.ixdavan.common.adapter.shop.SSShopAdapter;
import com.ixdavan.common.models.shop.SSShop;

import java.util.List;

/**
 * Shop list of the account screens (preferred shop, payment shop): the same rows as the shop
 * locator list.
 */
public class SSShopCarteAdapter extends SSShopAdapter {

    public SSShopCarteAdapter(Context context, List<SSShop> shops) {
        super(context, shops);
    }
}
