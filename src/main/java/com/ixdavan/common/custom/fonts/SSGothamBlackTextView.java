/*
 * Gives a text view the typeface from SSFonts.getGothamBlack, whether it is built in code or
 * inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSGothamBlackTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Context context;

    public SSGothamBlackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSGothamBlackTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Both constructors set the context field before calling this, because the typeface lookup
     * reads it.
     */
    private void construct() {
        setTypeface(SSFonts.getGothamBlack(context));
    }

}
