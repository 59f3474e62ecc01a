/*
 * Gives an editable text field the typeface from SSFonts.getHelveticaneueMedium, whether it is
 * created in code or inflated from layout XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueMediumEditText extends androidx.appcompat.widget.AppCompatEditText {

    private Context context;

    public SSHelveticaNeueMediumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueMediumEditText(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Runs after both constructors have set the context field, which this typeface lookup reads.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneueMedium(context));
    }

}
