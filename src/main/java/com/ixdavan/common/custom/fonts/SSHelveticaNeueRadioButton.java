/*
 * Gives a radio button the typeface from SSFonts.getHelveticaneue, whether it is built in code or
 * inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueRadioButton extends androidx.appcompat.widget.AppCompatRadioButton {

    private Context context;

    public SSHelveticaNeueRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueRadioButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Both constructors store the context field first, because this typeface lookup reads it.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneue(context));
    }

}
