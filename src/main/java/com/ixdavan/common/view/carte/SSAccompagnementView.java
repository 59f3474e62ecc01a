/*
 * Shows one accompaniment group: an upper-case title, an error line and one
 * SSAccompagnementItemView row per product, all sharing one SSAccompagnement model. reloadDatas
 * sets each row's starting selection, taken from the saved added-index list when the group was
 * already configured and from the default product ids otherwise. It also wires each row's
 * callbacks to actions over the whole accompagnementItemViews list. isValid compares the model's
 * total with its minimum and shows or hides the error, and supplement sums the extra price of the
 * added products. A price change reported by any row is passed on to this view's own listener.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// --------------------------------------------------------------------------

public class SSAccompagnementView extends LinearLayout
{
    /**
     * Lets the owner recompute its total whenever any row reports a price change.
     */
    public interface OnAccompagnementViewListener
    {
        void accompagnementViewUpdatePrix(SSAccompagnementView accompagnementView);
    }

    // --------------------------------------------------------------------------

    private OnAccompagnementViewListener onAccompagnementViewListener;

    public void setOnAccompagnementViewListener(OnAccompagnementViewListener onAccompagnementViewListener)
    {
        this.onAccompagnementViewListener = onAccompagnementViewListener;
    }

    // --------------------------------------------------------------------------

    private final Context                 context;
    private       SSAccompagnement        accompagnement;
    /**
     * True when getAddedIndex() already holds the user's choices; false starts from the default
     * ids.
     */
    private       boolean                 alreadyConfigured;
    private       LinearLayout            accompagnementProduitsLayout;
    private       TextView                accompagnementTitleTextView;
    private       TextView                accompagnementErrorTextView;
    /**
     * Rows in display order, with row i showing product i; the callbacks walk this list to enable,
     * uncheck or disable every row.
     */
    private final List<SSAccompagnementItemView> accompagnementItemViews = new ArrayList<>();

    // --------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------

    public SSAccompagnementView(Context context)
    {
        super(context);
        this.context = context;
        this.construct();
    }

    public SSAccompagnementView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSAccompagnementView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.construct();
    }

    /**
     * The fields are set before construct so reloadDatas can build the rows; the other
     * constructors leave accompagnement null and show an empty group.
     */
    public SSAccompagnementView(Context context, SSAccompagnement accompagnement, boolean alreadyConfigured)
    {
        super(context);
        this.context = context;
        this.accompagnement = accompagnement;
        this.alreadyConfigured = alreadyConfigured;
        this.construct();
    }

    private void construct()
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
        {
            return;
        }

        View view = inflater.inflate(R.layout.view_accompagnement, this, true);

        this.accompagnementTitleTextView = view.findViewById(R.id.accompagnementTitleTextView);
        this.accompagnementErrorTextView = view.findViewById(R.id.accompagnementErrorTextView);
        this.accompagnementProduitsLayout = view.findViewById(R.id.accompagnementProduitsLayout);
        this.reloadDatas();
    }

    // --------------------------------------------------------------------------

    private void reloadDatas()
    {
        if (this.accompagnement == null) return;

        this.accompagnementTitleTextView.setText(this.accompagnement.getNom().toUpperCase(Locale.getDefault()));
        // Clears both the layout children and the row list so that they always hold the same rows.
        this.accompagnementProduitsLayout.removeAllViews();
        this.accompagnementItemViews.clear();

        for (int i = 0; i < this.accompagnement.getProduits().size(); i++)
        {
            SSProduit produit = this.accompagnement.getProduits().get(i);

            boolean selected = false;
            // Example: an added-index list of [0, 2] selects rows 0 and 2 and keeps the quantities
            // stored on the products.
            if (this.alreadyConfigured)
            {
                for (int index = 0; index < this.accompagnement.getAddedIndex().size(); index++)
                {
                    int position = this.accompagnement.getAddedIndex().get(index);
                    if (position == i)
                    {
                        selected = true;
                        break;
                    }
                }
            }
            else
            {
                // Default ids are compared as strings, so a product is preselected only if
                // getIdsDefault holds String.valueOf(getIdProduit()). When products can be taken
                // more than once, quantities are also reset: 1 for defaults, 0 for the rest.
                selected = this.accompagnement.getIdsDefault().contains(String.valueOf(produit.getIdProduit()));
                if (this.accompagnement.isMultipleByProduct())
                {
                    if (selected)
                    {
                        produit.setQuantity(1);
                    }
                    else
                    {
                        produit.setQuantity(0);
                    }
                }
            }

            // The model, position and selection are passed to the row's constructor so the row
            // draws correctly while it is being built.
            SSAccompagnementItemView accompagnementItemView = new SSAccompagnementItemView(this.context, this.accompagnement, i, selected);
            LinearLayout.LayoutParams accompagnementItemViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.context, 56));
            // Each row is 56dp tall, with a 10dp gap above every row except the first.
            accompagnementItemViewLayoutParams.setMargins(0, (i == 0) ? 0 : SSUtils.getValueInDP(this.context, 10), 0, 0);
            accompagnementItemView.setLayoutParams(accompagnementItemViewLayoutParams);
            accompagnementItemView.setOnAccompagnementItemViewListener(new SSAccompagnementItemView.OnAccompagnementItemViewListener()
            {
                @Override
                public void checkValidation(SSAccompagnementItemView accompagnementItemView)
                {
                    // The result is ignored; the call is made only to show or hide the error line.
                    SSAccompagnementView.this.isValid();
                }

                @Override
                public void updatePrix(SSAccompagnementItemView accompagnementItemView)
                {
                    if (SSAccompagnementView.this.onAccompagnementViewListener != null)
                    {
                        SSAccompagnementView.this.onAccompagnementViewListener.accompagnementViewUpdatePrix(SSAccompagnementView.this);
                    }
                }

                @Override
                public void enableAllItems(SSAccompagnementItemView accompagnementItemView)
                {
                    // Re-enabling runs each row's refreshButton, which undoes the mid-gray title
                    // set by disable.
                    for (SSAccompagnementItemView currentAccompagnementItemView : SSAccompagnementView.this.accompagnementItemViews)
                    {
                        currentAccompagnementItemView.enable();
                    }
                }

                @Override
                public void uncheckAllItems(SSAccompagnementItemView accompagnementItemView)
                {
                    // Clears the selection on every row, the calling row included, and removes
                    // each row's first added-index entry; product quantities are not reset here.
                    for (SSAccompagnementItemView currentAccompagnementItemView : SSAccompagnementView.this.accompagnementItemViews)
                    {
                        currentAccompagnementItemView.setSelected(false);
                        currentAccompagnementItemView.refreshButton();

                        for (int j = 0; j < SSAccompagnementView.this.accompagnement.getAddedIndex().size(); j++)
                        {
                            int productIndex = SSAccompagnementView.this.accompagnement.getAddedIndex().get(j);
                            if (productIndex == currentAccompagnementItemView.getIndex())
                            {
                                SSAccompagnementView.this.accompagnement.getAddedIndex().remove(j);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void disableOtherItems(SSAccompagnementItemView accompagnementItemView)
                {
                    for (SSAccompagnementItemView currentAccompagnementItemView : SSAccompagnementView.this.accompagnementItemViews)
                    {
                        // Only unselected rows are disabled, so selected rows stay tappable.
                        if (!currentAccompagnementItemView.isSelected())
                        {
                            currentAccompagnementItemView.disable();
                        }
                    }
                }
            });
            this.accompagnementProduitsLayout.addView(accompagnementItemView);

            this.accompagnementItemViews.add(accompagnementItemView);
        }
    }

    // --------------------------------------------------------------------------

    public boolean isValid()
    {
        // Example: with a minimum of 2 and a total of 0, 2 items are missing and each "%s" in the
        // error description becomes "2". The error is red in single-choice groups and mid gray
        // otherwise.
        if (this.accompagnement.quantite() < this.accompagnement.getQuantiteMin())
        {
            int quantiteManquante = this.accompagnement.getQuantiteMin() - this.accompagnement.quantite();
            this.accompagnementErrorTextView.setText(this.accompagnement.getErreurDescription().replace("%s", String.valueOf(quantiteManquante)));
            this.accompagnementErrorTextView.setTextColor(ContextCompat.getColor(this.context, this.accompagnement.getQuantiteMax() == 1 ? R.color.ss_color_red : R.color.ss_mid_gray));
            this.accompagnementErrorTextView.setVisibility(VISIBLE);
            this.accompagnementErrorTextView.setSelected(true);
            return false;
        }
        else
        {
            this.accompagnementErrorTextView.setText("");
            this.accompagnementErrorTextView.setVisibility(GONE);
            this.accompagnementErrorTextView.setSelected(false);
            return true;
        }
    }

    public double supplement()
    {
        double supplement = 0.0d;

        // Each added position adds its price times a quantity, which is 1 unless products can be
        // taken more than once. Example: positions [0, 2] with prices 1.5 and 2.0 and quantities 2
        // and 1 give 3.0 + 2.0 = 5.0 in that case, or 1.5 + 2.0 = 3.5 otherwise.
        for (int index : this.accompagnement.getAddedIndex())
        {
            SSProduit produit = this.accompagnement.getProduits().get(index);
            int quantity = 1;
            if (this.accompagnement.isMultipleByProduct())
            {
                quantity = produit.getQuantity();
            }

            supplement = supplement + quantity * produit.prix();
        }

        return supplement;
    }
}

// ----------------------------------------------------------------------------------------
