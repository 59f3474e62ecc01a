/*
 * Selectable button that shows a brand picture loaded by Glide and a check or uncheck icon that
 * follows its own selected flag. The constructors store the context and call construct(), which
 * inflates view_marque_button and looks up both image views. setSelected and loadWithMarque write
 * to those views, so construct must have inflated them first.
 */
package com.ixdavan.common.view.compte.paiement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPictureType;

public class SSMarqueButton extends LinearLayout {

    private final Context context;

    /**
     * Kept apart from the framework's selection state, because isSelected and setSelected below
     * override the View methods and use only this flag.
     */
    private boolean selected = false;

    private ImageView marqueImageView;

    private ImageView marqueCheckImageView;

    public SSMarqueButton(Context context) {

        super(context);

        this.context = context;

        construct();

    }

    public SSMarqueButton(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        construct();

    }

    public SSMarqueButton(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        this.context = context;

        construct();

    }

    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {

            return;

        }

        View view = mInflater.inflate(R.layout.view_marque_button, this, true);

        this.marqueImageView = view.findViewById(R.id.marqueImageView);

        this.marqueCheckImageView = view.findViewById(R.id.marqueCheckImageView);

    }

    public boolean isSelected() {

        return this.selected;

    }

    public void setSelected(boolean selected) {

        this.selected = selected;

        // The check icon is swapped so the picture matches the stored flag. super is not called,
        // so the View's own selected state stays unchanged.
        this.marqueCheckImageView.setImageResource(this.selected ? R.drawable.ss_compte_check : R.drawable.ss_compte_uncheck);

    }

    public void loadWithMarque(SSMarque marque) {

        // The brand model supplies the URL of its picture in the carte format, and Glide loads it
        // asynchronously into the brand image.
        String picture = marque.pictureURL(this.context, SSPictureType.carte);
        Glide.with(this.context).load(picture).into(this.marqueImageView);

    }

}
