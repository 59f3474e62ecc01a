/*
 * Gives a text view the typeface from SSFonts.getHelveticaneueBold, whether it is created in code
 * or inflated from layout XML resources.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueBoldTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Context context;

    public SSHelveticaNeueBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueBoldTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Called at the end of each constructor, once the context field it depends on has been
     * assigned.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneueBold(context));
    }

}
