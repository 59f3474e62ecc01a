/*
 * Gives a text view the typeface from SSFonts.getHelveticaneue, whether it is created in code or
 * inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Context context;

    public SSHelveticaNeueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Runs last in each constructor, after the context field it depends on has been stored.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneue(context));
    }

}
