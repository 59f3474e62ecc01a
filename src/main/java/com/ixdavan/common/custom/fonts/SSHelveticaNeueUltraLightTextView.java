/*
 * Gives a text view the typeface from SSFonts.getHelveticaneueUltraLight, for instances
 * constructed in code and those inflated from layout XML resources.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueUltraLightTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Context context;

    public SSHelveticaNeueUltraLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueUltraLightTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Each constructor assigns the context field before this call, so the typeface lookup reads a
     * value that is already set.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneueUltraLight(context));
    }

}
