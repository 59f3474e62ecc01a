/*
 * Displays one SSAllergene as two texts from the view_allergene_detail layout: the pictogram text
 * returned by pictoText and the name returned by getNom. Every constructor inflates the layout
 * into this view and binds both TextViews, and callers then fill them through loadAllergene.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAllergene;

public class SSAllergeneDetailView extends ConstraintLayout {

    /**
     * Used only to get the inflater during construct.
     */
    private final Context context;

    // Views
    private TextView allergenePictoTextView;
    private TextView allergeneLabelTextView;

    // Initializers

    public SSAllergeneDetailView(@NonNull Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAllergeneDetailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAllergeneDetailView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {

        // Inflate layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If there is no inflater, both text view fields stay unassigned. loadAllergene expects
        // construct to have bound them.
        if (mInflater == null) {
            return;
        }
        // attachToRoot true puts the inflated views inside this view, so the lookups below find
        // them.
        View layout = mInflater.inflate(R.layout.view_allergene_detail, this, true);

        // Get views
        allergenePictoTextView = layout.findViewById(R.id.allergenePictoTextView);
        allergeneLabelTextView = layout.findViewById(R.id.allergeneLabelTextView);
    }

    // Load

    public void loadAllergene(SSAllergene allergene) {
        // Overwrites both texts each time, so the same view can be loaded again with another
        // allergen.
        allergenePictoTextView.setText(allergene.pictoText());
        allergeneLabelTextView.setText(allergene.getNom());
    }

}
