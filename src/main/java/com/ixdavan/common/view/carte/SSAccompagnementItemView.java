/*
 * Renders one product choice of an accompaniment group as a tappable row: a radio or checkbox
 * icon, the product name, an optional price and, for groups whose products can be taken more than
 * once, minus/plus buttons with a quantity badge. Taps write straight into the shared
 * SSAccompagnement, changing the product's quantity and the list of added product positions that
 * sibling rows and the parent view also read. A tap goes through selectAction or quantiteAction,
 * which first check the group maximum. They then call the listener to re-enable, uncheck or
 * disable sibling rows, revalidate the group and recompute the price. refreshButton redraws the
 * border, title colour and icon from the selected flag and is called after each change to it.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSUtils;

// --------------------------------------------------------------------------

public class SSAccompagnementItemView extends LinearLayout
{
    /**
     * Callbacks the row fires so its owner can act on all rows at once: revalidate the group,
     * recompute the price, re-enable every row, clear every selection, or disable the rows that
     * are not selected.
     */
    public interface OnAccompagnementItemViewListener
    {
        void checkValidation(SSAccompagnementItemView accompagnementItemView);

        void updatePrix(SSAccompagnementItemView accompagnementItemView);

        void enableAllItems(SSAccompagnementItemView accompagnementItemView);

        void uncheckAllItems(SSAccompagnementItemView accompagnementItemView);

        void disableOtherItems(SSAccompagnementItemView accompagnementItemView);
    }

    // --------------------------------------------------------------------------

    private OnAccompagnementItemViewListener onAccompagnementItemViewListener;

    public void setOnAccompagnementItemViewListener(OnAccompagnementItemViewListener onAccompagnementItemViewListener)
    {
        this.onAccompagnementItemViewListener = onAccompagnementItemViewListener;
    }

    // --------------------------------------------------------------------------

    private final Context                  context;
    /**
     * Shared model; the row reads and writes its product's quantity and the group's added-index
     * list in place.
     */
    private       SSAccompagnement         accompagnement;
    /**
     * Position of this row's product in accompagnement.getProduits(); it is also the value stored
     * in getAddedIndex() while the row is selected.
     */
    private       int                      index;
    /**
     * Drives the border, title colour and icon drawn by refreshButton; it is changed by taps and
     * by the owner through setSelected.
     */
    private       boolean                  selected;
    private       LinearLayout             accompagnementItemRootLayout;
    private       ImageView                accompagnementItemImageView;
    private       TextView                 accompagnementItemQuantiteTextView;
    private       TextView                 accompagnementItemTitleTextView;
    private       TextView                 accompagnementItemPriceTextView;
    private       LinearLayout             accompagnementItemMinusPlusLayout;
    private       RelativeLayout           accompagnementItemMinusLayout;
    private       RelativeLayout           accompagnementItemPlusLayout;

    // --------------------------------------------------------------------------

    public boolean isSelected()
    {
        return this.selected;
    }

    /**
     * These override View's isSelected and setSelected without calling super, so the state lives
     * only in this field and the view's own selected and drawable state are left unchanged.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public int getIndex()
    {
        return this.index;
    }

    // --------------------------------------------------------------------------

    public SSAccompagnementItemView(Context context)
    {
        super(context);
        this.context = context;
        this.construct();
    }

    /**
     * Used by the owner; the fields are set before construct because construct's refreshButton and
     * reloadDatas read them.
     */
    public SSAccompagnementItemView(Context context, SSAccompagnement accompagnement, int index, boolean selected)
    {
        super(context);
        this.context = context;
        this.accompagnement = accompagnement;
        this.index = index;
        this.selected = selected;
        this.construct();
    }

    public SSAccompagnementItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSAccompagnementItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.construct();
    }

    /**
     * Inflates the row layout into this view, keeps references to its children, styles the badge
     * and the round minus/plus buttons, wires the taps and loads the data; if no inflater is
     * available it returns with every child reference left null.
     */
    private void construct()
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
        {
            return;
        }

        View view = inflater.inflate(R.layout.view_accompagnement_item, this, true);

        this.accompagnementItemRootLayout = view.findViewById(R.id.accompagnementItemRootLayout);
        this.accompagnementItemImageView = view.findViewById(R.id.accompagnementItemImageView);
        this.accompagnementItemQuantiteTextView = view.findViewById(R.id.accompagnementItemQuantiteTextView);
        this.accompagnementItemTitleTextView = view.findViewById(R.id.accompagnementItemTitleTextView);
        this.accompagnementItemPriceTextView = view.findViewById(R.id.accompagnementItemPriceTextView);

        this.accompagnementItemMinusPlusLayout = view.findViewById(R.id.accompagnementItemMinusPlusLayout);

        this.accompagnementItemMinusLayout = view.findViewById(R.id.accompagnementItemMinusLayout);
        View accompagnementItemMinusView = view.findViewById(R.id.accompagnementItemMinusView);
        TextView accompagnementItemMinusTextView = view.findViewById(R.id.accompagnementItemMinusTextView);

        this.accompagnementItemPlusLayout = view.findViewById(R.id.accompagnementItemPlusLayout);
        View accompagnementItemPlusView = view.findViewById(R.id.accompagnementItemPlusView);
        TextView accompagnementItemPlusTextView = view.findViewById(R.id.accompagnementItemPlusTextView);

        // Draws the selected or unselected look before the data load, so the border and icon exist
        // even when accompagnement is null.
        this.refreshButton();
        this.accompagnementItemRootLayout.setOnClickListener(view1 -> SSAccompagnementItemView.this.selectAction());

        this.accompagnementItemMinusLayout.setOnClickListener(view12 ->
        {
            // The step comes from the button's tag, a string parsed to an int; a missing or
            // non-numeric tag makes parseInt throw NumberFormatException.
            String variation = (String) view12.getTag();
            int newSelection = Integer.parseInt(variation);
            SSAccompagnementItemView.this.quantiteAction(newSelection);
        });

        GradientDrawable accompagnementItemQuantiteTextViewBackgroundDrawable = new GradientDrawable();
        accompagnementItemQuantiteTextViewBackgroundDrawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
        accompagnementItemQuantiteTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 2));
        this.accompagnementItemQuantiteTextView.setBackground(accompagnementItemQuantiteTextViewBackgroundDrawable);

        GradientDrawable accompagnementItemMinusViewBackgroundDrawable = new GradientDrawable();
        accompagnementItemMinusViewBackgroundDrawable.setColor(Color.BLACK);
        // A 1dp border in the medium colour with a 9dp radius draws the minus button as a rounded
        // black chip; the plus button below gets the same style.
        accompagnementItemMinusViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(this.context, 1), ContextCompat.getColor(this.context, R.color.ss_color_medium));
        accompagnementItemMinusViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 9));
        accompagnementItemMinusView.setBackground(accompagnementItemMinusViewBackgroundDrawable);
        accompagnementItemMinusTextView.setText("-");

        this.accompagnementItemPlusLayout.setOnClickListener(view13 ->
        {
            String variation = (String) view13.getTag();
            int newSelection = Integer.parseInt(variation);
            SSAccompagnementItemView.this.quantiteAction(newSelection);
        });

        GradientDrawable accompagnementItemPlusViewBackgroundDrawable = new GradientDrawable();
        accompagnementItemPlusViewBackgroundDrawable.setColor(Color.BLACK);
        accompagnementItemPlusViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(this.context, 1), ContextCompat.getColor(this.context, R.color.ss_color_medium));
        accompagnementItemPlusViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 9));
        accompagnementItemPlusView.setBackground(accompagnementItemPlusViewBackgroundDrawable);
        accompagnementItemPlusTextView.setText("+");

        // Runs before any listener can exist, since the setter can only be called on a constructed
        // row, so the checkValidation call at its end does nothing here.
        this.reloadDatas();
    }

    // --------------------------------------------------------------------------

    public void refreshButton()
    {
        // The look depends only on selected: a light border, title and icon tint when selected,
        // gray and white otherwise. The icon is a radio when the group allows one item
        // (quantiteMax 1) and a checkbox otherwise, including when accompagnement is null.
        GradientDrawable accompagnementItemRootLayoutBackgroundDrawable = new GradientDrawable();
        accompagnementItemRootLayoutBackgroundDrawable.setColor(Color.TRANSPARENT);
        accompagnementItemRootLayoutBackgroundDrawable.setStroke(SSUtils.getValueInDP(this.context, 1), ContextCompat.getColor(this.context, this.selected ? R.color.ss_color_light : R.color.ss_color_gray));
        accompagnementItemRootLayoutBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 4));
        this.accompagnementItemRootLayout.setBackground(accompagnementItemRootLayoutBackgroundDrawable);

        if (this.selected)
        {
            this.accompagnementItemTitleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
        }
        else
        {
            this.accompagnementItemTitleTextView.setTextColor(Color.WHITE);
        }

        if (this.accompagnement != null && this.accompagnement.getQuantiteMax() == 1)
        {
            this.accompagnementItemImageView.setImageResource(this.selected ? R.drawable.ss_navigation_radio_on : R.drawable.ss_navigation_radio_off);
        }
        else
        {
            this.accompagnementItemImageView.setImageResource(this.selected ? R.drawable.ss_navigation_checkbox_on : R.drawable.ss_navigation_checkbox_off);
        }
        this.accompagnementItemImageView.setColorFilter(ContextCompat.getColor(this.context, this.selected ? R.color.ss_color_light : R.color.ss_color_gray), PorterDuff.Mode.SRC_IN);

        // The badge is hidden when the row is unselected but never shown here; the paths that
        // select a row set it VISIBLE themselves.
        if (!this.selected)
        {
            this.accompagnementItemQuantiteTextView.setVisibility(GONE);
        }
    }

    public void enable()
    {
        // The refreshButton call below restores the title colour that disable replaced with mid
        // gray.
        this.accompagnementItemRootLayout.setEnabled(true);
        this.accompagnementItemMinusLayout.setEnabled(true);
        this.accompagnementItemPlusLayout.setEnabled(true);
        this.refreshButton();
    }

    public void disable()
    {
        this.accompagnementItemRootLayout.setEnabled(false);
        this.accompagnementItemMinusLayout.setEnabled(false);
        this.accompagnementItemPlusLayout.setEnabled(false);
        this.refreshButton();
        // Set after refreshButton, because refreshButton resets the title to white or light.
        this.accompagnementItemTitleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_mid_gray));
    }

    private void reloadDatas()
    {
        if (this.accompagnement == null) return;

        // index must be within getProduits(), otherwise get throws.
        SSProduit produit = this.accompagnement.getProduits().get(this.index);

        this.accompagnementItemTitleTextView.setText(produit.getNom());

        // The minus/plus controls start hidden and are shown only in multi-choice groups
        // (quantiteMax not 1) whose products can be taken more than once.
        this.accompagnementItemMinusPlusLayout.setVisibility(GONE);
        if (this.accompagnement.getQuantiteMax() == 1)
        {
            this.accompagnementItemImageView.setImageResource(this.selected ? R.drawable.ss_navigation_radio_on : R.drawable.ss_navigation_radio_off);
        }
        else
        {
            this.accompagnementItemImageView.setImageResource(this.selected ? R.drawable.ss_navigation_checkbox_on : R.drawable.ss_navigation_checkbox_off);
            if (this.accompagnement.isMultipleByProduct())
            {
                this.accompagnementItemMinusPlusLayout.setVisibility(VISIBLE);
            }
        }

        // The price label appears only for a positive price; zero or a negative price hides it.
        // isDisplayPlus selects the plusPrix format over the plain prix format.
        if (produit.prix() > 0)
        {
            this.accompagnementItemPriceTextView.setVisibility(VISIBLE);
            if (this.accompagnement.isDisplayPlus())
            {
                this.accompagnementItemPriceTextView.setText(SSFormatters.plusPrix(produit.prix()));
            }
            else
            {
                this.accompagnementItemPriceTextView.setText(SSFormatters.prix(produit.prix()));
            }
        }
        else
        {
            this.accompagnementItemPriceTextView.setVisibility(GONE);
        }

        if (this.onAccompagnementItemViewListener != null)
        {
            this.onAccompagnementItemViewListener.checkValidation(this);
        }
    }

    // --------------------------------------------------------------------------

    // Met à jour la quantité sélectionnée de l'item avec la variation indiquée
    private void quantiteAction(int variation)
    {
        SSProduit produit = this.accompagnement.getProduits().get(this.index);

        // A step is refused only when it would push quantite() past quantiteMax. Example: with a
        // maximum of 3, a +1 step at a total of 3 returns here, while the same step at a total of
        // 2 passes.
        if (this.accompagnement.quantite() + variation > this.accompagnement.getQuantiteMax())
        {
            return; // cas où on dépasse la quantité maximum autorisée par l'accompagnement
        }

        if (this.onAccompagnementItemViewListener != null)
        {
            // activer tous les items
            this.onAccompagnementItemViewListener.enableAllItems(this);
        }

        // The quantity is clamped at zero, so a minus on a product already at 0 leaves it at 0.
        produit.setQuantity(produit.getQuantity() + variation);
        if (produit.getQuantity() < 0)
        {
            produit.setQuantity(0);
        }
        this.accompagnementItemQuantiteTextView.setText(String.valueOf(produit.getQuantity()));

        // Drops the first added-index entry for this product, found through indexOf on the
        // product, so the add below does not pile up a new entry on each tap.
        for (int i = 0; i < this.accompagnement.getAddedIndex().size(); i++)
        {
            int productIndex = this.accompagnement.getAddedIndex().get(i);
            if (productIndex == this.accompagnement.getProduits().indexOf(produit))
            {
                this.accompagnement.getAddedIndex().remove(i);
                break;
            }
        }

        // A quantity of zero deselects the row and hides the badge; any positive quantity selects
        // it, re-adds this.index and shows the badge.
        if (produit.getQuantity() == 0)
        {
            this.selected = false;
            this.accompagnementItemTitleTextView.setTextColor(Color.WHITE);
            this.accompagnementItemQuantiteTextView.setVisibility(GONE);
        }
        else
        {
            this.selected = true;
            this.accompagnement.getAddedIndex().add(this.index);
            this.accompagnementItemTitleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
            this.accompagnementItemQuantiteTextView.setVisibility(VISIBLE);
        }
        this.refreshButton();

        // Validation and price run after the model change, so they see the new quantity.
        if (this.onAccompagnementItemViewListener != null)
        {
            this.onAccompagnementItemViewListener.checkValidation(this);
            this.onAccompagnementItemViewListener.updatePrix(this);
        }

        // Reaching exactly the maximum in a multi-choice group disables the unselected rows.
        // Single-choice groups skip this, because selectAction replaces the choice instead.
        if (this.accompagnement.getQuantiteMax() > 1 && this.accompagnement.quantite() == this.accompagnement.getQuantiteMax())
        {
            if (this.onAccompagnementItemViewListener != null)
            {
                this.onAccompagnementItemViewListener.disableOtherItems(this);
            }
        }
    }

    // Met à jour l'item sur lequel on vient de cliquer ainsi que les autres
    private void selectAction()
    {
        // The total is read once, before any change, and reused below for the increment check.
        int quantiteAccompagnement = this.accompagnement.quantite();
        // In a full multi-choice group a tap on an unselected row is ignored; taps on selected
        // rows still pass.
        if (this.accompagnement.getQuantiteMax() > 1 && quantiteAccompagnement == this.accompagnement.getQuantiteMax())
        {
            if (!this.selected) // si l'accompagnement est au max et qu'on clique sur un item non sélectionné
            {
                return;
            }
        }

        if (this.onAccompagnementItemViewListener != null)
        {
            // activer tous les items
            this.onAccompagnementItemViewListener.enableAllItems(this);
        }

        // S'il s'agit d'un accompagnement où l'utilisateur ne peut choisir qu'une seule option
        if (this.accompagnement.getQuantiteMax() == 1 && !this.selected)
        {
            if (this.onAccompagnementItemViewListener != null)
            {
                // on décoche tous les autres items
                this.onAccompagnementItemViewListener.uncheckAllItems(this);
            }
        }

        if (this.accompagnement.isMultipleByProduct() && this.selected) // s'il s'agit d'un accompagnement dont un item peut avoir plusieurs quantité et que l'item a déjà été ajouté
        {
            // A selected row in a group whose products can be taken more than once is never
            // toggled off by a tap. Example: maximum 3, total 2, product at 1: the tap raises the
            // product to 2. At a total of 3 the tap does nothing, and only the minus button lowers
            // the quantity.
            if (quantiteAccompagnement < this.accompagnement.getQuantiteMax())
            {
                SSProduit produit = this.accompagnement.getProduits().get(this.index);
                produit.setQuantity(produit.getQuantity() + 1);
                this.accompagnementItemQuantiteTextView.setText(String.valueOf(produit.getQuantity()));

                if (this.onAccompagnementItemViewListener != null)
                {
                    this.onAccompagnementItemViewListener.checkValidation(this);
                }
            }
        }
        else
        {
            // All other taps toggle the row. For a single-choice group, uncheckAllItems has
            // already cleared every row and its entry, so the tapped row becomes selected and its
            // index is added.
            this.selected = !this.selected;
            this.refreshButton();

            if (!this.selected)
            {
                // Deselecting removes the first entry equal to this.index from the added list;
                // selecting appends it.
                for (int i = 0; i < this.accompagnement.getAddedIndex().size(); i++)
                {
                    int index = this.accompagnement.getAddedIndex().get(i);
                    if (index == this.index)
                    {
                        this.accompagnement.getAddedIndex().remove(i);
                        break;
                    }
                }
            }
            else
            {
                this.accompagnement.getAddedIndex().add(this.index);
            }

            // When products can be taken more than once, the product's quantity is reset to 1 on
            // selection and 0 on deselection, and the badge is shown or hidden to match.
            if (this.accompagnement.isMultipleByProduct())
            {
                SSProduit produit = this.accompagnement.getProduits().get(this.index);
                if (this.selected)
                {
                    produit.setQuantity(1);
                    this.accompagnementItemQuantiteTextView.setText(String.valueOf(produit.getQuantity()));
                    this.accompagnementItemQuantiteTextView.setVisibility(VISIBLE);
                }
                else
                {
                    produit.setQuantity(0);
                    this.accompagnementItemQuantiteTextView.setVisibility(GONE);
                }

                if (this.onAccompagnementItemViewListener != null)
                {
                    this.onAccompagnementItemViewListener.checkValidation(this);
                }
            }
        }

        // updatePrix fires on every tap that gets past the first check, even when nothing changed,
        // such as a tap on a selected row at the maximum.
        if (this.onAccompagnementItemViewListener != null)
        {
            this.onAccompagnementItemViewListener.updatePrix(this);
        }

        // Checked after the change, so the row that fills the group stays enabled while the
        // unselected rows are disabled.
        if (this.accompagnement.getQuantiteMax() > 1 && this.accompagnement.quantite() == this.accompagnement.getQuantiteMax())
        {
            if (this.onAccompagnementItemViewListener != null)
            {
                this.onAccompagnementItemViewListener.disableOtherItems(this);
            }
        }
    }
}

// ----------------------------------------------------------------------------------------
