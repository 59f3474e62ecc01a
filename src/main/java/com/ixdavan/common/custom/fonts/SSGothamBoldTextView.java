/*
 * Gives a text view the typeface from SSFonts.getGothamBold, whether it is created in code or
 * inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSGothamBoldTextView extends androidx.appcompat.widget.AppCompatTextView {

    private final Context context;

    public SSGothamBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSGothamBoldTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Runs at the end of each constructor, after the context field it reads has been assigned.
     */
    private void construct() {
        setTypeface(SSFonts.getGothamBold(context));
    }
}
