/*
 * Shows a popup describing one loyalty advantage: its name, an instruction line, a voucher code
 * and a description. The constructors inflate the layout and wire the close button to closeAction,
 * which asks the hosting BaseActivity to hide the popup. They also record a screen view with
 * SSTracking each time a popup is built. loadAvantage then decides from the advantage's flags
 * which parts are visible. It can be called again on the same popup, because each part is reset or
 * set on every call with a non-null advantage.
 */
package com.ixdavan.common.view.compte.comein;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.Date;

import org.json.JSONObject;

public class SSAvantagePopupView extends LinearLayout {
    // private
    private final Context context;

    private TextView avantagePopupNameTextView;
    private TextView avantagePopupInstructionTextView;
    private LinearLayout avantagePopupVoucherLayout;
    private TextView avantagePopupVoucherTextView;
    private TextView avantagePopupDescriptionTextView;

    public SSAvantagePopupView(Context context) {
        super (context);
        this.context = context;
        this.construct();
    }

    public SSAvantagePopupView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSAvantagePopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    /* privates */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }

        View view = mInflater.inflate(R.layout.view_avantage_popup, this, true);
        ImageButton avantagePopupCloseButton = view.findViewById(R.id.avantagePopupCloseButton);
        this.avantagePopupNameTextView = view.findViewById(R.id.avantagePopupNameTextView);
        this.avantagePopupInstructionTextView = view.findViewById(R.id.avantagePopupInstructionTextView);
        this.avantagePopupVoucherLayout = view.findViewById(R.id.avantagePopupVoucherLayout);
        this.avantagePopupVoucherTextView = view.findViewById(R.id.avantagePopupVoucherTextView);
        this.avantagePopupDescriptionTextView = view.findViewById(R.id.avantagePopupDescriptionTextView);

        // The listener goes through the public closeAction, so the host and the button close the
        // popup the same way.
        avantagePopupCloseButton.setOnClickListener((_view) -> {
            this.closeAction();
        });

        // Tracking runs during construction, so each new instance counts as one screen view even
        // if no advantage is ever loaded.
        SSTracking.trackScreen(this.context, "compte", "fidélité", "fidélité/push");

    }

    /* publics */
    public void loadAvantage(@Nullable JSONObject avantage) {
        if (avantage == null) {
            return;
        }

        String name = SSJSONUtils.getStringValue(avantage, "name");
        if (name.length() > 0) {
            this.avantagePopupNameTextView.setVisibility(VISIBLE);
            // The name is shown upper-cased, for example "café offert" as "CAFÉ OFFERT", and the
            // view is hidden when the name is empty.
            this.avantagePopupNameTextView.setText(name.toUpperCase());
        } else {
            this.avantagePopupNameTextView.setVisibility(GONE);
        }

        // Both are hidden first. At most one branch below shows the instruction, and only the
        // first branch shows the voucher, so an advantage that matches none of them shows neither.
        this.avantagePopupInstructionTextView.setVisibility(GONE);
        this.avantagePopupVoucherLayout.setVisibility(GONE);

        boolean available = SSJSONUtils.getBooleanValue(avantage, "available");
        boolean current = SSJSONUtils.getBooleanValue(avantage, "current");
        String voucher = SSJSONUtils.getStringValue(avantage, "voucher");
        boolean next = SSJSONUtils.getBooleanValue(avantage, "next");
        int unavailableStatus = SSJSONUtils.getIntValue(avantage, "unavailable_status");
        String dateUse = SSJSONUtils.getStringValue(avantage, "date_use");

        // The checks run in order: a usable voucher (available, current and non-empty) wins over
        // next, which wins over an unavailable status of 2 with a use date.
        if (available && current && voucher.length() > 0) {
            // consommable pour la commande
            this.avantagePopupInstructionTextView.setVisibility(VISIBLE);
            this.avantagePopupInstructionTextView.setText(this.context.getString(R.string.pour_beneficier_de_cet_avantage));
            this.avantagePopupVoucherLayout.setVisibility(VISIBLE);
            this.avantagePopupVoucherTextView.setText(voucher);
        } else if (next) {
            this.avantagePopupInstructionTextView.setVisibility(VISIBLE);
            this.avantagePopupInstructionTextView.setText(this.context.getString(R.string.cet_avantage_sera_disponible_lorsque_vous_serez_passe_au_prochain_statut));
        } else if (unavailableStatus == 2 && dateUse.length() > 0) {
            //Date use
            Date date = SSFormatters.date(this.context, dateUse, SSFormattersTemplate.yyyyMMdd);
            // The use date is read with the yyyyMMdd template and written back with the ddMMyyyy
            // template in place of the {{0}} marker in the string resource.
            this.avantagePopupInstructionTextView.setVisibility(VISIBLE);
            String instruction = this.context.getString(R.string.avantage_deja_utilise_le_n)
                    .replace("{{0}}", SSFormatters.string(this.context, date, SSFormattersTemplate.ddMMyyyy));
            this.avantagePopupInstructionTextView.setText(instruction);
        }

        // The description shows only when non-empty and is hidden otherwise, so text from an
        // earlier advantage never remains.
        String description = SSJSONUtils.getStringValue(avantage, "description");
        if (description.length() > 0) {
            this.avantagePopupDescriptionTextView.setVisibility(VISIBLE);
            this.avantagePopupDescriptionTextView.setText(description);
        }
        else {
            this.avantagePopupDescriptionTextView.setVisibility(GONE);
        }
    }

    /**
     * Throws ClassCastException when the popup's context is not a BaseActivity.
     */
    public void closeAction() {
        ((BaseActivity)this.context).hidePopupView();
    }

}
