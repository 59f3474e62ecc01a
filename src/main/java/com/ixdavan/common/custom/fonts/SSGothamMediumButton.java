/*
 * Gives a button the typeface from SSFonts.getGothamMedium, whether it is created in code or
 * inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSGothamMediumButton extends androidx.appcompat.widget.AppCompatButton {

    private Context context;

    public SSGothamMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSGothamMediumButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Each constructor assigns the context field before calling this, because the typeface lookup
     * reads that field.
     */
    private void construct() {
        setTypeface(SSFonts.getGothamMedium(context));
    }

}
