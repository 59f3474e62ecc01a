/*
 * Gives a text view the typeface from SSFonts.getGothamMedium, whether it is built in code or
 * inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSGothamMediumTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Context context;

    public SSGothamMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSGothamMediumTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Runs last in both constructors, after the context field it uses has been set.
     */
    private void construct() {
        setTypeface(SSFonts.getGothamMedium(context));
    }

}
