/*
 * Shows one advantage as a single icon character, a name and a separator line. loadWithAvantage
 * reads the advantage's icon name and looks it up in a second JSON object of icons to get a
 * hexadecimal code point. It then draws that code point as text. showSeparator lets a list hide
 * the line, for example after its last item.
 */
package com.ixdavan.common.view.compte.comein;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

public class SSAvantageItemView extends LinearLayout {
    // private
    private final Context context;
    private TextView avantagePictoTextView;
    private TextView avantageLabelTextView;
    private View avantageSeparatorView;

    public SSAvantageItemView(Context context) {
        super (context);
        this.context = context;
        this.construct();
    }

    public SSAvantageItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSAvantageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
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

        View view = mInflater.inflate(R.layout.view_avantage_item, this, true);
        this.avantagePictoTextView = view.findViewById(R.id.avantagePictoTextView);
        this.avantageLabelTextView = view.findViewById(R.id.avantageLabelTextView);
        this.avantageSeparatorView = view.findViewById(R.id.avantageSeparatorView);
    }

    /* publics */
    public void loadWithAvantage(@Nullable JSONObject avantage, @Nullable JSONObject icones) {
        // Cleared first, so that a missing icon name, a failed lookup or a zero code point leaves
        // no earlier icon on screen.
        this.avantagePictoTextView.setText("");

        String nomIcone = SSJSONUtils.getStringValue(avantage, "icon");
        if (nomIcone.length() > 0) {
            String icone = SSJSONUtils.getStringValue(icones, nomIcone);
            // "2605" is parsed as 9733 and drawn as one char; a value that is not hexadecimal
            // makes parseInt throw NumberFormatException.
            if (icone.length() > 0) {
                // the icon value is a hexadecimal code point
                int unicode = Integer.parseInt(icone, 16);
                if (unicode > 0) {
                    String value = "";
                    value += (char) unicode;
                    this.avantagePictoTextView.setText(value);
                }
            }
        }
        // The name is set whatever happened with the icon.
        this.avantageLabelTextView.setText(SSJSONUtils.getStringValue(avantage, "name"));
    }

    public void showSeparator(boolean showSeparator) {
        this.avantageSeparatorView.setVisibility(showSeparator ? VISIBLE : GONE);
    }
}
