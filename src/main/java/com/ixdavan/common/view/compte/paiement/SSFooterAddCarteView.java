/*
 * Compound view that inflates the view_footer_add_carte layout into itself when constructed and
 * adds no behaviour of its own. Each of the three standard view constructors stores the context
 * and then calls construct().
 */
package com.ixdavan.common.view.compte.paiement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixdavan.common.R;

public class SSFooterAddCarteView extends LinearLayout {

    private final Context context;

    public SSFooterAddCarteView(Context context) {

        super(context);

        this.context = context;

        construct();

    }

    public SSFooterAddCarteView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        construct();

    }

    public SSFooterAddCarteView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        this.context = context;

        construct();

    }

    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // If the inflater service is unavailable, the view stays empty instead of throwing.
        if (mInflater != null) {

            mInflater.inflate(R.layout.view_footer_add_carte, this, true);

        }

    }

}
