/*
 * Container view that inflates the view_keyword_cloud layout into itself and adds no behaviour of
 * its own. All three constructors cast the context to BaseActivity before inflating, so the view
 * can only be created inside a BaseActivity and throws ClassCastException elsewhere.
 */
package com.ixdavan.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;

public class SSKeywordCloudView extends ConstraintLayout {

    private final BaseActivity activity;

    public SSKeywordCloudView(Context context) {
        super(context);
        activity = (BaseActivity) context;
        construct();
    }

    private void construct() {
        final LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if(mInflater != null){
            // attachToRoot is true, so the layout's views become children of this
            // ConstraintLayout.
            mInflater.inflate(R.layout.view_keyword_cloud, this, true);
        }
    }

    public SSKeywordCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity) context;
        construct();
    }

    public SSKeywordCloudView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (BaseActivity) context;
        construct();
    }

}
