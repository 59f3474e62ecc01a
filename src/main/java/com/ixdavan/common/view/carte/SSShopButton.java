/*
 * A selectable row showing a shop's name, its address, and either its opening-hours text or an
 * exceptional-closure notice. Selection is kept in the class's own flag, and each setSelected call
 * restyles the label's colour and font. construct inflates the layout and caches the four child
 * views that loadShop, setSelected and setLabelSize then write to.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSUtils;

public class SSShopButton extends LinearLayout {

    // region variables
    private final Context context;
    private TextView shopLabelTextView;
    private ImageView shopHoraireClosedImageView;
    private TextView shopHoraireTextView;
    private TextView shopAdresseTextView;
    /**
     * This is the class's own flag. setSelected does not call super, so the framework's selected
     * state is left unchanged.
     */
    private boolean selected = false;
    // endregion

    // region properties
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Selected gives the label the medium colour and medium font. Unselected gives it dark gray
     * and the light font.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        if (this.selected) {
            this.shopLabelTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
            this.shopLabelTextView.setTypeface(SSFonts.getHelveticaneueMedium(this.context));
        }
        else {
            this.shopLabelTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_dark_gray));
            this.shopLabelTextView.setTypeface(SSFonts.getHelveticaneueLight(this.context));
        }
    }
    // endregion

    // region constructors
    public SSShopButton(Context c) {
        super(c);
        this.context = c;
        construct();
    }

    public SSShopButton(android.content.Context c, AttributeSet attrs) {
        super(c, attrs);
        this.context = c;
        construct();
    }

    public SSShopButton(android.content.Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        this.context = c;
        construct();
    }
    // endregion

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return ;

        View layout = mInflater.inflate(R.layout.view_shop_button, this, true);
        this.shopLabelTextView = layout.findViewById(R.id.shopLabelTextView);
        this.shopHoraireClosedImageView = layout.findViewById(R.id.shopHoraireClosedImageView);
        this.shopHoraireTextView = layout.findViewById(R.id.shopHoraireTextView);
        this.shopAdresseTextView = layout.findViewById(R.id.shopAdresseTextView);
    }

    /**
     * forceClosed takes priority over the opening hours: it shows the closed icon, red text and a
     * fixed string. Otherwise the hours come from shop.horaireText. Both branches set the
     * visibility, colour and text, so reloading the same button leaves nothing from the other
     * state.
     */
    public void loadShop(SSShop shop, boolean forceClosed) {
        this.shopLabelTextView.setText(shop.getNom());
        this.shopAdresseTextView.setText(shop.getAdresseWithCity());
        if (forceClosed) {
            this.shopHoraireClosedImageView.setVisibility(View.VISIBLE);
            this.shopHoraireTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_red));
            this.shopHoraireTextView.setText(context.getString(R.string.exceptionnellement_ferme));
        }
        else {
            this.shopHoraireClosedImageView.setVisibility(View.GONE);
            this.shopHoraireTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
            this.shopHoraireTextView.setText(shop.horaireText(this.context));
        }
    }

    public void setLabelSize(boolean small) {
        // Small sets the label to 50dp high with 16sp text, and large sets it to 70dp with 20sp.
        // The height is written directly into the existing layout params.
        this.shopLabelTextView.getLayoutParams().height = SSUtils.getValueInDP(this.context, small ? 50 : 70);
        this.shopLabelTextView.setTextSize(small ? 16 : 20);
    }
}
