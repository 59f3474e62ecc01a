/*
 * Shows the status just reached, with a matching image, and a congratulation message, and passes
 * taps on its button to a listener. Each constructor inflates the layout and keeps the image and
 * the two text views. setDatas picks the status name, colour and image, either from the
 * first-order flag or from the given status. That name fills both the label and the {{0}}
 * placeholder of the message resource.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSComeInStatus;

public class MySushiWidgetSuiviCompleted extends LinearLayout {

    //region Interface
    public interface OnMySushiWidgetSuiviCompletedListener {

        void avantagesSelected();
    }
    //endregion

    //region Properties
    private final Context context;

    /**
     * Image for the reached status; setDatas replaces or clears it on each call.
     */
    private ImageView mySushiWidgetSuiviCompletedSateImageView;
    private TextView mySushiWidgetSuiviCompletedStateTextView;
    private TextView mySushiWidgetSuiviCompletedMessageTextView;

    /**
     * Optional; avantagesAction checks it for null before calling it.
     */
    private OnMySushiWidgetSuiviCompletedListener onMySushiWidgetSuiviCompletedListener;
    //endregion

    //region Getters & Setters
    public void setOnMySushiWidgetSuiviCompletedListener(OnMySushiWidgetSuiviCompletedListener onMySushiWidgetSuiviCompletedListener) {
        this.onMySushiWidgetSuiviCompletedListener = onMySushiWidgetSuiviCompletedListener;
    }
    //endregion

    //region Constructor
    public MySushiWidgetSuiviCompleted(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public MySushiWidgetSuiviCompleted(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public MySushiWidgetSuiviCompleted(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }
    //endregion

    //region View Setup
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available, the widget stays empty and the view fields stay unassigned.
        if (mInflater == null) return;
        // attachToRoot true adds the layout's views under this LinearLayout.
        View view = mInflater.inflate(R.layout.view_my_sushi_widget_suivi_completed, this, true);

        mySushiWidgetSuiviCompletedSateImageView = view.findViewById(R.id.mySushiWidgetSuiviCompletedSateImageView);
        mySushiWidgetSuiviCompletedStateTextView = view.findViewById(R.id.mySushiWidgetSuiviCompletedStateTextView);
        mySushiWidgetSuiviCompletedMessageTextView = view.findViewById(R.id.mySushiWidgetSuiviCompletedMessageTextView);


        Button mySushiWidgetSuiviCompletedAvantagesButton = view.findViewById(R.id.mySushiWidgetSuiviCompletedAvantagesButton);
        mySushiWidgetSuiviCompletedAvantagesButton.setOnClickListener(view1 -> avantagesAction());
    }
    //endregion

    //region Datas
    public void setDatas(SSComeInStatus comeInStatus, boolean firstOrder) {

        String stateString;

        // The first-order flag takes precedence, so comeInStatus is not read and may be null in
        // this branch.
        if (firstOrder) {
            stateString = context.getString(R.string.explorateur);
            mySushiWidgetSuiviCompletedStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item1_color));
            mySushiWidgetSuiviCompletedSateImageView.setImageResource(R.drawable.my_sushi_completed_state_1);
        } else {
            // Each case shows the status that follows the one passed in: ichi leads to the second
            // colour and image, and ni to the third.
            switch (comeInStatus) {
                case ichi:
                    stateString = context.getString(R.string.gourmet);
                    mySushiWidgetSuiviCompletedStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item2_color));
                    mySushiWidgetSuiviCompletedSateImageView.setImageResource(R.drawable.my_sushi_completed_state_2);
                    break;
                case ni:
                    stateString = context.getString(R.string.epicurien);
                    mySushiWidgetSuiviCompletedStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item3_color));
                    mySushiWidgetSuiviCompletedSateImageView.setImageResource(R.drawable.my_sushi_completed_state_3);
                    break;
                // Every other status, san included, gets an empty name and no image, and the text
                // keeps whatever colour it had before.
                default:
                    stateString = "";
                    mySushiWidgetSuiviCompletedSateImageView.setImageDrawable(null);
                    break;
            }
        }

        mySushiWidgetSuiviCompletedStateTextView.setText(stateString);
        // The same stateString fills the message, so in the default case {{0}} becomes empty.
        // Example: ichi with firstOrder false inserts the gourmet string.
        mySushiWidgetSuiviCompletedMessageTextView.setText(context.getString(R.string.vous_etes_maintenant_un_x_decouvrez_tous_les_avantages_lies_a_votre_nouveau_statut).replace("{{0}}", stateString));
    }
    //endregion

    //region Avantages
    private void avantagesAction() {
        // No-op when no listener has been set.
        if (onMySushiWidgetSuiviCompletedListener != null) {
            onMySushiWidgetSuiviCompletedListener.avantagesSelected();
        }
    }
    //endregion
}
