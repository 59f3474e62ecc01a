/*
 * Shows one SSInstagram as a large image, a fixed underlined label and a title. construct inflates
 * the layout and binds the three subviews, and loadInstagram fills them. The title prefers the
 * presentation text and falls back to the first produit name.
 */
package com.ixdavan.common.view.actualite;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstagram;

public class SSInstagramView extends LinearLayout {

    // SUBVIEWS
    private ImageView instagramImageView;
    private TextView instagramFlagTextView;
    private TextView instagramTitleTextView;

    // Context
    private final Context context;

    // CONSTRUCT
    public SSInstagramView(Context context) {
        super(context);
        this.context = context;
        construct();
    }
    public SSInstagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }
    public SSInstagramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // CONSTRUCTION
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) { return; }
        View view = mInflater.inflate(R.layout.adapter_produit_instagram, this, true);

        instagramImageView = view.findViewById(R.id.instagramImageView);
        instagramFlagTextView = view.findViewById(R.id.instagramFlagTextView);
        instagramTitleTextView = view.findViewById(R.id.instagramTitleTextView);
    }

    // FILL DATA
    public void loadInstagram(SSInstagram instagram) {

        // A null item leaves the previous content in place.
        if (instagram == null) { return; }

        // Glide loads the large image into the image view, tied to this view's context.
        Glide.with(context).
                load(instagram.getImageLarge()).
                into(instagramImageView);

        // The label text is constant, not taken from the item, and the underline spans its full
        // length.
        SpannableString flagSpannableString = new SpannableString("INSTAGRAM");
        flagSpannableString.setSpan(new UnderlineSpan(), 0, flagSpannableString.length(), 0);
        instagramFlagTextView.setText(flagSpannableString);

        // An empty presentation falls back to the first produit name, e.g. presentation "" and
        // first produit "X" shows "X".
        if (instagram.getPresentation().length() > 0) {
            instagramTitleTextView.setText(instagram.getPresentation());
        } else {
            instagramTitleTextView.setText(instagram.getPremierProduit());
        }

    }

}
