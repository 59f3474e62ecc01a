/*
 * Draws one page-indicator item made of a filled dot and an outlined ring, both in dotColor.
 * construct styles both views once, so dotColor and showSelectionBackground must be set before it
 * runs. setSelected then shows or hides the ring and changes the dot's opacity.
 */
package com.ixdavan.common.view.carte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSPageControlItemView extends RelativeLayout {

    // Views
    private View pageControlSelectedDotView;
    private View pageControlDotView;

    // Data(s)
    private final Context context;
    /**
     * Defaults used by the one-argument and attribute-set constructors: a white dot with the
     * selection ring enabled.
     */
    private int dotColor = Color.WHITE;
    private boolean showSelectionBackground = true;

    public SSPageControlItemView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Color and ring option are assigned before construct, since the drawables are built from them
     * only there.
     */
    public SSPageControlItemView(Context context, int dotColor, boolean showSelectionBackground) {
        super(context);
        this.context = context;
        this.dotColor = dotColor;
        this.showSelectionBackground = showSelectionBackground;
        construct();
    }

    public SSPageControlItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * Création et initialisation de la vue
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return;
        @SuppressLint("InflateParams")
        View view = mInflater.inflate(R.layout.view_page_control_item, this, true);

        pageControlSelectedDotView = view.findViewById(R.id.pageControlSelectedDotView);
        pageControlDotView = view.findViewById(R.id.pageControlDotView);

        GradientDrawable pageControlSelectedDotViewBackgroundDrawable = new GradientDrawable();
        pageControlSelectedDotViewBackgroundDrawable.setColor(Color.TRANSPARENT);
        pageControlSelectedDotViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(context, 1), dotColor);
        pageControlSelectedDotViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 5));
        pageControlSelectedDotView.setBackground(pageControlSelectedDotViewBackgroundDrawable);

        GradientDrawable pageControlDotViewBackgroundDrawable = new GradientDrawable();
        pageControlDotViewBackgroundDrawable.setColor(dotColor);
        pageControlDotViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 2));
        pageControlDotView.setBackground(pageControlDotViewBackgroundDrawable);
    }

    /**
     * Mise à jour du statut de sélection de l'élément
     */
    @Override
    public void setSelected(boolean selected) {
        // Selection never hides the dot. When selected, the dot is fully opaque and the ring shows
        // only if showSelectionBackground is true. When unselected, the ring is hidden and the dot
        // fades to 30%. INVISIBLE rather than GONE keeps the ring's space in the layout in both
        // states.
        if (selected) {
            pageControlSelectedDotView.setVisibility(showSelectionBackground ? VISIBLE : INVISIBLE);
            pageControlDotView.setAlpha(1f);
        } else {
            pageControlSelectedDotView.setVisibility(INVISIBLE);
            pageControlDotView.setAlpha(0.3f);
        }
    }
}
