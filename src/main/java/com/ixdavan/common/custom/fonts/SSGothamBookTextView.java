/*
 * Gives a text view the typeface from SSFonts.getGothamBook, for instances built in code and for
 * those inflated from XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSGothamBookTextView extends androidx.appcompat.widget.AppCompatTextView {

    private final Context context;

    public SSGothamBookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSGothamBookTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Called by both constructors only after the context field is stored, since the lookup depends
     * on it.
     */
    private void construct() {
        setTypeface(SSFonts.getGothamBook(context));
    }
}
