/*
 * Binds a list of products to rows showing a picture, a name and a round add control. getView
 * reuses rows through a ViewHolder kept in the view's tag. initializeViews then decides from the
 * current date, hour and mode in SSGeolocation.shared() whether the control is visible, and styles
 * it by the product's selected flag. No click handling is set in this code.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.Date;
import java.util.List;

public class SSProduitOffertAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Held by reference as passed in; getCount and getItem index it directly.
     */
    private List<SSProduit> produits;

    public SSProduitOffertAdapter(Context context, List<SSProduit> produits) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.produits = produits;
    }

    @Override
    public int getCount() {
        return this.produits.size();
    }

    @Override
    public SSProduit getItem(int position) {
        return this.produits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when no recycled view is offered; the holder stored in the tag
        // avoids repeated findViewById lookups.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.adapter_produit_offert, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        this.initializeViews(getItem(position), (ViewHolder) convertView.getTag());

        return convertView;
    }

    private void initializeViews(SSProduit produit, ViewHolder holder) {
        String picture = produit.pictureURL(this.context, SSPictureType.produitListe);
        Glide.with(this.context).load(picture).into(holder.produitOffertImageView);

        holder.produitOffertLabelTextView.setText(produit.getNom());

        final Date currentDate = SSGeolocation.shared().currentDate(this.context);
        final int currentHeure = SSGeolocation.shared().currentHeure(this.context);

        // The control shows only when three conditions hold: the date lies from dateFrom to
        // dateTo, the hour lies from visibiliteFrom to visibiliteTo, and the flag for the current
        // mode is enabled. Every bound is inclusive, so an hour equal to visibiliteTo still shows
        // it. There is no preorder exception here, and GONE removes the control's space.
        if (currentDate.getTime() >= produit.getDateFrom().getTime() && currentDate.getTime() <= produit.getDateTo().getTime()) {
            if (currentHeure >= produit.getVisibiliteFrom() && currentHeure <= produit.getVisibiliteTo()) {
                // isVae picks which flag must be true: isEnableVae in that mode, isEnableVad
                // otherwise.
                if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                    holder.produitOffertPlusTextView.setVisibility(View.GONE);
                } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                    holder.produitOffertPlusTextView.setVisibility(View.GONE);
                } else {
                    holder.produitOffertPlusTextView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.produitOffertPlusTextView.setVisibility(View.GONE);
            }
        } else {
            holder.produitOffertPlusTextView.setVisibility(View.GONE);
        }

        // Styling is applied whether or not the control is visible. Selected products get the
        // medium color with black text and "1"; the others get black with the light color and "+".
        // Each bind builds a new drawable with an 18 corner radius converted by getValueInDP, so
        // rows never share one background instance.
        if (produit.isSelected()) {
            GradientDrawable produitOffertPlusTextViewBackgroundDrawable = new GradientDrawable();
            produitOffertPlusTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
            produitOffertPlusTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 18));
            holder.produitOffertPlusTextView.setBackground(produitOffertPlusTextViewBackgroundDrawable);

            holder.produitOffertPlusTextView.setTextColor(Color.BLACK);

            holder.produitOffertPlusTextView.setText("1");
        } else {
            GradientDrawable produitOffertPlusTextViewBackgroundDrawable = new GradientDrawable();
            produitOffertPlusTextViewBackgroundDrawable.setColor(Color.BLACK);
            produitOffertPlusTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 18));
            holder.produitOffertPlusTextView.setBackground(produitOffertPlusTextViewBackgroundDrawable);

            holder.produitOffertPlusTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));

            holder.produitOffertPlusTextView.setText("+");
        }

        // Exactly one separator is shown: the section separator after the last product of a
        // section, the plain one otherwise.
        if (produit.isLastOfSection()) {
            holder.produitOffertSeparatorView.setVisibility(View.GONE);
            holder.produitOffertSectionSeparatorView.setVisibility(View.VISIBLE);
        } else {
            holder.produitOffertSeparatorView.setVisibility(View.VISIBLE);
            holder.produitOffertSectionSeparatorView.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class rather than a static one, so each holder keeps a reference to its adapter. It
     * caches the five child views once per inflated row.
     */
    protected class ViewHolder {

        private ImageView produitOffertImageView;
        private TextView produitOffertLabelTextView;
        private TextView produitOffertPlusTextView;
        private View produitOffertSeparatorView;
        private View produitOffertSectionSeparatorView;

        public ViewHolder(View view) {

            this.produitOffertImageView = view.findViewById(R.id.produitOffertImageView);
            this.produitOffertLabelTextView = view.findViewById(R.id.produitOffertLabelTextView);
            this.produitOffertPlusTextView = view.findViewById(R.id.produitOffertPlusTextView);
            this.produitOffertSeparatorView = view.findViewById(R.id.produitOffertSeparatorView);
            this.produitOffertSectionSeparatorView = view.findViewById(R.id.produitOffertSectionSeparatorView);


        }
    }
}
