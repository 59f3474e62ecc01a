/*
 * Shows the referral screen: a background task loads the customer from the web service, decides
 * whether they have an active sponsorship code, and picks the matching CMS widget
 * ("eligible-customer" or "non-eligible-customer"). construct styles the buttons, shows the loader
 * and starts that task; onPostExecute then hides the loader and fills the header, the numbered
 * steps, the legal text, and either the promo code block or the non-eligible block. The fields
 * prenom, codePromo and widget are written by the task's background work and read later on the
 * main thread, in onPostExecute, onResume tracking and the share action. Both buttons go through
 * shareAction, which shares the code when one was found and otherwise opens the category deep
 * link.
 */
package com.ixdavan.common.fragments.menu.parrainage;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSWidget;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSParrainageFragment extends SSFragmentParent
{
    private TextView parrainageHeaderTextView, parrainageCodeTextView, parrainageStrate3TitleTextView, parrainageStrate3SubtitleTextView, parrainageLegalsTextView;
    private LinearLayout parrainageStepsLayout, parrainageEligibleLayout, parrainageNonEligibleLayout;
    private Button parrainageCtaButton;
    /**
     * Stays null when the customer call returns null, id_customer is empty, or an exception is
     * thrown before a widget is loaded; onPostExecute then fills none of the content views.
     */
    private SSWidget widget;
    /**
     * Kept as an empty string rather than null because shareAction and the onResume tracking call
     * length() on these values; codePromo is only filled for an active sponsorship with a
     * non-empty code.
     */
    private String prenom = "";
    private String codePromo = "";

    // Constructeur
    public SSParrainageFragment() {
        super();
    }

    // Retourne si le fragment doit être empilé - Override
    @Override
    public boolean isChildren() {
        return true;
    }

    // Retourne si le fragment doit être modal - Override
    @Override
    public boolean isModale() {
        return true;
    }

    // Retourne le layout - Override
    @Override
    protected int getViewLayout() {
        return R.layout.fragment_parrainage;
    }

    // Retourne le titre - Override
    @Override
    protected String getNavigationBarTitle() {
        // onResume also sets this same string as the navigation bar title on every resume.
        return activity.getString(R.string.parrainage);
    }

    // Construit la vue - Override
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retour
        return inflater.inflate(R.layout.fragment_parrainage, container, false);
    }

    // Construit les objets de la vue - Override
    @Override
    public void construct(Bundle savedInstanceState)
    {
        // Contrôle de la vue
        if (getView() == null) {
            // Without a view nothing is set up, so neither the loader nor the loading task is
            // started.
            return;
        }

        // Initialisation des vues
        parrainageHeaderTextView = (TextView) getView().findViewById(R.id.parrainageHeaderTextView);
        parrainageStepsLayout = (LinearLayout) getView().findViewById(R.id.parrainageStepsLayout);
        parrainageEligibleLayout = (LinearLayout) getView().findViewById(R.id.parrainageEligibleLayout);
        parrainageCodeTextView = (TextView) getView().findViewById(R.id.parrainageCodeTextView);
        Button parrainagePartagerButton = (Button) getView().findViewById(R.id.parrainagePartagerButton);
        parrainageNonEligibleLayout = (LinearLayout) getView().findViewById(R.id.parrainageNonEligibleLayout);
        parrainageStrate3TitleTextView = (TextView) getView().findViewById(R.id.parrainageStrate3TitleTextView);
        parrainageStrate3SubtitleTextView = (TextView) getView().findViewById(R.id.parrainageStrate3SubtitleTextView);
        parrainageCtaButton = (Button) getView().findViewById(R.id.parrainageCtaButton);
        parrainageLegalsTextView = (TextView) getView().findViewById(R.id.parrainageLegalsTextView);

        // Customisation des vues
        GradientDrawable parrainagePartagerButtonBackgroundDrawable = new GradientDrawable();
        // Yellow fill with 2dp rounded corners; the CTA button below gets an identical but
        // separate drawable.
        parrainagePartagerButtonBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
        parrainagePartagerButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        parrainagePartagerButton.setBackground(parrainagePartagerButtonBackgroundDrawable);

        // Listeners
        parrainagePartagerButton.setOnClickListener(view ->
        {
            // Partager
            partagerAction();
        });

        GradientDrawable parrainageCtaButtonBackgroundDrawable = new GradientDrawable();
        parrainageCtaButtonBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
        parrainageCtaButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        parrainageCtaButton.setBackground(parrainageCtaButtonBackgroundDrawable);

        parrainageCtaButton.setOnClickListener(view ->
        {
            // Action du CTA
            ctaAction();
        });

        // Charge les données
        activity.showLoader(true);
        // The loader shown just before this is hidden at the start of onPostExecute, so it is
        // dismissed even when the task fails or the view is gone.
        new LoadContentsTask().startTask();
    }

    // Evènement d'affichage de la vue
    @Override
    public void onResume()
    {
        // Appelle la méthode parente
        super.onResume();

        // Customisation navbar
        activity.getNavigationBar().setTitle(getString(R.string.parrainage));
        // The navigation bar is reconfigured on each resume: shown with a close button, no menu,
        // and the footer hidden.
        activity.showNavigationBar(true);
        activity.getNavigationBar().showClose();
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);

        // Tracking
        SSTracking.trackScreen(activity, "compte", "parrainage", (codePromo.length() > 0) ? "elu" : "non-elu");
    }

    // Méthodes privées
    // ----------------

    // Action de partage
    private void shareAction()
    {
        // A non-empty code means the task found an active sponsorship, so the eligible share path
        // is taken; otherwise the user is sent elsewhere.
        if (codePromo.length() > 0)
        {
            // Construction du message de partage
            String shareString = getString(R.string.texte_partage_code_promo_parrainage);
            // {{0}} takes the first name and {{1}} the code; if the first name was never loaded,
            // {{0}} is replaced by an empty string.
            shareString = shareString.replace("{{0}}", prenom);
            shareString = shareString.replace("{{1}}", codePromo);

            // Envoi le texte dans une intention
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sujet_partage_code_promo_parrainage));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.parrainage)));
        }
        else
        {
            // Crée l'intention
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Users without a code are sent to the category screen through the app's own URI
            // scheme instead of a share sheet.
            intent.setData(Uri.parse("ixdavan://category"));
            startActivity(intent);
        }
    }

    // Métiers
    // -------

    // Actions utilisateur
    public void partagerAction() {
        // Both the share button and the CTA button end up in shareAction, so the choice between
        // sharing and navigating depends only on codePromo.
        shareAction();
    }

    public void ctaAction() {
        shareAction();
    }

    // Tâches asynchrones
    private class LoadContentsTask extends SSAsyncTask
    {
        // Variables globales
        private JSONObject customer;
        /**
         * Set to true only when the sponsorship has active "1" and a non-empty code; it decides
         * three steps instead of two and which layout is shown.
         */
        private boolean eligible = false;

        @Override
        protected Void doInBackground(Void... params)
        {
            // Appels des service et initialisation des données
            try {
                // Récupère les informations du customer
                customer = SSWebServices.customer(activity);
                // A null customer leaves widget null and eligible false, so the screen keeps its
                // layout defaults.
                if (customer != null)
                {
                    String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                    // Without an id_customer the first name is not read either, so prenom stays
                    // empty.
                    if (idCustomer.length() > 0)
                    {
                        // Récupère le prénom
                        prenom = SSJSONUtils.getStringValue(customer, "firstname");

                        // Récupère le sponsorship
                        JSONObject sponsorship = SSJSONUtils.getJSONObject(customer, "sponsorship");
                        // No sponsorship object, an inactive one, or an empty code all load the
                        // same non-eligible widget.
                        if (sponsorship != null)
                        {
                            // Contrôle que le sponsorship est actif
                            if (SSJSONUtils.getStringValue(sponsorship, "active").contentEquals("1"))
                            {
                                // Récupère le code promotionnel
                                String code = SSJSONUtils.getStringValue(sponsorship, "code");
                                if (code.length() > 0)
                                {
                                    // Récupère le code
                                    eligible = true;
                                    // Reads the same "code" key again, so codePromo equals the
                                    // already checked non-empty code.
                                    codePromo = SSJSONUtils.getStringValue(sponsorship, "code");

                                    // Charge les données CMS
                                    widget = SSCmsDAO.widget(activity, 0, null, "parrainage", "eligible-customer");
                                }
                                else
                                {
                                    // Charge les données CMS
                                    widget = SSCmsDAO.widget(activity, 0, null, "parrainage", "non-eligible-customer");
                                }
                            }
                            else
                            {
                                // Charge les données CMS
                                widget = SSCmsDAO.widget(activity, 0, null, "parrainage", "non-eligible-customer");
                            }
                        }
                        else
                        {
                            // Charge les données CMS
                            widget = SSCmsDAO.widget(activity, 0, null, "parrainage", "non-eligible-customer");
                        }
                    }
                }
            } catch (Exception ignored) {
                // Envoi le message au parent
                return super.doInBackground(params);
            }

            // Retour
            return super.doInBackground(params);
        }

        /**
         * Runs on the main thread after doInBackground; the exception path and the normal path
         * both reach it.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result)
        {
            // Appelle la méthode parente
            super.onPostExecute(result);

            // Arrête le loader
            activity.showLoader(false);

            // Contrôle la vue
            if (getView() == null) {
                // The fragment's view may be gone by the time the task ends; the loader has
                // already been hidden above.
                return;
            }

            // Données
            if (widget != null && widget.getParams() != null)
            {
                // Header Text
                String htmlString = SSJSONUtils.getStringValue(widget.getParams(), "header_text");
                // widget is only loaded after a non-null customer, so customer is non-null here
                // when it is read for the name.
                if (htmlString.length() > 0)
                {
                    // When the first name is empty, any {{name}} placeholder is left in the header
                    // text as it stands.
                    String name = SSJSONUtils.getStringValue(customer, "firstname");
                    if (name.length() > 0) {
                        htmlString = htmlString.replace("{{name}}", name);
                    }
                    parrainageHeaderTextView.setText(Html.fromHtml(htmlString));
                }

                // Strates
                parrainageStepsLayout.removeAllViews();
                // The upper bound is 3 for eligible customers and 2 otherwise; a missing
                // step_text_i is skipped but the shown number stays i, so an empty step_text_2
                // shows rows numbered 1 and 3.
                for (int i = 1; i <= ((eligible) ? 3 : 2); i++)
                {
                    // Récupère le texte de l'étape
                    String text = SSJSONUtils.getStringValue(widget.getParams(), "step_text_" + i);
                    if (text.length() > 0)
                    {
                        // Vue container
                        LinearLayout linearLayout = new LinearLayout(activity);
                        // Each step becomes one horizontal row, 20dp below the previous one, added
                        // to the cleared steps container.
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linearLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 20), 0, 0);
                        linearLayout.setLayoutParams(linearLayoutParams);
                        linearLayout.setBaselineAligned(false);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        parrainageStepsLayout.addView(linearLayout);

                        // Numéro de l'étape
                        SSHelveticaNeueTextView numeroTextView = new SSHelveticaNeueTextView(activity);
                        // The number column is a fixed 90dp wide with 20dp left margin, showing i
                        // in 70sp yellow text.
                        LinearLayout.LayoutParams numeroTextViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 90), ViewGroup.LayoutParams.WRAP_CONTENT);
                        numeroTextViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 20), 0, 0, 0);
                        numeroTextView.setLayoutParams(numeroTextViewLayoutParams);
                        numeroTextView.setGravity(Gravity.CENTER);
                        numeroTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                        numeroTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
                        numeroTextView.setText(String.valueOf(i));
                        linearLayout.addView(numeroTextView);

                        // Séparateur
                        View separatorView = new View(activity);
                        // A 0.5dp by 60dp yellow vertical line, pushed 12dp down, separates the
                        // number from the text.
                        LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 0.5F), SSUtils.getValueInDP(activity, 60));
                        separatorViewLayoutParams.setMargins(0, SSUtils.getValueInDP(activity, 12), 0, 0);
                        separatorView.setLayoutParams(separatorViewLayoutParams);
                        separatorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                        linearLayout.addView(separatorView);

                        // Texte de l'étape
                        SSHelveticaNeueTextView textView = new SSHelveticaNeueTextView(activity);
                        // Zero width with weight 1 makes the step text take all horizontal space
                        // left after the number and separator.
                        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        textViewLayoutParams.setMargins(SSUtils.getValueInDP(activity, 15), SSUtils.getValueInDP(activity, 10), 0, 0);
                        textView.setLayoutParams(textViewLayoutParams);
                        textView.setGravity(Gravity.START);
                        textView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setText(Html.fromHtml(text));
                        linearLayout.addView(textView);
                    }
                }

                // Eligibilité
                if (eligible)
                {
                    // Layout éligible
                    parrainageEligibleLayout.setVisibility(View.VISIBLE);
                    // Eligible customers see only the code block; the non-eligible texts and CTA
                    // are left untouched.
                    parrainageNonEligibleLayout.setVisibility(View.GONE);

                    // Code promo
                    parrainageCodeTextView.setText(codePromo);
                }
                else
                {
                    // Layout non éligible
                    parrainageEligibleLayout.setVisibility(View.GONE);
                    parrainageNonEligibleLayout.setVisibility(View.VISIBLE);

                    // Strate 3 - Title
                    String strate3Title = SSJSONUtils.getStringValue(widget.getParams(), "strate_3_title");
                    // Each non-eligible text is only replaced when the widget supplies it, so an
                    // empty value keeps the layout's own text.
                    if (strate3Title.length() > 0) {
                        parrainageStrate3TitleTextView.setText(Html.fromHtml(strate3Title));
                    }

                    // Strate 3 - Subtitle
                    String strate3Subtitle = SSJSONUtils.getStringValue(widget.getParams(), "strate_3_subtitle");
                    if (strate3Subtitle.length() > 0) {
                        parrainageStrate3SubtitleTextView.setText(Html.fromHtml(strate3Subtitle));
                    }

                    // CTA
                    String buttonText = SSJSONUtils.getStringValue(widget.getParams(), "button_text");
                    if (buttonText.length() > 0) {
                        parrainageCtaButton.setText(Html.fromHtml(buttonText));
                    }
                }

                // Mentions légales
                String legals = SSJSONUtils.getStringValue(widget.getParams(), "legals");
                // Legal text is filled for both eligible and non-eligible customers, and only when
                // the widget provides it.
                if (legals.length() > 0) {
                    parrainageLegalsTextView.setText(Html.fromHtml(legals));
                }
            }
        }
    }
}
