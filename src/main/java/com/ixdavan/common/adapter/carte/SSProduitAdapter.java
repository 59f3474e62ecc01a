/*
 * Binds a list of cell models to rows of one inflated layout, each row showing either a product or
 * a banner image. getView reuses recycled rows through a ViewHolder kept in the view's tag, then
 * initializeViews fills that holder. For a product it sets the picture, name, badge label, price,
 * quantity or deposit, reviews and an add control, whose availability depends on stock, date and
 * hour windows and the mode read from SSGeolocation.shared(). For a banner it sizes the image from
 * the screen width. Taps on the add control go to the listener set with
 * setOnProduitAdapterListener.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldTextView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.carte.SSProduitCellModel;
import com.ixdavan.common.models.cms.SSBanniere;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSAvisView;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SSProduitAdapter extends BaseAdapter {

    //	Private Members
    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Held by reference as passed in, not copied; getCount and getItem read it directly on every
     * call.
     */
    private final List<SSProduitCellModel> produitCells;
    /**
     * Only used to size banner rows, after conversion through SSUtils.getValueInDPFromPixels.
     */
    private final int screenWidth;

    //	Setters, Getters & Accessors
    private OnProduitAdapterListener onProduitAdapterListener;

    public void setOnProduitAdapterListener(OnProduitAdapterListener onProduitAdapterListener) {
        this.onProduitAdapterListener = onProduitAdapterListener;
    }

    //	Init
    public SSProduitAdapter(Context context, List<SSProduitCellModel> produitCells, int screenWidth) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.produitCells = produitCells;
        this.screenWidth = screenWidth;
    }

    @Override
    public int getCount() {
        return this.produitCells.size();
    }

    @Override
    public SSProduitCellModel getItem(int position) {
        return this.produitCells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available; the holder cached in the tag lets
        // later reuses skip the findViewById lookups.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.adapter_carte_produit, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        // A recycled row keeps whatever the previous item left on it, which is why initializeViews
        // sets visibility and content in both branches of each test.
        this.initializeViews(getItem(position), (ViewHolder) convertView.getTag());

        return convertView;
    }

    /**
     * The product takes precedence, so if a cell carries both, only the product is shown. If it
     * carries neither, the holder is left untouched and a recycled row keeps its previous content.
     */
    private void initializeViews(final SSProduitCellModel produitCells, final ViewHolder holder) {
        final SSProduit produit = produitCells.getProduit();
        final SSBanniere banniere = produitCells.getBanniere();
        if (produit != null) {
            Date currentDate = SSGeolocation.shared().currentDate(context);
            int currentHeure = SSGeolocation.shared().currentHeure(context);

            holder.produitLayout.setVisibility(View.VISIBLE);
            holder.produitBanniereImageView.setVisibility(View.GONE);

            String picture = produit.pictureURL(this.context, SSPictureType.produitListe);
            // A null or empty URL clears any pending Glide request and the drawable, so a recycled
            // row does not show the previous product's picture.
            if (picture != null && picture.length() > 0) {
                Glide.with(this.context).load(picture).fitCenter().into(holder.produitImageView);
            } else {
                Glide.with(this.context).clear(holder.produitImageView);
                holder.produitImageView.setImageDrawable(null);
            }

            holder.produitLabelTextView.setText(produit.getNom());

            // A product whose id is in the shared unavailable list counts as out of stock, which
            // overrides the macaron label and disables the add control below.
            boolean rupture = SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit());

            // The label shows when the product is out of stock or has a macaron id above zero;
            // being out of stock replaces the macaron name with the victime_de_son_succes string.
            if (rupture || produit.getMacaron().getIdMacaron() > 0) {
                holder.produitMacaronTextView.setVisibility(View.VISIBLE);

                holder.produitMacaronTextView.setText(produit.getMacaron().getNom().toUpperCase(Locale.getDefault()));
                if (rupture) {
                    holder.produitMacaronTextView.setText(this.context.getString(R.string.victime_de_son_succes));
                } else {
                    holder.produitMacaronTextView.setText(produit.getMacaron().getNom().toUpperCase(Locale.getDefault()));
                }
            } else {
                holder.produitMacaronTextView.setVisibility(View.GONE);
            }

            holder.produitPrixTextView.setText(SSFormatters.prix(produit.prix()));

            // A single unit shows "+ " followed by the formatted deposit, or empty text when the
            // deposit is zero or less. Any other quantity fills the n_pieces string, so a quantity
            // of 6 puts 6 in place of {{0}}.
            if (produit.getQuantity() == 1) {
                if (produit.getDeposit() > 0) {
                    final String depositString = "+ " + SSFormatters.prix(produit.getDeposit());

                    holder.produitQuantiteTextView.setText(depositString);
                } else {
                    holder.produitQuantiteTextView.setText("");
                }
            } else {
                holder.produitQuantiteTextView.setText(this.context.getResources().getString(R.string.n_pieces).replace("{{0}}", "" + produit.getQuantity()));
            }

            //	Avis
            holder.produitAvisView.load(produit, false);

            //	Plus
            holder.produitPlusLayout.setTag(produit);

            // The listener reads the product from the layout's tag rather than the local variable,
            // so it acts on whatever product is bound to that row when tapped. It is attached only
            // in the last branch of the chain below.
            final View.OnClickListener plusOnClickListener = v -> {
                SSProduit produit1 = (SSProduit) v.getTag();
                if (onProduitAdapterListener != null) {
                    onProduitAdapterListener.addProduit(SSProduitAdapter.this, produit1);
                }
            };
            // While an add is in progress the plus text is blanked and the loader shown; INVISIBLE
            // keeps the loader's space so the row does not shift.
            if (produit.isAdding()) {
                holder.produitPlusTextView.setText("");
                holder.produitLoader.setVisibility(View.VISIBLE);
            } else {
                holder.produitPlusTextView.setText(this.context.getString(R.string.plus));
                holder.produitLoader.setVisibility(View.INVISIBLE);
            }
            // The first matching test disables adding: out of stock, outside the date range,
            // outside the hour range, or not enabled for the current mode. Each disabling branch
            // removes the click listener, since a recycled row may still hold one.
            if (rupture) {
                holder.produitPlusTextView.setVisibility(View.INVISIBLE);
                holder.produitPlusLayout.setOnClickListener(null);
                holder.produitBadgeTextView.setVisibility(View.INVISIBLE);
            } else if ((currentDate.getTime() < produit.getDateFrom().getTime() && produit.getPreorderType() == SSProduit.SSPreorderType.NONE) || currentDate.getTime() > produit.getDateTo().getTime()) {
                holder.produitPlusTextView.setVisibility(View.INVISIBLE);
                holder.produitPlusLayout.setOnClickListener(null);
                holder.produitBadgeTextView.setVisibility(View.INVISIBLE);
            } else if ((currentHeure < produit.getVisibiliteFrom() || currentHeure > produit.getVisibiliteTo()) && produit.getPreorderType() == SSProduit.SSPreorderType.NONE) {
                holder.produitPlusTextView.setVisibility(View.INVISIBLE);
                holder.produitPlusLayout.setOnClickListener(null);
                holder.produitBadgeTextView.setVisibility(View.INVISIBLE);
            } else if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                holder.produitPlusTextView.setVisibility(View.INVISIBLE);
                holder.produitPlusLayout.setOnClickListener(null);
                holder.produitBadgeTextView.setVisibility(View.INVISIBLE);
            } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                holder.produitPlusTextView.setVisibility(View.INVISIBLE);
                holder.produitPlusLayout.setOnClickListener(null);
                holder.produitBadgeTextView.setVisibility(View.INVISIBLE);
            } else {
                holder.produitPlusTextView.setVisibility(View.VISIBLE);
                holder.produitPlusLayout.setOnClickListener(plusOnClickListener);
                // The badge shows the cart count only when it is positive, so a count of 3
                // displays "3".
                if (produit.getCartQuantity() > 0) {
                    holder.produitBadgeTextView.setVisibility(View.VISIBLE);
                    holder.produitBadgeTextView.setText(String.valueOf(produit.getCartQuantity()));
                } else {
                    holder.produitBadgeTextView.setVisibility(View.INVISIBLE);
                }
            }

            // Exactly one separator is visible: the section separator after the last product of a
            // section, the plain one otherwise.
            if (produit.isLastOfSection()) {
                holder.produitSeparatorView.setVisibility(View.GONE);
                holder.produitSectionSeparatorView.setVisibility(View.VISIBLE);
            } else {
                holder.produitSeparatorView.setVisibility(View.VISIBLE);
                holder.produitSectionSeparatorView.setVisibility(View.GONE);
            }
        } else if (banniere != null) {
            holder.produitLayout.setVisibility(View.GONE);
            holder.produitBanniereImageView.setVisibility(View.VISIBLE);

            // Height keeps a 206:640 ratio for one row and 310:640 for two, applied to the width
            // minus 40, which matches the 20 + 20 side margins set below. For a converted width of
            // 400, (400 - 40) * 206 / 640 gives 115 after integer division, or 174 for two rows.
            // Any other nbRows leaves the height at 0.
            int cellHeight = 0;
            if (banniere.getNbRows() == 1) {
                cellHeight = (SSUtils.getValueInDPFromPixels(this.context, this.screenWidth) - 40) * 206 / 640;
            } else if (banniere.getNbRows() == 2) {
                cellHeight = (SSUtils.getValueInDPFromPixels(this.context, this.screenWidth) - 40) * 310 / 640;
            }

            RelativeLayout.LayoutParams banniereLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.context, cellHeight));
            banniereLayoutParams.setMargins(SSUtils.getValueInDP(this.context, 20), SSUtils.getValueInDP(this.context, 1), SSUtils.getValueInDP(this.context, 20), SSUtils.getValueInDP(this.context, 1));
            holder.produitBanniereImageView.setLayoutParams(banniereLayoutParams);

            String pictureUrl = banniere.pictureURL(this.context);
            if (pictureUrl != null && pictureUrl.length() > 0) {
                Glide.with(this.context).load(pictureUrl).into(holder.produitBanniereImageView);
            } else {
                Glide.with(this.context).clear(holder.produitBanniereImageView);
                holder.produitBanniereImageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Receives the adapter and the product bound to the tapped row; it is called only when the add
     * control is enabled and a listener is set.
     */
    public interface OnProduitAdapterListener {
        void addProduit(SSProduitAdapter adapter, SSProduit produit);
    }

    /**
     * Static, so it holds no reference to the adapter. One instance per inflated row caches every
     * child view the bind code touches, whether the row shows a product or a banner.
     */
    protected static class ViewHolder {

        private final LinearLayout produitLayout;
        private final ImageView produitImageView;
        private final SSHelveticaNeueTextView produitLabelTextView;
        private final SSHelveticaNeueBoldTextView produitMacaronTextView;
        private final SSHelveticaNeueTextView produitPrixTextView;
        private final SSHelveticaNeueBoldTextView produitQuantiteTextView;
        private final SSAvisView produitAvisView;
        private final RelativeLayout produitPlusLayout;
        private final SSHelveticaNeueBoldTextView produitPlusTextView;
        private final ProgressBar produitLoader;
        private final SSHelveticaNeueBoldTextView produitBadgeTextView;
        private final View produitSeparatorView;
        private final View produitSectionSeparatorView;
        private final ImageView produitBanniereImageView;

        public ViewHolder(View view) {
            this.produitLayout = view.findViewById(R.id.produitLayout);
            this.produitImageView = view.findViewById(R.id.produitImageView);
            this.produitLabelTextView = view.findViewById(R.id.produitLabelTextView);
            this.produitMacaronTextView = view.findViewById(R.id.produitMacaronTextView);
            this.produitPrixTextView = view.findViewById(R.id.produitPrixTextView);
            this.produitQuantiteTextView = view.findViewById(R.id.produitQuantiteTextView);
            this.produitAvisView = view.findViewById(R.id.produitAvisView);
            this.produitPlusLayout = view.findViewById(R.id.produitPlusLayout);
            this.produitPlusTextView = view.findViewById(R.id.produitPlusTextView);
            this.produitLoader = view.findViewById(R.id.produitLoader);
            this.produitBadgeTextView = view.findViewById(R.id.produitBadgeTextView);
            this.produitSeparatorView = view.findViewById(R.id.produitSeparatorView);
            this.produitSectionSeparatorView = view.findViewById(R.id.produitSectionSeparatorView);
            this.produitBanniereImageView = view.findViewById(R.id.produitBanniereImageView);
        }
    }
}
