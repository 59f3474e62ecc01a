/*
 * Collects a cash amount for the SSPaiement given at construction and reports the outcome through
 * three callbacks: back, valider with a positive amount, or noMonnaie. The field is prefilled from
 * the monnaie value through reloadDatas, both at construction and on setMonnaie. Closing and both
 * final actions hide the BaseActivity popup before any callback runs. Back only hides the keyboard
 * and leaves navigation to the listener.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.utils.SSUtils;

public class SSMonnaieView extends LinearLayout {
    public interface OnMonnaieViewListener {
        void back(SSMonnaieView monnaieView);
        void valider(SSMonnaieView monnaieView, double monnaie, SSPaiement paiement);
        void noMonnaie(SSMonnaieView monnaieView);
    }
    private final Context context;
    private EditText monnaieEditText;
    /**
     * Prefill value. Zero or less shows an empty field.
     */
    private double monnaie = 0;
    /**
     * Only the SSPaiement constructor sets this, so views built from XML pass null to valider.
     */
    private SSPaiement paiement;

    private OnMonnaieViewListener onMonnaieViewListener;

    //setters
    public void setMonnaie(double monnaie) {
        this.monnaie = monnaie;
        // The field is null only when construct returned early for lack of an inflater.
        if (monnaieEditText != null)
            reloadDatas();
    }

    public void setOnMonnaieViewListener(OnMonnaieViewListener onMonnaieViewListener) {
        this.onMonnaieViewListener = onMonnaieViewListener;
    }

    public SSMonnaieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSMonnaieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public SSMonnaieView(Context context, SSPaiement paiement) {
        super(context);
        this.context = context;
        this.paiement = paiement;
        construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ( mInflater == null ) return;
        View view = mInflater.inflate(R.layout.view_monnaie,this,true);
        ((BaseActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout monnaieBackLayout = view.findViewById(R.id.monnaieBackLayout);
        ImageButton monnaieCloseButton = view.findViewById(R.id.monnaieCloseButton);
        monnaieEditText = view.findViewById(R.id.monnaieEditText);
        Button monnaieNoMonnaieButton = view.findViewById(R.id.monnaieNoMonnaieButton);
        Button monnaieValiderButton = view.findViewById(R.id.monnaieValiderButton);
        monnaieBackLayout.setOnClickListener(v -> backAction());
        monnaieCloseButton.setOnClickListener(v -> closeAction());
        monnaieNoMonnaieButton.setOnClickListener(v -> noMonnaieAction());
        monnaieValiderButton.setOnClickListener(v -> validerAction());

        reloadDatas();
    }

    private void reloadDatas() {
        // String.valueOf gives the Java double form, so 5 shows as "5.0".
        monnaieEditText.setText(monnaie > 0 ? String.valueOf(monnaie) : "");
    }

    private void backAction() {
        SSUtils.hideKeyboard(context, monnaieEditText);
        if (onMonnaieViewListener != null)
            onMonnaieViewListener.back(this);
    }

    /**
     * Closes without notifying the listener.
     */
    private void closeAction() {
        SSUtils.hideKeyboard(context, monnaieEditText);
        ((BaseActivity)context).hidePopupView();
    }

    ////////////////
    /// BOUTONS ///
    ////////////////
    public void noMonnaieAction() {
        SSUtils.hideKeyboard(context, monnaieEditText);
        ((BaseActivity)context).hidePopupView();
        if (onMonnaieViewListener != null)
            onMonnaieViewListener.noMonnaie(this);
    }

    public void validerAction() {
        SSUtils.hideKeyboard(context, monnaieEditText);
        ((BaseActivity)context).hidePopupView();
        if (onMonnaieViewListener != null) {
            // Commas become dots, so "12,50" parses as 12.5. Unparseable text reports noMonnaie,
            // and so does an empty field. A parsed value of zero or less reports nothing.
            String monnaieText = monnaieEditText.getText().toString().replace(",", ".");
            if (monnaieText.length() > 0 ) {
                try {
                    double monnaie = Double.parseDouble(monnaieText);
                    if (monnaie > 0)
                        onMonnaieViewListener.valider(this, monnaie, paiement);
                } catch (Exception e) {
                    onMonnaieViewListener.noMonnaie(this);
                }
            }
            else {
                onMonnaieViewListener.noMonnaie(this);
            }
        }
    }
}
