/*
 * Shows a fixed information dialog whose only control is a close button that dismisses it.
 */
package com.ixdavan.common.dialogs.carte.panier;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSLivraisonSansContactDialog extends Dialog {

    private final Context context;

    public SSLivraisonSansContactDialog(Context context) {

        super(context);

        // Must run before the findViewById calls below, which look up views in this layout.
        this.setContentView(R.layout.dialog_livraison_sans_contact);

        this.context = context;

        LinearLayout livraisonSansContactLayout = findViewById(R.id.livraisonSansContactLayout);
        ImageButton livraisonSansContactCloseButton = findViewById(R.id.livraisonSansContactCloseButton);

        // Clearing the window background leaves only the white background painted on the layout
        // visible.
        if(this.getWindow() != null)
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The 16 dp value is converted to pixels by SSUtils before the background is applied.
        SSUtils.setCustomBackground(livraisonSansContactLayout, Color.WHITE, SSUtils.getValueInDP(context, 16));

        livraisonSansContactCloseButton.setOnClickListener(view -> hideAction());
    }

    /*
	 * GESTION ACTION
	 */
    private void hideAction()
    {
        dismiss();
    }
}
