/*
 * Gives a text view the typeface from SSFonts.getHelveticaneueItalic, for instances created in
 * code and those inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueItalicTextView extends androidx.appcompat.widget.AppCompatTextView {

    private final Context context;

    public SSHelveticaNeueItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueItalicTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * The final context field is assigned in each constructor before this call, so the lookup
     * always sees it set.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneueItalic(context));
    }

}
