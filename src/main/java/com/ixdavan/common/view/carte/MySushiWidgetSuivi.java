/*
 * Shows a status label and a points message, and passes taps on its button to a listener. Each
 * constructor inflates the layout into this LinearLayout and keeps its two text views. setDatas
 * then names and colours the status and fills in the message. The message is built from a string
 * resource whose {{0}} and {{1}} placeholders are replaced with the two numbers. The points-earned
 * phrase is built the same way, then found inside that sentence and coloured.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSComeInStatus;

public class MySushiWidgetSuivi extends LinearLayout {

    //region Interface
    public interface OnMySushiWidgetSuiviListener {

        void avantagesSelected();
    }
    //endregion

    //region Properties
    private final Context context;
    /**
     * Assigned only when construct finds an inflater, so setDatas depends on that inflation having
     * happened.
     */
    private TextView mySushiWidgetSuiviStateTextView;
    private TextView mySushiWidgetSuiviMessageTextView;
    private OnMySushiWidgetSuiviListener onMySushiWidgetSuiviListener;
    //endregion

    //region Getters & Setters
    public void setOnMySushiWidgetSuiviListener(OnMySushiWidgetSuiviListener onMySushiWidgetSuiviListener) {
        this.onMySushiWidgetSuiviListener = onMySushiWidgetSuiviListener;
    }
    //endregion

    //region Constructor
    public MySushiWidgetSuivi(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public MySushiWidgetSuivi(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public MySushiWidgetSuivi(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }
    //endregion

    //region View Setup
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the widget stays empty and none of the view fields are assigned.
        if (mInflater == null) return;
        // Passing this with attachToRoot true makes the inflated views children of this layout, so
        // the returned view is this widget itself.
        View view = mInflater.inflate(R.layout.view_my_sushi_widget_suivi, this, true);

        mySushiWidgetSuiviStateTextView = view.findViewById(R.id.mySushiWidgetSuiviStateTextView);
        mySushiWidgetSuiviMessageTextView = view.findViewById(R.id.mySushiWidgetSuiviMessageTextView);

        Button mySushiWidgetSuiviAvantagesButton = view.findViewById(R.id.mySushiWidgetSuiviAvantagesButton);
        // Clicks go through avantagesAction, which checks for a listener when the tap happens, so
        // a listener set after construction is still used.
        mySushiWidgetSuiviAvantagesButton.setOnClickListener(view1 -> avantagesAction());
    }
    //endregion

    //region String
    private String getFormattedString(String text, Object... formatArgs) {
        // Needs at least one argument, since an empty array throws on index 0; with a single
        // argument {{1}} becomes the empty string. Example: text "x {{0}} y {{1}}" with (12, 30)
        // gives "x 12 y 30".
        return text
                .replace("{{0}}", String.valueOf(formatArgs[0]))
                .replace("{{1}}", String.valueOf(formatArgs.length > 1 ? formatArgs[1] : ""));
    }
    //endregion

    //region SpannableString
    private SpannableString getSpannableString(String text, String highlight) {

        SpannableString spannableString = new SpannableString(text);

        // indexOf is case-sensitive and finds only the first occurrence, so the highlight must
        // match the text exactly.
        int start = text.indexOf(highlight);
        int end = start + highlight.length();
        // When the highlight is absent, start is -1 and end has no meaning, so the text is
        // returned without a span.
        if (start >= 0) {
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.my_sushi_widget_selected_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
    //endregion

    //region Datas
    public void setDatas(SSComeInStatus comeInStatus, int nbPoints, int nbPointsLeftNextState) {

        // A null status throws NullPointerException here, because a switch on an enum reads its
        // ordinal.
        switch (comeInStatus) {
            case ichi:
                mySushiWidgetSuiviStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item1_color));
                mySushiWidgetSuiviStateTextView.setText(context.getString(R.string.explorateur));
                break;
            case ni:
                mySushiWidgetSuiviStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item2_color));
                mySushiWidgetSuiviStateTextView.setText(context.getString(R.string.gourmet));
                break;
            case san:
                mySushiWidgetSuiviStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item3_color));
                mySushiWidgetSuiviStateTextView.setText(context.getString(R.string.epicurien));
                break;
            // Any other status clears the label but leaves its previous text colour in place.
            default:
                mySushiWidgetSuiviStateTextView.setText("");
                break;
        }

        // Example: nbPoints 12 and nbPointsLeftNextState 30 replace {{0}} with 12 and {{1}} with
        // 30.
        String text = getFormattedString(context.getString(R.string.avec_cette_commande_vous_avez_gagne_x_points_plus_que_y_points_avant_de_passer_au_statut_suivant), nbPoints, nbPointsLeftNextState);
        // Lowercased so it can match where the phrase appears in the middle of the longer
        // sentence; only {{0}} is filled, with the same points value.
        String highlightedText = getFormattedString(context.getString(R.string.vous_avez_gagne_x_points).toLowerCase(), nbPoints);

        SpannableString spannableString = getSpannableString(text, highlightedText);
        mySushiWidgetSuiviMessageTextView.setText(spannableString);
    }
    //endregion

    //region Avantages
    private void avantagesAction() {
        if (onMySushiWidgetSuiviListener != null) {
            onMySushiWidgetSuiviListener.avantagesSelected();
        }
    }
    //endregion
}
