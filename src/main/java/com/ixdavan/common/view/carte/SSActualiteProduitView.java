/*
 * Shows a list of SSActualite items as full-width SSActualiteView children inside the layout
 * inflated from view_produit_actualites, and passes taps on any child to a registered listener.
 * Each constructor stores the context, and the list-taking constructor also stores the items. Each
 * then calls construct, which inflates the layout, binds the container and rebuilds the children
 * through reloadDatas. Every child carries its SSActualite as its view tag, so one shared click
 * listener can tell which item was tapped. The list is only read during construction, so showing
 * different items takes a new view.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.actualite.SSActualiteView;

import java.util.ArrayList;
import java.util.List;

public class SSActualiteProduitView extends ConstraintLayout {

    /**
     * Kept for the inflater and for building each child view.
     */
    private final Context context;
    /**
     * Starts empty so the XML constructors, which never receive a list, build no children instead
     * of looping over nothing assigned.
     */
    private List<SSActualite> actualites = new ArrayList<>();

    // Views
    private LinearLayout produitActualitesLayout;

    // Listeners
    private OnActualiteProduitViewListener onActualiteProduitViewListener;

    /**
     * Can be set after construction: the click listener reads this field when a tap happens, not
     * when children are built.
     */
    public void setOnActualiteProduitViewListener(OnActualiteProduitViewListener onActualiteProduitViewListener) {
        this.onActualiteProduitViewListener = onActualiteProduitViewListener;
    }

    // Initializers

    public SSActualiteProduitView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSActualiteProduitView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public SSActualiteProduitView(@NonNull Context context, List<SSActualite> actualites) {
        super(context);
        this.context = context;
        this.actualites = actualites;
        construct();
    }

    private void construct() {

        // Inflate layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, construct returns before the container is bound and before
        // reloadDatas, so the view stays empty.
        if (mInflater == null) {
            return;
        }
        // With attachToRoot true the layout's views are added to this view, and the returned view
        // is this one, so the findViewById below searches the whole inflated tree.
        View layout = mInflater.inflate(R.layout.view_produit_actualites, this, true);

        // Get views
        produitActualitesLayout = layout.findViewById(R.id.produitActualitesLayout);

        // Must run after the container is bound, since reloadDatas clears and fills it.
        reloadDatas();
    }

    /**
     * Clears the container first so children are never added twice, then adds one 140 dp tall,
     * full-width SSActualiteView per item, in list order.
     */
    private void reloadDatas() {

        // Clean
        produitActualitesLayout.removeAllViews();

        // Listeners
        View.OnClickListener actualiteOnClickListener = view -> {
            // The tag set when the child was built is the SSActualite it displays, so the cast
            // recovers the tapped item.
            SSActualite clickedActualite = (SSActualite) view.getTag();
            // Taps that happen while no listener is set are ignored.
            if (onActualiteProduitViewListener != null) {
                onActualiteProduitViewListener.selectActualite(this, clickedActualite);
            }
        };

        // Create actualites view
        for (SSActualite actualite : actualites) {
            SSActualiteView actualiteView = new SSActualiteView(context);
            LinearLayout.LayoutParams actualiteViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    SSUtils.getValueInDP(context, 140)
            );
            actualiteView.setLayoutParams(actualiteViewLayoutParams);
            // The tag must be set before any tap, because the shared click listener reads the item
            // back from it.
            actualiteView.setTag(actualite);
            actualiteView.loadActualite(actualite);
            actualiteView.setOnClickListener(actualiteOnClickListener);
            produitActualitesLayout.addView(actualiteView);
        }
    }

    // Listener

    public interface OnActualiteProduitViewListener {
        /**
         * Called with this view and the tapped item, so one listener can serve several of these
         * views.
         */
        void selectActualite(SSActualiteProduitView actualiteProduitView, SSActualite actualite);
    }

}
