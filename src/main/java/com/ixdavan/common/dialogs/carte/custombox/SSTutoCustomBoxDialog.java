/*
 * Runs a four-page tutorial in a dialog: a ViewPager filled by SSCustomBoxTutoPagerAdapter, a row
 * of page dots, a description label and a button that moves forward. The page-change listener set
 * up in the constructor drives the display. For each selected page it swaps the description and
 * the button label, then rebuilds the dots. The next and close buttons only move the pager or
 * dismiss the dialog. Page indices 0 to 3 are fixed in three places: the listener switch, the dot
 * loop and the bound in nextAction.
 */
package com.ixdavan.common.dialogs.carte.custombox;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.actualites.SSCustomBoxTutoPagerAdapter;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSPageControlItemView;

public class SSTutoCustomBoxDialog extends Dialog {

    /**
     * Kept so the page listener and reloadPageControl can read strings and convert dp after
     * construction.
     */
    private final Context context;

    private TextView customBoxTutoDescriptionTextView;

    private final ViewPager customBoxTutoViewPager;
    private final LinearLayout customBoxTutoPageControlLayout;

    private Button customBoxTutoNextButton;

    public SSTutoCustomBoxDialog(Context context) {

        super(context);

        // Must run before the findViewById calls below, which look up views inside this layout.
        this.setContentView(R.layout.dialog_custombox_tuto);
        this.context = context;

        LinearLayout customBoxLayout = findViewById(R.id.customBoxLayout);
        ImageButton customBoxTutoCloseButton = findViewById(R.id.customBoxTutoCloseButton);
        customBoxTutoDescriptionTextView = findViewById(R.id.customBoxTutoDescriptionTextView);
        customBoxTutoViewPager = findViewById(R.id.customBoxTutoViewPager);
        customBoxTutoPageControlLayout = findViewById(R.id.customBoxTutoPageControlLayout);
        customBoxTutoNextButton = findViewById(R.id.customBoxTutoNextButton);

        // Clearing the window background leaves only the white background that SSUtils paints on
        // customBoxLayout.
        if(this.getWindow() != null)
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        SSUtils.setCustomBackground(customBoxLayout, Color.WHITE, SSUtils.getValueInDP(context, 16));

        customBoxTutoCloseButton.setOnClickListener(view -> hideAction());

        SSCustomBoxTutoPagerAdapter customBoxTutoPagerAdapter = new SSCustomBoxTutoPagerAdapter(context);
        customBoxTutoViewPager.setAdapter(customBoxTutoPagerAdapter);

        // Draws the dots for the starting page 0, since the listener below is registered only
        // afterwards.
        reloadPageControl();

        customBoxTutoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Each position picks its own description string; only the last page, 3, shows a
                // different button label.
                switch (position)
                {
                    case 0:
                        customBoxTutoDescriptionTextView.setText(context.getString(R.string.tutoriel_custom_box_0));
                        customBoxTutoNextButton.setText(context.getString(R.string.return_key_next));
                        break;
                    case 1:
                        customBoxTutoDescriptionTextView.setText(context.getString(R.string.tutoriel_custom_box_1));
                        customBoxTutoNextButton.setText(context.getString(R.string.return_key_next));
                        break;
                    case 2:
                        customBoxTutoDescriptionTextView.setText(context.getString(R.string.tutoriel_custom_box_2));
                        customBoxTutoNextButton.setText(context.getString(R.string.return_key_next));
                        break;
                    // The label changes here because nextAction dismisses the dialog from page 3
                    // instead of advancing.
                    case 3:
                        customBoxTutoDescriptionTextView.setText(context.getString(R.string.tutoriel_custom_box_3));
                        customBoxTutoNextButton.setText(context.getString(R.string.composer_ma_box));
                        break;
                }

                // The dots are rebuilt on every selection, whether it comes from a swipe or from
                // nextAction.
                reloadPageControl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        SSUtils.setCustomBackground(customBoxTutoNextButton, ContextCompat.getColor(context, R.color.ss_color_medium), SSUtils.getValueInDP(context, 2));

        customBoxTutoNextButton.setOnClickListener(view -> nextAction());
    }

    /**
     * Clears the indicator row and adds four new dots, marking as selected the one whose index
     * equals the pager's current item; for example, on page 2 the third dot is selected.
     */
    private void reloadPageControl()
    {
        customBoxTutoPageControlLayout.removeAllViews();

        // The count of 4 must match the adapter's page count and the last index, 3, used in
        // nextAction.
        for(int i = 0; i < 4; i++)
        {
            SSPageControlItemView pageControlItemView = new SSPageControlItemView(context, Color.BLACK, false);

            LinearLayout.LayoutParams pageControlItemViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only dots after the first get a 2 dp left margin, so dots are spaced without a gap
            // before the first.
            pageControlItemViewLayoutParams.setMargins(i > 0 ? SSUtils.getValueInDP(context, 2) : 0, 0, 0, 0);
            pageControlItemView.setLayoutParams(pageControlItemViewLayoutParams);
            // The tag records which page index the dot represents.
            pageControlItemView.setTag(i);

            pageControlItemView.setSelected(customBoxTutoViewPager.getCurrentItem() == i);

            customBoxTutoPageControlLayout.addView(pageControlItemView);
        }
    }

    /*
	 * GESTION ACTION
	 */
    private void hideAction()
    {
        dismiss();
    }

    /**
     * Below index 3 this moves forward one page with smooth scrolling, for example from 1 to 2. On
     * page 3 it closes the dialog.
     */
    private void nextAction() {
        if (customBoxTutoViewPager.getCurrentItem() < 3)
            customBoxTutoViewPager.setCurrentItem(customBoxTutoViewPager.getCurrentItem() + 1, true);
        else
            hideAction();
    }
}
