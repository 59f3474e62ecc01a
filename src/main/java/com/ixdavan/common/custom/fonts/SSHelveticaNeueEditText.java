/*
 * Gives an editable text field the typeface from SSFonts.getHelveticaneue, whether it is built in
 * code or inflated from XML.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdavan.common.utils.SSFonts;

public class SSHelveticaNeueEditText extends androidx.appcompat.widget.AppCompatEditText {

    private Context context;

    public SSHelveticaNeueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSHelveticaNeueEditText(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Runs after both constructors have stored the context field, which the typeface lookup needs.
     */
    private void construct() {
        setTypeface(SSFonts.getHelveticaneue(context));
    }

}
