/*
 * Gives a text view the typeface from SSFonts.getHelveticaneueMedium, whether it is constructed in
 * code or inflated from layout XML resources.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueMediumTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Context context;

    public SSHelveticaNeueMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueMediumTextView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Called at the end of each constructor, once the context field it uses has been assigned.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneueMedium(context));
    }

}
