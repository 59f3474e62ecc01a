/*
 * Shows one status as a picture and its name, in a large bright style when selected and in a small
 * faded style otherwise.
 */
package com.ixdavan.common.view.compte.comein;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.utils.SSUtils;

public class SSComeInView extends LinearLayout {

    private final Context context;

    private ImageView comeInPictoImageView;
    private TextView comeInNameTextView;

    public SSComeInView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSComeInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSComeInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Construit la vue qui affiche un statut (picto et nom)
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When no inflater is returned, the view fields stay null, and loadWithStatus would then
        // fail on them.
        if(mInflater == null) return;
        View view = mInflater.inflate(R.layout.view_comein, this, true);

        comeInPictoImageView = view.findViewById(R.id.comeInPictoImageView);
        comeInNameTextView = view.findViewById(R.id.comeInNameTextView);
    }

    /**
     * Definit le visuel correspondant a un statut
     * @param status statut
     * @param selected statut selectionne
     */
    public void loadWithStatus(SSComeInStatus status, boolean selected) {
        // Selected gives a 104 dp light-tinted picture and a white 40 sp name, both opaque. Not
        // selected gives a 68 dp half-gray picture and a 20 sp half-gray name at 30% opacity. Each
        // branch sets every one of these properties, so calling again with the other flag fully
        // switches the style.
        if(selected) {
            // New layout params are built on each call, so the size set here replaces any size the
            // picture had before.
            LinearLayout.LayoutParams comeInPictoImageViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(context, 104), SSUtils.getValueInDP(context, 104));
            comeInPictoImageView.setLayoutParams(comeInPictoImageViewLayoutParams);
            comeInPictoImageView.setColorFilter(ContextCompat.getColor(context, R.color.ss_color_light));
            comeInPictoImageView.setAlpha(1f);

            comeInNameTextView.setTextColor(Color.WHITE);
            comeInNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            comeInNameTextView.setAlpha(1f);
        } else {
            LinearLayout.LayoutParams comeInPictoImageViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(context, 68), SSUtils.getValueInDP(context, 68));
            comeInPictoImageView.setLayoutParams(comeInPictoImageViewLayoutParams);
            comeInPictoImageView.setColorFilter(ContextCompat.getColor(context, R.color.ss_color_half_gray));
            comeInPictoImageView.setAlpha(0.3f);

            comeInNameTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_half_gray));
            comeInNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            comeInNameTextView.setAlpha(0.3f);
        }
        // Content is applied after the styling, from the status's own picture and its toString
        // text, so the same view can be reused for any status.
        comeInPictoImageView.setImageDrawable(status.picto());
        comeInNameTextView.setText(status.toString());
    }

}
