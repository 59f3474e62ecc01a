/*
 * Binds a list of shops to rows that show the name, a tinted logo on a rounded colored tile,
 * either opening hours or a closed notice, and the address. getView inflates a row only when no
 * recycled view is passed in, and it stores a ViewHolder of the looked-up views in the row's tag.
 * initializeViews then rebinds every field from the shop at that position. The highlight comes
 * from each shop's own isSelected flag.
 */
package com.ixdavan.common.adapter.shop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSShopAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<SSShop> shops;

    public SSShopAdapter(final Context context, final List<SSShop> shops) {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.shops = shops;
    }

    @Override
    public int getCount() {
        return shops.size();
    }

    @Override
    public SSShop getItem(int position) {
        return shops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // A recycled row already carries its ViewHolder in the tag, so the view lookups happen
        // once per inflated row.
        if (view == null) {
            view = this.layoutInflater.inflate(R.layout.adapter_shop, parent, false);
            view.setTag(new ViewHolder(view));
        }
        initializeViews(getItem(position), (ViewHolder) view.getTag(), position);
        return view;
    }

    private void initializeViews(final SSShop shop, final ViewHolder holder, int position) {

        // Both cases set a color, because a recycled row would otherwise keep the previous shop's
        // highlight.
        holder.rootLayout.setBackgroundColor(shop.isSelected() ? Color.BLACK : Color.TRANSPARENT);

        holder.shopLabel.setText(shop.getNom());

        // A new tile with 12dp corners is built on each bind and filled with the shop's background
        // color resource.
        GradientDrawable logoBackgroundLayoutBackgroundDrawable = new GradientDrawable();
        logoBackgroundLayoutBackgroundDrawable.setColor(ContextCompat.getColor(context, shop.backgroundColor()));
        logoBackgroundLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 12));
        holder.logoBackgroundLayout.setBackground(logoBackgroundLayoutBackgroundDrawable);

        // The logo is tinted with the shop's color resource.
        holder.logoImageView.setColorFilter(ContextCompat.getColor(context, shop.color()));

        // Closed shops swap the hours label for the closed layout. Both visibilities are set every
        // time because rows are reused.
        if (shop.isClosed()) {
            holder.horaireLabel.setVisibility(View.GONE);
            holder.fermeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.horaireLabel.setVisibility(View.VISIBLE);
            holder.fermeLayout.setVisibility(View.GONE);
            holder.horaireLabel.setText(shop.horaireText(context));
        }

        holder.adresseLabel.setText(shop.getAdresse());
        // The separator is hidden on every row but the last. For example, with 5 shops only
        // position 4 shows it.
        holder.bottomSeparatorView.setVisibility((position < shops.size() - 1) ? View.GONE : View.VISIBLE);

    }

    /**
     * Caches the row's child views so that binding avoids repeated findViewById calls.
     */
    protected static class ViewHolder {

        private final LinearLayout rootLayout;
        private final TextView shopLabel;
        private final RelativeLayout logoBackgroundLayout;
        private final ImageView logoImageView;
        private final TextView horaireLabel;
        private final LinearLayout fermeLayout;
        private final TextView adresseLabel;
        private final View bottomSeparatorView;

        public ViewHolder(final View view) {
            rootLayout = view.findViewById(R.id.rootLayout);
            shopLabel = view.findViewById(R.id.shopLabel);
            logoBackgroundLayout = view.findViewById(R.id.logoBackgroundLayout);
            logoImageView = view.findViewById(R.id.logoImageView);
            horaireLabel = view.findViewById(R.id.horaireLabel);
            fermeLayout = view.findViewById(R.id.fermeLayout);
            adresseLabel = view.findViewById(R.id.adresseLabel);
            bottomSeparatorView = view.findViewById(R.id.bottomSeparatorView);
        }
    }
}
