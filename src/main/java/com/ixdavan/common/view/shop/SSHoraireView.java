/*
 * Shows a shop's opening hours in two columns. load() stores the shop id and the indices of closed
 * days, then loadDatas() reads the hour rows through SSShopDAO on a background thread with Needle.
 * The UI step builds one block per row, with a day label, a red icon if the day is closed and the
 * hours text, and sends the blocks alternately to the two column layouts. The context passed to
 * each constructor must be a BaseActivity, because it is cast to one.
 */
package com.ixdavan.common.view.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

public class SSHoraireView extends ConstraintLayout {

    private final BaseActivity activity;
    /**
     * Set as soon as loadDatas() has scheduled its work, not when the work finishes. After that,
     * load() only updates idShop and joursFermes and does not fetch again.
     */
    private Boolean loaded = false;
    private Integer idShop;
    /**
     * Indices of closed days, matched against each hour row's position. It must be non-null by the
     * time the UI step runs whenever rows exist, because contains() is called on it for every row.
     */
    private List<Integer> joursFermes;
    /**
     * Written on the background thread in doWork() and read afterwards on the UI thread in
     * thenDoUiRelatedWork().
     */
    private List<SSHoraire> horaires;
    private LinearLayout horairesLayout1, horairesLayout2;

    public SSHoraireView(Context context) {
        super(context);
        activity = (BaseActivity) context;
        construct();
    }

    public SSHoraireView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity) context;
        construct();
    }

    public SSHoraireView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (BaseActivity) context;
        construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }
        mInflater.inflate(R.layout.view_horaires, this, true);
        horairesLayout1 = (LinearLayout) findViewById(R.id.horairesLayout1);
        horairesLayout2 = (LinearLayout) findViewById(R.id.horairesLayout2);
        if(idShop != null) {
            loadDatas();
        }
    }

    /**
     * The first call fetches and draws the hours. Later calls store the new arguments but draw
     * nothing new, because loaded is already true.
     */
    public void load(Integer _idShop, List<Integer> _fermetures) {
        idShop = _idShop;
        joursFermes = _fermetures;
        if(!loaded) {
            loadDatas();
        }
    }

    /**
     * Database work runs off the UI thread, and the views are only created and attached in the UI
     * callback.
     */
    private void loadDatas() {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork() {
                horaires = SSShopDAO.horaires(activity, idShop);
                return true;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean produit) {
                // A null or empty result adds no block, so both columns stay as the inflated
                // layout left them.
                if(horaires != null && horaires.size() > 0) {
                    int index = 0;
                    for (SSHoraire horaire : horaires) {
                        // index is the 0-based row position and drives three things: the closed
                        // check, the label resource and the column. For example, the third row has
                        // index 2, takes its label from the string resource "jour_2", and is
                        // marked closed if joursFermes contains 2.
                        boolean ferme = joursFermes.contains(Integer.valueOf(index));
                        String jourLabel = SSUtils.getStringResourceByName("jour_" + index, activity);
                        LinearLayout horaireLayout = new LinearLayout(activity);
                        LinearLayout.LayoutParams horaireLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // 20dp margins on the left, top and right, and none at the bottom, so
                        // vertical spacing comes only from each block's top margin.
                        horaireLayoutParams.setMargins(SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20), 0);
                        horaireLayout.setLayoutParams(horaireLayoutParams);
                        horaireLayout.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout horaireJourLayout = new LinearLayout(activity);
                        LinearLayout.LayoutParams horaireJourLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        horaireJourLayout.setLayoutParams(horaireJourLayoutParams);
                        horaireJourLayout.setOrientation(LinearLayout.HORIZONTAL);
                        horaireJourLayout.setGravity(Gravity.CENTER_VERTICAL);
                        horaireLayout.addView(horaireJourLayout);
                        TextView horaireJourTextView = new TextView(activity);
                        LinearLayout.LayoutParams horaireJourTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        horaireJourTextViewLayoutParams.setMargins(0, 0, 0, 0);
                        horaireJourTextView.setLayoutParams(horaireJourTextViewLayoutParams);
                        horaireJourTextView.setText(jourLabel);
                        horaireJourTextView.setTypeface(SSFonts.getHelveticaneue(activity));
                        horaireJourTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                        horaireJourTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        horaireJourLayout.addView(horaireJourTextView);
                        // For a closed day, an 18dp square red icon goes after the label in the
                        // same horizontal row, 7dp to its right.
                        if(ferme) {
                            ImageView fermeImageView = new ImageView(activity);
                            LinearLayout.LayoutParams fermeImageViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 18), SSUtils.getValueInDP(activity, 18));
                            fermeImageViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 7), 0, 0, 0);
                            fermeImageView.setImageResource(R.drawable.ss_comein_info);
                            fermeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            fermeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_red));
                            fermeImageView.setLayoutParams(fermeImageViewLayoutParams);
                            horaireJourLayout.addView(fermeImageView);
                        }
                        TextView horaireTextView = new TextView(activity);
                        LinearLayout.LayoutParams horaireTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        horaireTextViewLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 8), 0, 0);
                        horaireTextView.setLayoutParams(horaireTextViewLayoutParams);
                        horaireTextView.setText(horaire.getText(activity));
                        horaireTextView.setLineSpacing(2.0f, 1.0f);
                        // The hours of a closed day are drawn in mid gray instead of white, so the
                        // day still shows but looks inactive.
                        horaireTextView.setTextColor(ferme ? ContextCompat.getColor(activity, R.color.ss_mid_gray) : ContextCompat.getColor(activity, android.R.color.white));
                        horaireTextView.setTypeface(SSFonts.getHelveticaneue(activity));
                        horaireTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        horaireLayout.addView(horaireTextView);

                        // Days alternate between the two columns
                        if (index % 2 == 0) {
                            horairesLayout1.addView(horaireLayout);
                        } else {
                            horairesLayout2.addView(horaireLayout);
                        }
                        index++;
                    }
                }
            }
        });
        // Runs on the calling thread right after scheduling, before the background work has
        // finished.
        loaded = true;
    }

}
