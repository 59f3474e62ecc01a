/*
 * Shows a CVC input popup inside a BaseActivity and reports an entered code of three or four
 * characters to its listener. Construction switches the activity window to resize for the soft
 * keyboard and uppercases typed text. The validate button runs validerAction, which either hands
 * the code on and closes the popup, or shows an error alert and logs a tracking event.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

public class SSCvcView extends LinearLayout {
    public interface OnCvcViewListener {
        void valider(SSCvcView cvcView, String cvcString);
    }
    private final Context context;
    private EditText cvcEditText;

    private OnCvcViewListener onCvcViewListener;
    //setters
    public void setOnCvcViewListener(OnCvcViewListener onCvcViewListener) {
        this.onCvcViewListener = onCvcViewListener;
    }

    public SSCvcView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSCvcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSCvcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ( mInflater == null ) return;
        // The context must be a BaseActivity, since the window and popup calls cast it.
        View view = mInflater.inflate(R.layout.view_cvc,this,true);
        ((BaseActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        cvcEditText = view.findViewById(R.id.cvcEditText);
        Button cvcValiderButton = view.findViewById(R.id.cvcValiderButton);
        // setFilters replaces any filters already on the field with this single AllCaps filter.
        cvcEditText.setFilters( new InputFilter[] { new InputFilter.AllCaps() });
        cvcValiderButton.setOnClickListener(v -> validerAction());
    }
    ////////////////
    /// BOUTONS ///
    ////////////////
    public void validerAction() {
        SSUtils.hideKeyboard(context, cvcEditText);
        String cvcText = cvcEditText.getText().toString();
        // Only the length is checked, not the character type. "123" and "1234" pass, while "12"
        // shows the alert and leaves the popup open. On success the listener runs before the popup
        // is hidden.
        if (cvcText.length() == 3 || cvcText.length() == 4) {
            if (onCvcViewListener != null)
                onCvcViewListener.valider(this, cvcText);
            ((BaseActivity)context).hidePopupView();
        } else {
            ((BaseActivity)context).showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.merci_de_saisir_un_cvc_valide), context.getString(R.string.ok), null);
            SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), context.getString(R.string.merci_de_saisir_un_cvc_valide), "panier/cvc");
        }
    }
}
