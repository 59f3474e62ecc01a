/*
 * Builds a horizontal row of selectable pill labels for three kinds of advantage, repeated ten
 * times to give thirty tabs, one of them highlighted. A tab click stores its index as the
 * selection, restyles every label and tells the listener which of the three kinds was chosen.
 * setSelectedIndex only stores a new index; updateDisplay must follow it to restyle the labels,
 * and neither of them notifies the listener.
 */
package com.ixdavan.common.view.compte.comein;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueMediumTextView;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSTypeAvantageView extends LinearLayout {

    private Context context;

    private OnTypeAvantageViewListener onTypeAvantageViewListener;

    /**
     * Index among all thirty tabs, not among the three kinds; 16 falls on the second kind, since
     * 16 % 3 is 1.
     */
    private int selectedIndex = 16;
    private List<String> types = new ArrayList<>();
    private List<RelativeLayout> typeLayouts = new ArrayList<>();
    private List<TextView> typeTextViews = new ArrayList<>();

    public interface OnTypeAvantageViewListener {
        void moveAction(SSTypeAvantageView view, int position);
    }

    public SSTypeAvantageView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSTypeAvantageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSTypeAvantageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Returns the list field itself, so changes made by the caller reach the view.
     */
    public List<String> getTypes() {
        return types;
    }

    /**
     * Tab containers in display order, where entry i carries tag i.
     */
    public List<RelativeLayout> getTypeLayouts() {
        return typeLayouts;
    }

    public void setOnTypeAvantageViewListener(OnTypeAvantageViewListener onTypeAvantageViewListener) {
        this.onTypeAvantageViewListener = onTypeAvantageViewListener;
    }

    /**
     * Construit la vue qui permet de selectionner le type d'un avantage
     */
    private void construct() {
        setOrientation(LinearLayout.HORIZONTAL);

        types.clear();
        types.add(context.getString(R.string.avantages_de_mon_statut));
        types.add(context.getString(R.string.disponible));
        types.add(context.getString(R.string.au_prochain_statut));

        // Set again before the tabs are built, so the loop below highlights tab 16 on creation.
        selectedIndex = 3 * 5 + 1;

        removeAllViews();
        typeLayouts.clear();
        typeTextViews.clear();
        // One handler is shared by all tabs, and the tag set in the loop below holds each tab's
        // index, so the clicked container tells which label to highlight.
        View.OnClickListener typeOnClickListener = view -> {
            int index = (int) view.getTag();
            selectedIndex = index;
            TextView selectedTypeTextView = typeTextViews.get(index);
            // Every label is reset to transparent and faded first, so only the clicked one ends up
            // highlighted.
            for (TextView textView : typeTextViews) {
                GradientDrawable textViewBackgroundDrawable = new GradientDrawable();
                textViewBackgroundDrawable.setColor(Color.TRANSPARENT);
                textViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
                textView.setBackgroundDrawable(textViewBackgroundDrawable);
                textView.setAlpha(0.2f);
            }
            GradientDrawable textViewBackgroundDrawable = new GradientDrawable();
            textViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_light_alpha_50));
            textViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
            selectedTypeTextView.setBackgroundDrawable(textViewBackgroundDrawable);
            selectedTypeTextView.setAlpha(1f);

            // The listener gets the kind index, from 0 to 2; clicking tab 22 reports 22 % 3 = 1.
            if (onTypeAvantageViewListener != null) onTypeAvantageViewListener.moveAction(SSTypeAvantageView.this, selectedIndex % types.size());
        };
        // Ten copies of the three kinds give thirty tabs whose labels repeat in order, with tab i
        // showing types[i % 3].
        for(int i = 0; i < types.size() * 10; i ++) {
            RelativeLayout.LayoutParams layoutParams;
            RelativeLayout typeLayout = new RelativeLayout(context);
            LayoutParams typeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            typeLayout.setTag(i);
            typeLayout.setLayoutParams(typeLayoutParams);
            typeLayout.setOnClickListener(typeOnClickListener);
            addView(typeLayout);
            typeLayouts.add(typeLayout);

            SSHelveticaNeueMediumTextView typeTextView = new SSHelveticaNeueMediumTextView(context);
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(context, 20));
            // -1 equals RelativeLayout.TRUE, which centres the label in its container.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            typeTextView.setLayoutParams(layoutParams);
            typeTextView.setTextColor(Color.WHITE);
            typeTextView.setGravity(Gravity.CENTER);
            typeTextView.setPadding(SSUtils.getValueInDP(context, 20), 0, SSUtils.getValueInDP(context, 20), 0);
            typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            typeTextView.setAlpha(selectedIndex == i ? 1f : 0.2f);
            typeTextView.setText(types.get(i % types.size()));
            GradientDrawable typeTextViewBackgroundDrawable = new GradientDrawable();
            typeTextViewBackgroundDrawable.setColor(selectedIndex == i ? ContextCompat.getColor(context, R.color.ss_color_light_alpha_50) : Color.TRANSPARENT);
            typeTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
            typeTextView.setBackgroundDrawable(typeTextViewBackgroundDrawable);
            typeLayout.addView(typeTextView);
            typeTextViews.add(typeTextView);
        }
    }

    /**
     * Restyles every label from selectedIndex the same way the click handler does, for use after
     * setSelectedIndex; an index outside 0 to 29 leaves every label faded.
     */
    public void updateDisplay() {
        for(int i = 0; i < typeTextViews.size(); i ++) {
            TextView textView = typeTextViews.get(i);
            textView.setAlpha(selectedIndex == i ? 1f : 0.2f);
            GradientDrawable typeTextViewBackgroundDrawable = new GradientDrawable();
            typeTextViewBackgroundDrawable.setColor(selectedIndex == i ? ContextCompat.getColor(context, R.color.ss_color_light_alpha_50) : Color.TRANSPARENT);
            typeTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));
            textView.setBackgroundDrawable(typeTextViewBackgroundDrawable);
        }
    }

}
