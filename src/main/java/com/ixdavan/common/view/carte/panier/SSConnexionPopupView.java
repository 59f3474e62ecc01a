/*
 * Popup asking the user to log in or sign up, with a title and description set by the caller.
 * construct inflates the layout and wires the close, login and sign-up buttons. Each action first
 * hides the popup through BaseActivity, which means the context must be one. The login and sign-up
 * actions then tell the listener which choice was made; close tells nobody.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;

public class SSConnexionPopupView extends LinearLayout {

    private final Context context;

    /**
     * OnConnexionPopupViewListener
     */

    public interface OnConnexionPopupViewListener {

        /**
         * Called after the popup is already hidden, so whatever the listener opens appears without
         * the popup.
         */
        void connexion(SSConnexionPopupView connexionPopupView);

        /**
         * Called like connexion, after hidePopupView, when the sign-up button is tapped.
         */
        void inscription(SSConnexionPopupView connexionPopupView);

    }

    /**
     * When null, login and sign-up only close the popup.
     */
    private OnConnexionPopupViewListener onConnexionPopupViewListener;

    public void setOnConnexionPopupViewListener(OnConnexionPopupViewListener onConnexionPopupViewListener) {
        this.onConnexionPopupViewListener = onConnexionPopupViewListener;
    }

    /**
     * Outlets
     */

    private TextView connexionPopupTitleTextView;

    private TextView connexionPopupDescriptionTextView;

    /**
     * Constructeurs
     */

    public SSConnexionPopupView(Context context) {
        super(context);

        this.context = context;

        construct();
    }

    public SSConnexionPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        construct();
    }

    public SSConnexionPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        View view = mInflater.inflate(R.layout.view_connexion_popup, this, true);

        ImageButton connexionPopupCloseButton = view.findViewById(R.id.connexionPopupCloseButton);
        Button connexionPopupConnexionButton = view.findViewById(R.id.connexionPopupConnexionButton);
        Button connexionPopupInscriptionButton = view.findViewById(R.id.connexionPopupInscriptionButton);
        connexionPopupTitleTextView = view.findViewById(R.id.connexionPopupTitleTextView);
        connexionPopupDescriptionTextView = view.findViewById(R.id.connexionPopupDescriptionTextView);

        connexionPopupCloseButton.setOnClickListener(v -> closeAction());
        connexionPopupConnexionButton.setOnClickListener(v -> connexionAction());
        connexionPopupInscriptionButton.setOnClickListener(v -> inscriptionAction());
    }

    /**
     * Setting the text needs construct to have found the view, so it is only reliable after
     * inflation succeeded.
     */
    public void setTitle(String title) {
        connexionPopupTitleTextView.setText(title);
    }

    public void setDescription(String description) {
        connexionPopupDescriptionTextView.setText(description);
    }

    /**
     * Dismisses the popup without any listener call, so callers cannot tell it apart from the user
     * just leaving.
     */
    public void closeAction() {
        ((BaseActivity) context).hidePopupView();
    }

    public void connexionAction() {
        ((BaseActivity) context).hidePopupView();

        if (this.onConnexionPopupViewListener != null)
            this.onConnexionPopupViewListener.connexion(this);
    }

    public void inscriptionAction() {
        ((BaseActivity) context).hidePopupView();

        if (this.onConnexionPopupViewListener != null)
            this.onConnexionPopupViewListener.inscription(this);
    }
}
