/*
 * Gives a text view the typeface from SSFonts.getIcomoon, whether it is built in code or inflated
 * from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSIcomoonTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Context context;

    public SSIcomoonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSIcomoonTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Called by both constructors after they store the context field, which this lookup reads.
     */
    private void construct() {
        setTypeface(SSFonts.getIcomoon(context));
    }

}
