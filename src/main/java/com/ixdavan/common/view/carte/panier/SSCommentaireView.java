/*
 * Popup for typing a free-text message to attach to the order. construct inflates the layout and
 * wires the validate button. setMessage pre-fills the field, and validerAction hides the keyboard
 * and hands the text to the listener. It then tracks the same text and closes the popup through
 * BaseActivity, so the context must be a BaseActivity.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

public class SSCommentaireView extends LinearLayout {

    private final Context context;

    /**
     * OnCommentaireViewListener
     */

    public interface OnCommentaireViewListener {

        /**
         * Receives the raw text as typed, which may be empty; it is not trimmed or checked.
         */
        void valider(SSCommentaireView commentaireView, String message);

    }

    /**
     * When null, the text is not delivered, but validerAction still tracks it and closes the
     * popup.
     */
    private OnCommentaireViewListener onCommentaireViewListener;

    public void setOnCommentaireViewListener(OnCommentaireViewListener onCommentaireViewListener) {
        this.onCommentaireViewListener = onCommentaireViewListener;
    }

    /**
     * Outlets
     */

    private EditText commentaireEditText;

    /**
     * Constructeurs
     */

    public SSCommentaireView(Context context) {
        super(context);

        this.context = context;

        construct();
    }

    public SSCommentaireView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        construct();
    }

    public SSCommentaireView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        construct();
    }

    /**
     * TOOLS
     */

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_commentaire, this, true);

        commentaireEditText = view.findViewById(R.id.commentaireEditText);
        Button commentaireValiderButton = view.findViewById(R.id.commentaireValiderButton);

        ((BaseActivity) context).getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        commentaireValiderButton.setOnClickListener(v -> validerAction());

        //
        // SSTracking
        //
        SSTracking.trackScreen(context, "panier", "message", true);
    }

    /**
     * Replaces whatever the field holds, so the caller can show an earlier message again for
     * editing.
     */
    public void setMessage(String message) {
        commentaireEditText.setText(message);
    }

    public void validerAction() {
        SSUtils.hideKeyboard(context, commentaireEditText);

        // The listener runs before the popup is hidden, and the text is read again afterwards for
        // tracking.
        if (this.onCommentaireViewListener != null)
            this.onCommentaireViewListener.valider(this, commentaireEditText.getText().toString());

        //
        // SSTracking
        //
        SSTracking.trackEvent(context, "commander", "message shop", commentaireEditText.getText().toString(), "panier/message");

        ((BaseActivity) context).hidePopupView();
    }
}
