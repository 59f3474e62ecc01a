/*
 * Draws a single page of the instance carousel. It inflates view_item_instance into itself and
 * shows an integer in its text view through setIndex. Every constructor casts the context to
 * BaseActivity and inflates the layout right away, so setIndex can be called as soon as the view
 * exists.
 */
package com.ixdavan.common.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;

public class SSItemInstanceView extends RelativeLayout {

   private TextView indexTextView;

   int index = 0;

   private BaseActivity activity;

    public SSItemInstanceView(Context context) {
        super(context);
        this.activity = (BaseActivity) context;
        construct();
    }

    public SSItemInstanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (BaseActivity) context;
        construct();
    }

    public SSItemInstanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = (BaseActivity) context;
        construct();
    }

    public void construct() {
        LayoutInflater mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            mInflater.inflate(R.layout.view_item_instance, this, true);
            indexTextView = findViewById(R.id.indexTextView);

        }
    }

    /**
     * Stores the value in index and writes it as decimal text. If the inflater was null at
     * construction, indexTextView is null and this call throws.
     */
    public void setIndex(int index) {
        this.index = index;
        indexTextView.setText(String.valueOf(index));
    }
}
