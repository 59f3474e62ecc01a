/*
 * Compound form field that inflates view_form_edittext into this RelativeLayout and keeps the
 * TextInputLayout and SSEditText it contains. Each constructor stores the context and calls
 * construct to look up both children. getEditText hands out the edit text for reading or
 * listening, and setHint puts the hint on the TextInputLayout rather than on the edit text.
 */
package com.ixdavan.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;

public class SSFormEditText extends RelativeLayout {

    public SSEditText getEditText (){
        return formEditText;
    }

    public SSFormEditText(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    private final Context context;
    private TextInputLayout formTextInputLayout;
    private SSEditText formEditText;

    public SSFormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSFormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Without an inflater both fields stay null, so getEditText returns null and setHint
        // throws NullPointerException.
        if (mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_form_edittext, this, true);
        this.formTextInputLayout = view.findViewById(R.id.formTextInputLayout);
        this.formEditText = view.findViewById(R.id.formEditText);
    }

    public void setHint(String hint){
        formTextInputLayout.setHint(hint);
    }



}
