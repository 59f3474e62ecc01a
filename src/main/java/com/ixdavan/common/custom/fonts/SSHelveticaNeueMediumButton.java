/*
 * Gives a button the typeface from SSFonts.getHelveticaneueMedium, for instances built in code as
 * well as those inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueMediumButton extends androidx.appcompat.widget.AppCompatButton {

    private Context context;

    public SSHelveticaNeueMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueMediumButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Each constructor stores the context before this call, because the typeface lookup depends on
     * that field.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneueMedium(context));
    }

}
