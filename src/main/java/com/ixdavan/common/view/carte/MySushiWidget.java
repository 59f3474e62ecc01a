/*
 * Draws a loyalty progress card: a horizontal track with four points and a star, an optional
 * pulsing segment, and a message in which one part is coloured. Callers set the order total with
 * setTotalCommande and then call setProgress. setProgress reads the bonus order count, bonus value
 * and minimum order total from stored configuration, picks a first-order or repeat-order layout,
 * and builds the message from string templates through getFormattedString and getSpannableString.
 * Two looping animators are held in fields. cancelPulse stops them before new ones are made and
 * when the view leaves the window, and onAttachedToWindow starts them again.
 */
package com.ixdavan.common.view.carte;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFormatters;

public class MySushiWidget extends LinearLayout {

    private final Context context;

    private ConstraintLayout mySushiWidgetRootLayout;

    private View mySushiWidgetLineView;
    private View mySushiWidgetProgressView;
    private View mySushiWidgetProgressAnimatedView;

    private View mySushiWidgetPoint1View;
    private View mySushiWidgetPoint2View;
    private View mySushiWidgetPoint3View;
    private View mySushiWidgetPoint4View;

    private ImageView mySushiWidgetStarImageView;

    private TextView mySushiWidgetMessageTextView;

    /**
     * Compared against the minimum order total only in the first-order complete case. It stays 0.0
     * until setTotalCommande is called, so with the default minimum of 20 a first complete order
     * counts as too small unless the total was set first.
     */
    private double totalCommande;

    /**
     * Hold the last pulse animators created by setProgress; both stay null until an animated call
     * has run.
     */
    private ObjectAnimator pulseAlphaAnimator;
    private ValueAnimator pulseWidthAnimator;

    private void cancelPulse() {
        if(pulseAlphaAnimator != null) pulseAlphaAnimator.cancel();
        if(pulseWidthAnimator != null) pulseWidthAnimator.cancel();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts animators that were cancelled on detach; the isStarted check avoids starting
        // one that is already running.
        if(pulseAlphaAnimator != null && !pulseAlphaAnimator.isStarted()) pulseAlphaAnimator.start();
        if(pulseWidthAnimator != null && !pulseWidthAnimator.isStarted()) pulseWidthAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the endless animators from requesting layouts on a view that is no
        // longer on screen.
        cancelPulse();
        super.onDetachedFromWindow();
    }

    /**
     * Must be called before setProgress, which reads this value only in the first-order complete
     * case.
     */
    public void setTotalCommande(double value) { this.totalCommande = value; }

    public MySushiWidget(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public MySushiWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public MySushiWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mInflater == null) return;

        // The layout is attached to this view. If no inflater is returned, construct returns early
        // and every view field stays null.
        View view = mInflater.inflate(R.layout.view_my_sushi_widget, this, true);

        mySushiWidgetRootLayout =           view.findViewById(R.id.mySushiWidgetRootLayout);

        mySushiWidgetLineView =             view.findViewById(R.id.mySushiWidgetLineView);
        mySushiWidgetProgressView =         view.findViewById(R.id.mySushiWidgetProgressView);
        mySushiWidgetProgressAnimatedView = view.findViewById(R.id.mySushiWidgetProgressAnimatedView);
        mySushiWidgetPoint1View =           view.findViewById(R.id.mySushiWidgetPoint1View);
        mySushiWidgetPoint2View =           view.findViewById(R.id.mySushiWidgetPoint2View);
        mySushiWidgetPoint3View =           view.findViewById(R.id.mySushiWidgetPoint3View);
        mySushiWidgetPoint4View =           view.findViewById(R.id.mySushiWidgetPoint4View);

        mySushiWidgetStarImageView =        view.findViewById(R.id.mySushiWidgetStarImageView);

        mySushiWidgetMessageTextView =      view.findViewById(R.id.mySushiWidgetMessageTextView);
    }

    /**
     * progress counts filled segments: on a repeat order, 2 fills half the track and lights points
     * 2 and 3. All widths come from the line view's current width, which is 0 before the first
     * layout pass, so the track is drawn correctly only after the widget has been measured.
     * isAnimated starts the pulse, isComplete selects the "order just placed" messages, and
     * isFirstCommande switches to a single-segment layout.
     */
    public void setProgress(int progress, boolean isAnimated, boolean isComplete, boolean isFirstCommande) {

        // Each setting keeps its default (4 orders, a bonus value of 5, a minimum of 20) whenever
        // parsing the stored string throws, because every exception is caught and ignored.
        int commandesQuantity = 4;
        String orderBonusCountKey = SSSetupDAO.configuration(this.context, "_MY_SUSHI_SHOP_ORDER_BONUS_COUNT_");
        try {
            commandesQuantity = Integer.parseInt(orderBonusCountKey);
        }
        catch (Exception e) { /* Implementation de valeur par défaut */ }

        double bonusValue = 5.;
        String orderBonusValue = SSSetupDAO.configuration(this.context, "_MY_IXDAVAN_ORDER_BONUS_VALUE_");
        try {
            bonusValue = Double.parseDouble(orderBonusValue);
        }
        catch (Exception e) { /* Implementation de valeur par défaut */ }

        double bonusMinTotalPrice = 20.;
        String orderBonusMinTotalPriceValue = SSSetupDAO.configuration(this.context, "_MY_IXDAVAN_ORDER_BONUS_MIN_TOTAL_PRICE_");
        try {
            bonusMinTotalPrice = Double.parseDouble(orderBonusMinTotalPriceValue);
        }
        catch (Exception e) { /* Implementation de valeur par défaut */ }

        // INVISIBLE rather than GONE keeps the bar's space in the layout while nothing is filled.
        mySushiWidgetProgressView.setVisibility(progress == 0 ? View.INVISIBLE : View.VISIBLE);

        //* Implementation liée à la premère commande du client
        if(isFirstCommande) {

            // The first-order layout treats the whole line as one segment: the filled bar shrinks
            // to 1 px, the pulse starts at the bar's left edge, and points 2 to 4 are hidden.
            int maxWidth =  mySushiWidgetLineView.getWidth();
            mySushiWidgetProgressView.getLayoutParams().width = 1;
            mySushiWidgetProgressView.requestLayout();

            mySushiWidgetProgressAnimatedView.getLayoutParams().width =  (1);
            mySushiWidgetProgressAnimatedView.setX(mySushiWidgetProgressView.getX());
            mySushiWidgetProgressAnimatedView.requestLayout();

            mySushiWidgetPoint2View.setVisibility(View.GONE);
            mySushiWidgetPoint3View.setVisibility(View.GONE);
            mySushiWidgetPoint4View.setVisibility(View.GONE);

            mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.my_sushi_widget_deselected_color));

            if(isAnimated) {

                // Both animators repeat forever every 2 s. They are kept in fields, replaced on
                // each animated call, paused while detached and resumed on attach.
                cancelPulse();
                ObjectAnimator animation = ObjectAnimator.ofFloat(mySushiWidgetProgressAnimatedView, "alpha", 1,0);
                animation.setDuration(2000);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setRepeatCount(ValueAnimator.INFINITE);
                animation.start();

                // The pulse width grows from 1 px to the full line width while its alpha fades
                // from 1 to 0. The fade speeds up and the growth slows down, so each 2 s cycle
                // sweeps the track once and fades out near its end.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(1, maxWidth);
                widthAnimator.setDuration(2000);
                widthAnimator.setInterpolator(new DecelerateInterpolator());
                widthAnimator.setRepeatCount(ValueAnimator.INFINITE);
                widthAnimator.addUpdateListener(valueAnimator -> {
                    this.mySushiWidgetProgressAnimatedView.getLayoutParams().width = ((Integer)valueAnimator.getAnimatedValue());
                    this.mySushiWidgetProgressAnimatedView.requestLayout();
                });
                widthAnimator.start();
                pulseAlphaAnimator = animation;
                pulseWidthAnimator = widthAnimator;
            }

            // Example with the defaults: a total of 25 reaches the minimum of 20 and shows the
            // completed card, while a total of 15 takes the else branch.
            if(isComplete) {

                //* Vérification de la grandeur minimum de la commande
                if(this.totalCommande >= bonusMinTotalPrice) {

                    mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.my_sushi_widget_selected_color));
                    mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(this.context, R.drawable.my_sushi_widget_completed_background));

                    // Filling the bar to the full line width marks the single first-order step as
                    // done.
                    mySushiWidgetProgressView.getLayoutParams().width = maxWidth;

                    //* Définition du message de la sushi_widget
                    String messageTemplate = this.context.getString(R.string.bravo_vous_venez_de_cagnotter_x) + "\n" + this.context.getString(R.string.a_utiliser_lors_de_votre_prochaine_commande);
                    String messageString = getFormattedString(messageTemplate, SSFormatters.prix(bonusValue));
                    String subMessageString = getFormattedString(this.context.getString(R.string.cagnotter_x), SSFormatters.prix(bonusValue));
                    // Only the "cagnotter x" fragment inside the longer message gets the selected
                    // colour.
                    SpannableString messageSpannableString = this.getSpannableString(messageString, subMessageString);
                    mySushiWidgetMessageTextView.setText(messageSpannableString);
                }
                //! Cette commande n'avait pas une grandeur suffisante pour cagnotter
                else {

                    mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(this.context, R.drawable.my_sushi_widget_background));
                    // The line, the pulse view, the first point and the star are hidden, leaving
                    // only the message. No later call in this class makes these four views visible
                    // again.
                    mySushiWidgetLineView.setVisibility(View.GONE);
                    mySushiWidgetProgressView.setVisibility(View.GONE);
                    mySushiWidgetProgressAnimatedView.setVisibility(View.GONE);
                    mySushiWidgetPoint1View.setVisibility(View.GONE);
                    mySushiWidgetStarImageView.setVisibility(View.GONE);

                    //* Définition du message de la sushi_widget
                    String messageTemplate = this.context.getString(R.string.profitez_de_x_offerts_dans_votre_cagnotte_pour_votre_prochaine_commande_de_y_minimum);
                    String messageString = getFormattedString(messageTemplate, SSFormatters.prix(bonusValue), SSFormatters.prix(bonusMinTotalPrice));
                    // An empty highlight string matches at index 0 with zero length, so no text in
                    // this message is coloured.
                    SpannableString messageSpannableString = this.getSpannableString(messageString, "");
                    mySushiWidgetMessageTextView.setText(messageSpannableString);
                }
            }
            //! Vous n'avez pas encore complété cette commande
            else {

                mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.my_sushi_widget_deselected_color));
                mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(this.context, R.drawable.my_sushi_widget_background));

                //* Définition du message de la sushi_widget
                String messageTemplate = this.context.getString(R.string.x_credites_dans_votre_cagnotte_apres_votre_premiere_commande_de_y_minimum);
                String messageString = getFormattedString(messageTemplate, SSFormatters.prix(bonusValue), SSFormatters.prix(bonusMinTotalPrice));
                String subMessageString = getFormattedString(this.context.getString(R.string.x_credites_dans_votre_cagnotte), SSFormatters.prix(bonusValue));
                SpannableString messageSpannableString = this.getSpannableString(messageString, subMessageString);
                mySushiWidgetMessageTextView.setText(messageSpannableString);
            }
        }

        //! Ce n'est pas une première commande
        else {

            // Repeat orders split the line into four equal segments. Example: a 400 px line with
            // progress 2 gives a 200 px filled bar, places the pulse 200 px past the bar's left
            // edge, and lets the pulse grow to 100 px, one segment.
            int maxWidth =  (int)(mySushiWidgetLineView.getWidth() / 4f);
            mySushiWidgetProgressView.getLayoutParams().width = (int)(progress * (mySushiWidgetLineView.getWidth() / 4f));
            mySushiWidgetProgressView.requestLayout();

            mySushiWidgetProgressAnimatedView.getLayoutParams().width = (1);
            mySushiWidgetProgressAnimatedView.setX(mySushiWidgetProgressView.getX() + (int)(progress * (mySushiWidgetLineView.getWidth() / 4f)));
            mySushiWidgetProgressAnimatedView.requestLayout();

            mySushiWidgetPoint2View.setVisibility(View.VISIBLE);
            mySushiWidgetPoint3View.setVisibility(View.VISIBLE);
            mySushiWidgetPoint4View.setVisibility(View.VISIBLE);

            // Points 2, 3 and 4 light up once progress exceeds 0, 1 and 2, and the star once it
            // exceeds 3. Point 1 is never restyled here.
            mySushiWidgetPoint2View.setBackground(ContextCompat.getDrawable(this.context, progress > 0 ? R.drawable.my_sushi_widget_point_selected_background : R.drawable.my_sushi_widget_point_deselected_background));
            mySushiWidgetPoint3View.setBackground(ContextCompat.getDrawable(this.context, progress > 1 ? R.drawable.my_sushi_widget_point_selected_background : R.drawable.my_sushi_widget_point_deselected_background));
            mySushiWidgetPoint4View.setBackground(ContextCompat.getDrawable(this.context, progress > 2 ? R.drawable.my_sushi_widget_point_selected_background : R.drawable.my_sushi_widget_point_deselected_background));

            mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(this.context, progress > 3 ? R.color.my_sushi_widget_selected_color : R.color.my_sushi_widget_deselected_color));

            // No pulse starts once progress reaches 4, the fully filled track. A call that starts
            // no pulse leaves any earlier pulse running, because cancelPulse is called only just
            // before new animators are made.
            if(isAnimated && progress < 4) {

                cancelPulse();

                ObjectAnimator animation = ObjectAnimator.ofFloat(mySushiWidgetProgressAnimatedView, "alpha", 1,0);
                animation.setDuration(2000);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setRepeatCount(ValueAnimator.INFINITE);
                animation.start();

                // This is the same pulse as in the first-order case, but each cycle spans only one
                // segment.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(1, maxWidth);
                widthAnimator.setDuration(2000);
                widthAnimator.setInterpolator(new DecelerateInterpolator());
                widthAnimator.setRepeatCount(ValueAnimator.INFINITE);
                widthAnimator.addUpdateListener(valueAnimator -> {
                    this.mySushiWidgetProgressAnimatedView.getLayoutParams().width = ((Integer)valueAnimator.getAnimatedValue());
                    this.mySushiWidgetProgressAnimatedView.requestLayout();
                });
                widthAnimator.start();
                pulseAlphaAnimator = animation;
                pulseWidthAnimator = widthAnimator;
            }

            //? Vous venez de compléter la commande
            if(isComplete) {

                mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(this.context, R.drawable.my_sushi_widget_background));

                // With the default of 4 orders: progress 0 to 2 shows how many orders are left
                // (progress 1 gives 3), progress 3 shows the one-order message, and 4 or more
                // shows the completed card.
                if(progress < commandesQuantity - 1) {

                    //* Définition du message de la sushi_widget
                    String subMessageString = getFormattedString(this.context.getString(R.string.x_commandes), commandesQuantity - progress);
                    // commandesQuantity minus progress is the number of orders still needed, and
                    // the text built from it is also the part that getSpannableString colours.
                    String messageTemplate = this.context.getString(R.string.plus_que_x_commandes_pour_beneficier_de_x_offerts_dans_votre_cagnotte_my_sushi);
                    String messageString = getFormattedString(messageTemplate, subMessageString, SSFormatters.prix(bonusValue));
                    SpannableString messageSpannableString = this.getSpannableString(messageString, subMessageString);
                    mySushiWidgetMessageTextView.setText(messageSpannableString);
                }
                //! Plus qu'une commande pour cagnotter
                else if(progress < commandesQuantity) {

                    //* Définition du message de la sushi_widget
                    String messageTemplate = this.context.getString(R.string.plus_qu_une_commande_pour_beneficier_de_x_offerts_dans_votre_cagnotte_my_sushi);
                    String messageString = getFormattedString(messageTemplate, SSFormatters.prix(bonusValue));
                    String subMessageString = this.context.getString(R.string.une_commande);
                    SpannableString messageSpannableString = this.getSpannableString(messageString, subMessageString);
                    mySushiWidgetMessageTextView.setText(messageSpannableString);
                }
                //! Félicitations!  Vous venez de cagnotter x
                else {

                    mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(this.context, R.drawable.my_sushi_widget_completed_background));

                    //* Définition du message de la sushi_widget
                    String messageTemplate = this.context.getString(R.string.bravo_vous_venez_de_cagnotter_x) + "\n" + this.context.getString(R.string.a_utiliser_lors_de_votre_prochaine_commande);
                    String messageString = getFormattedString(messageTemplate, SSFormatters.prix(bonusValue));
                    String subMessageString = getFormattedString(this.context.getString(R.string.cagnotter_x), SSFormatters.prix(bonusValue));
                    SpannableString messageSpannableString = this.getSpannableString(messageString, subMessageString);
                    mySushiWidgetMessageTextView.setText(messageSpannableString);
                }
            }
            //? Cette commande n'est pas complétée
            else {

                // These are the same thresholds as in the complete case, but here the remaining
                // count is paired with the minimum total. From commandesQuantity minus 1 upward, a
                // single "finish this order" message is shown with no coloured part.
                if(progress < commandesQuantity - 1) {

                    //* Définition du message de la sushi_widget
                    String subMessageString = getFormattedString(this.context.getString(R.string.x_commandes_a_y), commandesQuantity - progress, SSFormatters.prix(bonusMinTotalPrice));
                    String messageTemplate = this.context.getString(R.string.x_commandes_a_y_pour_gagner_z_de_cagnotte);
                    String messageString = getFormattedString(messageTemplate, commandesQuantity - progress, SSFormatters.prix(bonusMinTotalPrice), SSFormatters.prix(bonusValue));
                    SpannableString messageSpannableString = this.getSpannableString(messageString, subMessageString);
                    mySushiWidgetMessageTextView.setText(messageSpannableString);
                }
                //! finalisez cette commande pour cagnotter x
                else {

                    //* Définition du message de la sushi_widget
                    String messageTemplate = this.context.getString(R.string.finalisez_cette_commande_pour_cagnotter_x);
                    String messageString = getFormattedString(messageTemplate, SSFormatters.prix(bonusValue));
                    SpannableString messageSpannableString = new SpannableString(messageString);
                    mySushiWidgetMessageTextView.setText(messageSpannableString);
                }
            }
        }
    }

    /**
     * Replaces every {{0}}, {{1}} and {{2}} with the matching argument as text. Missing arguments
     * become empty strings and extra ones are ignored. Example: "{{0}} sur {{1}}" with arguments 3
     * and 4 gives "3 sur 4". At least one argument must be passed, because args[0] is always read.
     */
    private String getFormattedString(String string, Object... args) {

        String valeurString = string;

        valeurString = valeurString.replace("{{0}}", String.valueOf(args[0]));
        valeurString = valeurString.replace("{{1}}", String.valueOf(args.length > 1 ? args[1] : ""));
        valeurString = valeurString.replace("{{2}}", String.valueOf(args.length > 2 ? args[2] : ""));

        return valeurString;
    }

    /**
     * Colours only the first occurrence of subString in the selected widget colour. When subString
     * is absent, indexOf gives -1 and the text is returned without a span. Example: "plus que 3
     * commandes" with "3 commandes" colours from index 9 up to 20.
     */
    private SpannableString getSpannableString(String string, String subString) {

        SpannableString valeurString = new SpannableString(string);

        int startingIndex = string.indexOf(subString);
        int endingIndex = startingIndex + subString.length();

        if(startingIndex >= 0) {
            valeurString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.my_sushi_widget_selected_color)), startingIndex, endingIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return valeurString;
    }
}
