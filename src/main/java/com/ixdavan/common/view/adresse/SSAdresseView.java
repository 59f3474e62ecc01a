/*
 * Displays one address as up to three stacked labels (alias, description, data) inflated from a
 * layout into this container. Every constructor stores the context and runs construct, which looks
 * up the three labels once. Either loadWithAdresse overload then fills them, one from a JSON
 * object and one from an SSAdresse model. The JSON overload hides empty labels, while the model
 * overload only sets text and styling.
 */
package com.ixdavan.common.view.adresse;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.adresse.SSAdresse;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

public class SSAdresseView extends LinearLayout {

    private TextView aliasLabel;
    private TextView descriptionLabel;
    private TextView dataLabel;

    /**
     * Used for fonts, colours and the inflater service, and assigned in each constructor before
     * construct runs.
     */
    private final Context context;

    //* Initialisation
    public SSAdresseView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public SSAdresseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSAdresseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    //* Association des composantes
    private void construct() {
        // Because inflate attaches to this view (third argument true), the layout's children
        // become children here and the label lookups search this view. If the system returns no
        // inflater, construct stops early and the three labels stay null.
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;

        View view = mInflater.inflate(R.layout.view_adresse, this, true);
        this.aliasLabel = view.findViewById(R.id.aliasLabel);
        this.descriptionLabel = view.findViewById(R.id.descriptionLabel);
        this.dataLabel = view.findViewById(R.id.dataLabel);
    }

    //* Remplissage de l'élément
    public void loadWithAdresse(JSONObject jsonObject) {

        // An alias with at least one character is shown in medium weight and white. Otherwise the
        // label is hidden and its font, colour and text are reset, so an alias from an earlier
        // load does not carry over.
        String aliasValue = SSJSONUtils.getStringValue(jsonObject, "alias");
        if(aliasValue.length() > 0) {
            this.aliasLabel.setVisibility(View.VISIBLE);
            this.aliasLabel.setTypeface(SSFonts.getHelveticaneueMedium(this.context));
            this.aliasLabel.setTextColor(Color.WHITE);
            this.aliasLabel.setText(aliasValue);
        }
        else {
            this.aliasLabel.setVisibility(View.GONE);
            this.aliasLabel.setTypeface(SSFonts.getHelveticaneue(this.context));
            this.aliasLabel.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
            this.aliasLabel.setText("");
        }

        String descriptionValue = SSJSONUtils.getStringValue(jsonObject, "description");
        this.descriptionLabel.setText(descriptionValue);
        // An empty description or data value collapses its label with GONE, so the remaining
        // labels close up without a blank row.
        descriptionLabel.setVisibility(descriptionValue.length() > 0 ? View.VISIBLE : View.GONE);

        String dataValue = SSJSONUtils.getStringValue(jsonObject, "data");
        this.dataLabel.setText(dataValue);
        dataLabel.setVisibility(dataValue.length() > 0 ? View.VISIBLE : View.GONE);
    }

    //* Remplissage de l'élément
    public void loadWithAdresse(SSAdresse adresse) {

        // Unlike the JSON overload, this one never changes the visibility of any label, so the
        // alias stays shown, as laid out, unless an earlier call hid it.
        if(adresse.getAlias().length() > 0) {
            this.aliasLabel.setTypeface(SSFonts.getHelveticaneueMedium(this.context));
            this.aliasLabel.setTextColor(Color.WHITE);
            this.aliasLabel.setText(adresse.getAlias());
        }
        else {
            this.aliasLabel.setTypeface(SSFonts.getHelveticaneue(this.context));
            this.aliasLabel.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
            this.aliasLabel.setText("");
        }

        this.descriptionLabel.setText(adresse.getDescription());
        this.dataLabel.setText(adresse.getData());
    }
}
