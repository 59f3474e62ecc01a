/*
 * Asks for confirmation before removing a carte item. The caller stores the item with setCarte and
 * a callback with setOnDeleteCarteDialogListener before showing the dialog. OK passes both the
 * dialog and that stored object to the callback, then dismisses. Cancel only dismisses.
 */
package com.ixdavan.common.dialogs.carte.panier;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONObject;

public class SSDeleteCarteDialog extends Dialog {

    public interface OnDeleteCarteDialogListener
    {
        /**
         * Receives this dialog and the object stored by setCarte, which is null if setCarte was
         * never called.
         */
        void delete(SSDeleteCarteDialog dialog, JSONObject itemCarte);
    }

    private final Context context;

    /**
     * Passed to the listener as it is when OK is pressed; it is never read or changed here.
     */
    private JSONObject carte;

    private OnDeleteCarteDialogListener onDeleteCarteDialogListener;

    public void setCarte(JSONObject carte) {
        this.carte = carte;
    }

    public void setOnDeleteCarteDialogListener(OnDeleteCarteDialogListener onDeleteCarteDialogListener) {
        this.onDeleteCarteDialogListener = onDeleteCarteDialogListener;
    }

    public SSDeleteCarteDialog(Context context) {

        super(context);

        this.setContentView(R.layout.dialog_delete_carte);
        this.context = context;

        LinearLayout deleteCarteLayout = findViewById(R.id.deleteCarteLayout);
        Button deleteCarteCancelButton = findViewById(R.id.deleteCarteCancelButton);
        Button deleteCarteOkButton = findViewById(R.id.deleteCarteOkButton);

        if(this.getWindow() != null)
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        SSUtils.setCustomBackground(deleteCarteLayout, Color.WHITE, SSUtils.getValueInDP(context, 16));

        SSUtils.setCustomBackground(deleteCarteCancelButton, ContextCompat.getColor(context, R.color.ss_color_medium), SSUtils.getValueInDP(context, 2));

        deleteCarteCancelButton.setOnClickListener(view -> cancelAction());

        SSUtils.setCustomBackground(deleteCarteOkButton, ContextCompat.getColor(context, R.color.ss_color_medium), SSUtils.getValueInDP(context, 2));

        deleteCarteOkButton.setOnClickListener(view -> okAction());
    }

    /*
	 * GESTION ACTION
	 */
    private void hideAction()
    {
        dismiss();
    }

    private void cancelAction()
    {
        this.hideAction();
    }

    private void okAction()
    {
        // With no listener set, OK just closes the dialog. When one is set, it runs before
        // dismiss, while the dialog is still showing.
        if(onDeleteCarteDialogListener != null)
            onDeleteCarteDialogListener.delete(SSDeleteCarteDialog.this, carte);

        this.hideAction();
    }
}
