/*
 * Shows one SSActualite as an image, an underlined flag and a title. construct inflates the layout
 * and binds the three subviews, and loadActualite fills them, loading the picture through Glide.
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
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.commons.SSPictureType;

public class SSActualiteView extends LinearLayout {

    // SUBVIEWS
    private ImageView actualiteImageView;
    private TextView actualiteFlagTextView;
    private TextView actualiteTitleTextView;

    // Context
    private final Context context;

    // CONSTRUCT
    public SSActualiteView(Context context) {
        super(context);
        this.context = context;
        construct();
    }
    public SSActualiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }
    public SSActualiteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // CONSTRUCTION
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) { return; }
        // With attachToRoot true the layout's children are added to this view and searched by the
        // lookups below.
        View view = mInflater.inflate(R.layout.adapter_actualite, this, true);

        actualiteImageView = view.findViewById(R.id.actualiteImageView);
        actualiteFlagTextView = view.findViewById(R.id.actualiteFlagTextView);
        actualiteTitleTextView = view.findViewById(R.id.actualiteTitleTextView);
    }

    // FILL DATA
    public void loadActualite(SSActualite actualite) {
        // A null item leaves whatever was shown before in place.
        if (actualite == null) { return; }

        // Glide loads the SSPictureType.actualiteDetail URL of the item into the image view, tied
        // to this view's context.
        Glide.with(context).
                load(actualite.pictureURL(context, SSPictureType.actualiteDetail)).
                into(actualiteImageView);

        // The underline span runs from 0 to the string's full length, so the whole flag is
        // underlined.
        SpannableString flagSpannableString = new SpannableString(actualite.getFlag());
        flagSpannableString.setSpan(new UnderlineSpan(), 0, flagSpannableString.length(), 0);
        actualiteFlagTextView.setText(flagSpannableString);

        actualiteTitleTextView.setText(actualite.getTitle());
    }

}
