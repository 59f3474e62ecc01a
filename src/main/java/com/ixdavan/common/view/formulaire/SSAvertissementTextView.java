/*
 * Styles a text view as a warning banner. Each of its two constructors keeps the context and calls
 * construct(), which sets a background color resource, padding, the Helvetica Neue typeface, a 12
 * sp size and black text.
 */
package com.ixdavan.common.view.formulaire;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSUtils;

/**
 * TextView d'avertissement avec couleur de fond, police et couleur de texte fixes
 */
public class SSAvertissementTextView extends androidx.appcompat.widget.AppCompatTextView {

    private final Context context;

    public SSAvertissementTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        construct();   }

    public SSAvertissementTextView(Context context) {
        super(context);
        this.context = context;

        construct();
    }

    private void construct() {
        // Resolves the color resource against the stored context.
        setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_avertissement));
        // Sets 20 on the left and right and 10 on the top and bottom, each value passed through
        // SSUtils.getValueInDP.
        setPadding(SSUtils.getValueInDP(context, 20), SSUtils.getValueInDP(context, 10), SSUtils.getValueInDP(context, 20), SSUtils.getValueInDP(context, 10));
        setTypeface(SSFonts.getHelveticaneue(context));
        // The size is in sp, so it follows the user's font scale setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTextColor(Color.BLACK);
    }
}
