package com.ixdavan.common.fragments.menu.consentement;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;
import com.zentatix.lib.privacy.ETCConsentAction;
import com.zentatix.lib.privacy.ETCConsentSource;
import com.zentatix.lib.privacy.TCPrivacy;

import java.util.HashMap;
import java.util.Map;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

/**
 * Consent settings screen with two categories: audience (PRIVACY_CAT_1) and personalised
 * (PRIVACY_CAT_5). Every save writes the choice twice, to TCPrivacy and to shared preferences, and
 * reloadDatas reads it back from the preferences.
 */
public class SSParametreFragment extends SSFragmentParent
{
    /**
     * May stay null. Every save path checks it before calling consentSaved.
     */
    private OnParametreFragmentListener onParametreFragmentListener;
    private SwitchCompat parametreAudienceSwitch, parametrePersonnaliseSwitch;
    private TextView parametreIntroTextView;

    // Accesseurs
    public void setOnParametreFragmentListener(OnParametreFragmentListener onParametreFragmentListener) {
        this.onParametreFragmentListener = onParametreFragmentListener;
    }

    // Constructeur
    public SSParametreFragment() {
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
        return false;
    }

    // Retourne le layout - Override
    @Override
    protected int getViewLayout() {
        return R.layout.fragment_parametre;
    }

    // Retourne le titre - Override
    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.parrainage);
    }

    // Construit la vue - Override
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retour
        return inflater.inflate(R.layout.fragment_parametre, container, false);
    }

    // Construit les objets de la vue - Override
    @Override
    public void construct(Bundle savedInstanceState)
    {
        // Contrôle de la vue
        if (getView() == null) {
            return;
        }

        // Initialisation des vues
        ImageView parametreRetourImageView = (ImageView) getView().findViewById(R.id.parametreRetourImageView);
        parametreIntroTextView = (TextView) getView().findViewById(R.id.parametreIntroTextView);
        Button parametreRefuserButton = (Button) getView().findViewById(R.id.parametreRefuserButton);
        Button parametreAccepterButton = (Button) getView().findViewById(R.id.parametreAccepterButton);
        LinearLayout parametreAudienceLayout = (LinearLayout) getView().findViewById(R.id.parametreAudienceLayout);
        parametreAudienceSwitch = (SwitchCompat) getView().findViewById(R.id.parametreAudienceSwitch);
        LinearLayout parametrePersonnaliseLayout = (LinearLayout) getView().findViewById(R.id.parametrePersonnaliseLayout);
        parametrePersonnaliseSwitch = (SwitchCompat) getView().findViewById(R.id.parametrePersonnaliseSwitch);
        Button parametreEnregistrerButton = (Button) getView().findViewById(R.id.parametreEnregistrerButton);

        // Listeners
        // ---------

        // Bouton retour tooltip
        parametreRetourImageView.setOnClickListener(view ->
        {
            // Retour arrière
            retourAction();
        });

        // Texte d'introduction
        Linkify.addLinks(parametreIntroTextView, Linkify.ALL);
        parametreIntroTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        // The click listener returns true, so the click is handled here and the default link
        // action does not also run. The long-click listener also returns true, which swallows long
        // presses on links.
        BetterLinkMovementMethod.linkify(Linkify.ALL, parametreIntroTextView).setOnLinkClickListener((textView, url) ->
        {
            // Formate l'url
            url = url.replace("\"", "").replace("\\", "");

            // Ouvre l'url
            try {
                // Ouvre le lien dans l'application
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Every link is opened with the "application/pdf" type. If no app accepts it,
                // startActivity throws and the catch opens the link again without a type.
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (Exception ignored) {
                try {
                    // Ouvre le lien sans type
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignoredFallback) {
                }
            }

            // Retour
            return true;
        }).setOnLinkLongClickListener((textView, url) -> {
            // Retour
            return true;
        });

        // Bouton tout refuser
        SSUtils.setCustomBackground(parametreRefuserButton, 0, SSUtils.getValueInDP(activity, 24), SSUtils.getValueInDP(activity, 1), Color.BLACK);
        parametreRefuserButton.setOnClickListener(view -> {
            // Refuse tout
            refuserAction();
        });

        // Bouton tout accepter
        SSUtils.setCustomBackground(parametreAccepterButton, 0, SSUtils.getValueInDP(activity, 24), SSUtils.getValueInDP(activity, 1), Color.BLACK);
        parametreAccepterButton.setOnClickListener(view -> {
            // Accepte tout
            accepterAction();
        });

        // Layout audience
        parametreAudienceLayout.setOnClickListener(view -> {
            // Inverse le switch
            parametreAudienceSwitch.setChecked(!parametreAudienceSwitch.isChecked());
        });

        // Switch audience
        parametreAudienceSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            // Contrôle si le switch est activé
            if (b) {
                // Personnalise la couleur du pouce
                parametreAudienceSwitch.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ss_color_light)));
            } else {
                // Personnalise la couleur du pouce
                parametreAudienceSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
            }
        });

        // Layout personnalise
        parametrePersonnaliseLayout.setOnClickListener(view -> {
            // Inverse le switch
            parametrePersonnaliseSwitch.setChecked(!parametrePersonnaliseSwitch.isChecked());
        });

        // Switch personnalise
        parametrePersonnaliseSwitch.setOnCheckedChangeListener((compoundButton, b) ->
        {
            // Contrôle si le switch est activé
            if (b) {
                // Personnalise la couleur du pouce
                parametrePersonnaliseSwitch.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ss_color_light)));
            } else {
                // Personnalise la couleur du pouce
                parametrePersonnaliseSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
            }
        });

        // Bouton enregistrer
        SSUtils.setCustomBackground(parametreEnregistrerButton, ContextCompat.getColor(activity, R.color.ss_color_light), SSUtils.getValueInDP(activity, 24));
        // Saving reads the switches as they are now, not the stored preferences.
        parametreEnregistrerButton.setOnClickListener(view -> {
            // Enregistre le consentement
            enregistrerAction();
        });
    }

    // Evènement d'affichage de la vue
    @Override
    public void onResume()
    {
        // Appelle la méthode parente
        super.onResume();

        // Initialisation des données
        reloadDatas();

        // Tracking
        SSTracking.trackScreen(activity, "rgpd/parametres", "parametres rgpd");
    }

    // Afichage des données
    private void reloadDatas()
    {
        // Texte d'introduction
        String text = getString(R.string.consentement_text2).replace("\\", "");
        // Every backslash in the resource text is removed just above, before it is parsed as
        // legacy HTML.
        parametreIntroTextView.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Switch audience
        boolean parametreAudience = SSUtils.getSharedPreferenceBooleanValue(activity, "PRIVACY_CAT_1", true);
        // A missing preference defaults to true, so both switches show on before any save. The
        // values are reread on every resume, so toggles left unsaved are reset. The tint is also
        // set here because setChecked with an unchanged value does not fire the change listener.
        parametreAudienceSwitch.setChecked(parametreAudience);
        if (parametreAudience) {
            // Personnalise la couleur du pouce
            parametreAudienceSwitch.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ss_color_light)));
        } else {
            // Personnalise la couleur du pouce
            parametreAudienceSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        }

        // Switch personnalise
        boolean parametrePersonnalise = SSUtils.getSharedPreferenceBooleanValue(activity, "PRIVACY_CAT_5", true);
        // Same rules as the audience switch: defaults to true, and the tint is set directly for an
        // unchanged value.
        parametrePersonnaliseSwitch.setChecked(parametrePersonnalise);
        if (parametrePersonnalise) {
            // Personnalise la couleur du pouce
            parametrePersonnaliseSwitch.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ss_color_light)));
        } else {
            // Personnalise la couleur du pouce
            parametrePersonnaliseSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        }
    }

    // Retour arrière
    private void retourAction() {
        // Retour arrière
        activity.back(true);
    }

    // Refuser tout
    private void refuserAction()
    {
        // Switch
        parametreAudienceSwitch.setChecked(false);
        // Turning the switches off fires their listeners, which update the thumb tint before the
        // screen closes.
        parametrePersonnaliseSwitch.setChecked(false);

        // Consommation ZentaTix
        Map<String, String> consents = new HashMap<>();
        // Values are strings: "1" for a checked category and "0" for an unchecked one.
        // PRIVACY_CAT_14 is sent as "2" by all three save paths.
        consents.put("PRIVACY_CAT_14", "2");
        consents.put("PRIVACY_CAT_1", "0");
        consents.put("PRIVACY_CAT_5", "0");
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consents, ETCConsentSource.PrivacyCenter, ETCConsentAction.RefuseAll);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", false);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", false);
        // PRIVACY_ASK is set true by every save path, whatever the choices.
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);

        // Initialise les librairies
        SSApplication.loadLibraries(activity);

        // Délégué
        if (onParametreFragmentListener != null) {
            // consentSaved fires after the consent is stored and loadLibraries has run, and before
            // back(true) closes this screen.
            onParametreFragmentListener.consentSaved();
        }

        // Retour arrière
        activity.back(true);
    }

    // Accepter tout
    private void accepterAction()
    {
        // Switch
        parametreAudienceSwitch.setChecked(true);
        parametrePersonnaliseSwitch.setChecked(true);

        // Consommation ZentaTix
        Map<String, String> consents = new HashMap<>();
        // Same keys as refuserAction, with both categories at "1". Only the ETCConsentAction
        // passed differs.
        consents.put("PRIVACY_CAT_14", "2");
        consents.put("PRIVACY_CAT_1", "1");
        consents.put("PRIVACY_CAT_5", "1");
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consents, ETCConsentSource.PrivacyCenter, ETCConsentAction.AcceptAll);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", true);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", true);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);

        // Initialise les librairies
        SSApplication.loadLibraries(activity);

        // Délégué
        if (onParametreFragmentListener != null) {
            onParametreFragmentListener.consentSaved();
        }

        // Retour arrière
        activity.back(true);
    }

    // Enregistre les paramètres
    private void enregistrerAction()
    {
        // Données
        boolean parametreAudience = parametreAudienceSwitch.isChecked();
        // For example, audience on and personalised off give PRIVACY_CAT_1 "1" and PRIVACY_CAT_5
        // "0", both in the map and in the preferences.
        boolean parametrePersonnalise = parametrePersonnaliseSwitch.isChecked();

        // Consommation ZentaTix
        Map<String, String> consents = new HashMap<>();
        consents.put("PRIVACY_CAT_14", "2");
        consents.put("PRIVACY_CAT_1", (parametreAudience) ? "1" : "0");
        consents.put("PRIVACY_CAT_5", (parametrePersonnalise) ? "1" : "0");
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consents, ETCConsentSource.PrivacyCenter, ETCConsentAction.Save);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", parametreAudience);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", parametrePersonnalise);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);

        // Initialise les librairies
        SSApplication.loadLibraries(activity);

        // Délégué
        if (onParametreFragmentListener != null) {
            onParametreFragmentListener.consentSaved();
        }

        // Retour arrière
        activity.back(true);
    }

    // Délégué du fragment des paramètres de consentement rgpd
    public interface OnParametreFragmentListener {
        void consentSaved();
    }
}
