/*
 * Shows a four-page walkthrough in a dialog. Its first page embeds the amount passed as
 * cagnottage, and its second embeds a number read from the setup configuration. The constructor
 * wires the views, attaches SSComeInPagerAdapter and registers a listener that calls updateContent
 * on each page selection. It also calls updateContent(0) once for the starting page. updateContent
 * sets the title, description, button label and back-button visibility, then rebuilds the dots.
 * The back and next buttons move the pager one page at a time; next on the last page and the close
 * button dismiss the dialog.
 */
package com.ixdavan.common.dialogs.carte.panier;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSComeInPagerAdapter;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSPageControlItemView;

public class SSComeInDialog extends Dialog {

    private final Context context;

    private final ImageButton comeInBackButton;
    private final TextView comeInTitleTextView;
    private final TextView comeInDescriptionTextView;

    private final ViewPager comeInViewPager;
    private final LinearLayout comeInPageControlLayout;

    private final Button comeInNextButton;

    /**
     * Formatted and highlighted in the first page's description, and also handed to the pager
     * adapter.
     */
    private final double cagnottage;
    /**
     * Chooses which of two template strings page 0 uses.
     */
    private final boolean vae;

    public SSComeInDialog(Context context, double cagnottage, boolean vae) {

        super(context);

        // Must come before the findViewById calls, which search this layout.
        this.setContentView(R.layout.dialog_comein);

        this.context = context;
        this.cagnottage = cagnottage;
        this.vae = vae;

        LinearLayout comeInLayout = findViewById(R.id.comeInLayout);
        comeInBackButton = findViewById(R.id.comeInBackButton);
        ImageButton comeInCloseButton = findViewById(R.id.comeInCloseButton);
        comeInTitleTextView = findViewById(R.id.comeInTitleTextView);
        comeInDescriptionTextView = findViewById(R.id.comeInDescriptionTextView);
        comeInViewPager = findViewById(R.id.comeInViewPager);
        comeInPageControlLayout = findViewById(R.id.comeInPageControlLayout);
        comeInNextButton = findViewById(R.id.comeInNextButton);

        // Clearing the window background leaves only the white background painted on comeInLayout.
        if(this.getWindow() != null)
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        SSUtils.setCustomBackground(comeInLayout, Color.WHITE, SSUtils.getValueInDP(context, 16));

        comeInBackButton.setOnClickListener(view -> backAction());
        comeInCloseButton.setOnClickListener(view -> hideAction());

        // The adapter gets the same amount that updateContent shows on page 0.
        SSComeInPagerAdapter comeInPagerAdapter = new SSComeInPagerAdapter(context, cagnottage);
        comeInViewPager.setAdapter(comeInPagerAdapter);

        reloadPageControl();

        comeInViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                updateContent(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The starting page is shown without a selection callback, so its content is applied
        // directly here.
        updateContent(0);

        SSUtils.setCustomBackground(comeInNextButton, ContextCompat.getColor(context, R.color.ss_color_medium), SSUtils.getValueInDP(context, 2));

        comeInNextButton.setOnClickListener(view -> nextAction());
    }

    /**
     * Fills the header, description and button for positions 0 to 3. Any other position changes no
     * text but still rebuilds the dots.
     */
    private void updateContent(int position)
    {
        switch (position)
        {
            case 0:
            {
                // The back button is hidden on the first page because backAction has no earlier
                // page to go to.
                comeInBackButton.setVisibility(View.GONE);

                String comeInString = context.getString(R.string.come_in);

                comeInTitleTextView.setText(context.getString(R.string.tutoriel_comein_titre_0));

                String cagnottagePrice = SSFormatters.prix(cagnottage);

                // String.replace swaps every "{{0}}" in the chosen template for the formatted
                // amount.
                String cagnottageString = context.getString(vae ? R.string.tutoriel_comein_0 : R.string.tutoriel_comein_0_vad).replace("{{0}}", cagnottagePrice);

                SpannableStringBuilder spannableString = new SpannableStringBuilder(cagnottageString);

                // indexOf finds only the first occurrence; a fragment that is absent gives -1 and
                // is skipped, so setSpan never gets a negative start.
                int comeInStringIndex = cagnottageString.indexOf(comeInString);

                if(comeInStringIndex >= 0)
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.ss_color_yellow)), comeInStringIndex, comeInString.length() + comeInStringIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The amount is located in the final text, so it is coloured wherever the template
                // placed it.
                int cagnottageStringIndex = cagnottageString.indexOf(cagnottagePrice);

                if(cagnottageStringIndex >= 0)
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.ss_color_yellow)), cagnottageStringIndex, cagnottagePrice.length() + cagnottageStringIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Passing SPANNABLE keeps the colour spans attached when the text is set.
                comeInDescriptionTextView.setText( spannableString, TextView.BufferType.SPANNABLE);

                comeInNextButton.setText(context.getString(R.string.en_savoir_plus));
                break;
            }

            case 1:
            {
                comeInBackButton.setVisibility(View.VISIBLE);

                comeInTitleTextView.setText(context.getString(R.string.tutoriel_comein_titre_1));

                // Stays 0 when the configuration lookup fails or its text is not an integer, since
                // any exception is swallowed; for example, "12" gives 12 and "abc" leaves 0.
                int recupValue = 0;
                try
                {
                    recupValue = Integer.parseInt(SSSetupDAO.configuration(context, "_COMEIN_RECUP_VALUE_"));
                }
                catch (Exception ignored) {}

                // The integer is inserted as decimal text; for example, 12 becomes "12".
                String descriptionString = context.getString(R.string.tutoriel_comein_1).replace("{{0}}", String.valueOf(recupValue));

                // The same value is put into the highlighted fragment, so it can match inside
                // descriptionString. It is coloured only if it appears there exactly as written.
                String recupString = context.getString(R.string.tutoriel_comein_1_bold).replace("{{0}}", String.valueOf(recupValue));

                SpannableStringBuilder descriptionSpannable = new SpannableStringBuilder(descriptionString);

                int recupValueStringIndex = descriptionString.indexOf(recupString);

                // Same guard as on page 0: nothing is coloured if the fragment is not found.
                if(recupValueStringIndex >= 0)
                    descriptionSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.ss_color_yellow)), recupValueStringIndex, recupString.length() + recupValueStringIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                comeInDescriptionTextView.setText(descriptionSpannable, TextView.BufferType.SPANNABLE);

                comeInNextButton.setText(context.getString(R.string.return_key_next));
                break;
            }

            case 2:
            {
                comeInBackButton.setVisibility(View.VISIBLE);

                comeInTitleTextView.setText(context.getString(R.string.tutoriel_comein_titre_2));

                comeInDescriptionTextView.setText(context.getString(R.string.tutoriel_comein_2));

                comeInNextButton.setText(context.getString(R.string.return_key_next));
                break;
            }

            case 3:
            {
                comeInBackButton.setVisibility(View.VISIBLE);

                comeInTitleTextView.setText(context.getString(R.string.tutoriel_comein_titre_3));

                comeInDescriptionTextView.setText(context.getString(R.string.tutoriel_comein_3));

                // The last page shows a confirm label, since nextAction dismisses the dialog from
                // index 3.
                comeInNextButton.setText(context.getString(R.string.j_ai_compris));
                break;
            }
        }

        // Runs for every position, so the dots always follow the pager's current item.
        reloadPageControl();
    }

    /**
     * Clears the indicator row and adds four dots, selecting the one equal to the current item; on
     * page 1, for example, the second dot is selected.
     */
    private void reloadPageControl()
    {
        comeInPageControlLayout.removeAllViews();

        for(int i = 0; i < 4; i++)
        {
            SSPageControlItemView pageControlItemView = new SSPageControlItemView(context, Color.BLACK, false);

            LinearLayout.LayoutParams pageControlItemViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only dots after the first get a 2 dp left margin.
            pageControlItemViewLayoutParams.setMargins(i > 0 ? SSUtils.getValueInDP(context, 2) : 0, 0, 0, 0);
            pageControlItemView.setLayoutParams(pageControlItemViewLayoutParams);
            pageControlItemView.setTag(i);

            pageControlItemView.setSelected(comeInViewPager.getCurrentItem() == i);

            comeInPageControlLayout.addView(pageControlItemView);
        }
    }

    /*
	 * GESTION ACTION
	 */
    private void backAction()
    {
        // Does nothing on page 0, which matches the back button being hidden there.
        if (comeInViewPager.getCurrentItem() > 0)
            comeInViewPager.setCurrentItem(comeInViewPager.getCurrentItem() - 1, true);
    }

    private void hideAction()
    {
        dismiss();
    }

    private void nextAction() {
        // Below index 3 this moves forward one page with smooth scrolling; on page 3 it closes the
        // dialog.
        if (comeInViewPager.getCurrentItem() < 3)
            comeInViewPager.setCurrentItem(comeInViewPager.getCurrentItem() + 1, true);
        else
            hideAction();
    }
}
