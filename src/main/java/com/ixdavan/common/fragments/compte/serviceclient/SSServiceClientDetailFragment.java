/*
 * Shows one help section: its article is rendered as HTML in a web view, and when the article
 * carries a form, a contact form is built at runtime from the form's field list and sent as a
 * URL-encoded string. construct binds the views, sets up the web view's link handling and the
 * buttons, then calls reloadDatas. reloadDatas loads the article and, if a form id exists, fetches
 * the customer record in LoadCustomerTask before loadFormulaire builds fields prefilled from it.
 * Each generated field view is tagged with its field's list index, and envoyerAction uses those
 * tags to check required fields and build the payload. An optional image attachment in fileUri is
 * uploaded first and its returned id appended, then ZendeskTask posts the data and reads the
 * reply; setSection must be called before construct.
 */
package com.ixdavan.common.fragments.compte.serviceclient;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.TouchyWebView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueButton;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.models.zendesk.ZDArticle;
import com.ixdavan.common.models.zendesk.ZDChamp;
import com.ixdavan.common.models.zendesk.ZDFormulaire;
import com.ixdavan.common.models.zendesk.ZDOption;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSZendeskDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSFormEditText;
import com.ixdavan.common.webservices.SSWebServices;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment shown as a child screen. The callbacks and tasks below share its state: the views bound
 * by construct, plus section, article, customer and fileUri.
 */
public class SSServiceClientDetailFragment extends SSFragmentParent {

    /**
     * Outer container of the form block; reloadDatas makes it visible only when the article's form
     * id is non-empty.
     */
    private LinearLayout formulaireLayout;
    /**
     * Holds the generated fields and the send controls; stays hidden until formulaireAction
     * reveals it.
     */
    private LinearLayout formulaireRootContentLayout;
    /**
     * Parent of the generated field views. loadFormulaire clears and refills it, and envoyerAction
     * walks its children in order. The send code acts only on children that are an SSFormEditText
     * or a RelativeLayout carrying an integer index tag.
     */
    private LinearLayout formulaireContentLayout;
    /**
     * Attachment row shown once a file is chosen; tapping it opens the replace or delete dialog in
     * fichierAction.
     */
    private LinearLayout formulaireFichierLayout;
    private TextView formulaireFichierTextView;
    /**
     * Shown while no attachment is set. loadPhotoUri and the delete choice in fichierAction toggle
     * it against formulaireFichierLayout, so only one of the two is visible.
     */
    private Button formulaireTelechargezButton;
    /**
     * Customer record fetched by LoadCustomerTask. It is null until that task finishes, and it
     * stays null after a failed fetch, in which case no fields are generated.
     */
    private JSONObject customer;
    /**
     * Chosen attachment; null means envoyerAction sends the form without an upload step.
     */
    private Uri fileUri = null;

    /**
     * Read without a null check by reloadDatas, so it must be set through setSection before
     * construct runs.
     */
    private ZDSection section;
    /**
     * Article found for the section in reloadDatas; its form supplies the field list used both to
     * build the fields and to send them.
     */
    private ZDArticle article;

    private TextView titleLabelDetail;
    private TouchyWebView webviewArticle;
    private ScrollView scrollView;

    public void setSection(ZDSection section) {
        this.section = section;
    }

    //Navigation bar title
    @Override
    protected String getNavigationBarTitle() {
        // Same fixed help title for every section; the section's own name goes into
        // titleLabelDetail instead.
        return this.activity.getString(R.string.besoin_d_aide);
    }

    //Parent fragment override

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_service_client_detail;
    }

    //Constructor

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getViewLayout reports, without attaching it to the
        // container.
        return inflater.inflate(R.layout.fragment_service_client_detail, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // With no view there is nothing to bind, so construct stops here and neither the article
        // nor the form is loaded.
        if(this.getView() == null){ return; }

        // The scroll view is used later by formulaireAction to bring the revealed form into sight.
        this.scrollView = (ScrollView)this.getView().findViewById(R.id.scrollView);

        this.titleLabelDetail = (TextView)this.getView().findViewById(R.id.titleLabelDetail);
        this.webviewArticle = (TouchyWebView)this.getView().findViewById(R.id.webviewArticle);
        this.formulaireLayout = (LinearLayout)this.getView().findViewById(R.id.formulaireLayout);
        this.formulaireRootContentLayout = (LinearLayout)this.getView().findViewById(R.id.formulaireRootContentLayout);
        this.formulaireContentLayout = (LinearLayout)this.getView().findViewById(R.id.formulaireContentLayout);
        this.formulaireFichierLayout = (LinearLayout)this.getView().findViewById(R.id.formulaireFichierLayout);
        this.formulaireFichierTextView = (TextView)this.getView().findViewById(R.id.formulaireFichierTextView);
        this.formulaireTelechargezButton = (Button)this.getView().findViewById(R.id.formulaireTelechargezButton);
        // These two buttons are only wired to click listeners below, so they stay local instead of
        // becoming fields.
        Button formulaireButton = (Button)this.getView().findViewById(R.id.formulaireButton);
        Button formulaireEnvoyerButton = (Button)this.getView().findViewById(R.id.formulaireEnvoyerButton);

        this.webviewArticle.getSettings().setJavaScriptEnabled(true);

        // A transparent background goes with the transparent body style set in reloadDatas, so the
        // screen behind shows through the white article text.
        this.webviewArticle.setBackgroundColor(Color.TRANSPARENT);

        this.webviewArticle.setWebChromeClient(new WebChromeClient());

        // Returning true consumes the navigation and opens an intent instead. Returning super's
        // result leaves normal loading to the web view.
        this.webviewArticle.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links whose prefix is the app base URL or the fixed site prefix are tried
                // against the universal-link table. The first rule whose matchAndConvert returns a
                // non-empty deep link wins. If no rule matches, control falls through to the
                // default call below and the page loads inside the web view.
                if(url.startsWith(SSUtils.getSSAppBaseUrl(activity)) || url.startsWith("https://www.ixdavan.fr")) {
                    for(SSUniversalLink universalLink : SSSetupDAO.universalLinks(activity)) {
                        String deeplink = universalLink.matchAndConvert(url);
                        if (deeplink != null && deeplink.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(deeplink));
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                else if(url.startsWith("ixdavan://")){
                    // URLs with the custom scheme are handed straight to the system as a view
                    // intent, with no table lookup.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // formulaireFichierLayout only receives taps while an attachment is shown, so its listener
        // edits an existing file rather than choosing a new one.
        formulaireButton.setOnClickListener(v -> formulaireAction());
        this.formulaireTelechargezButton.setOnClickListener(v -> onClickTelechargezAction());
        this.formulaireFichierLayout.setOnClickListener(v -> fichierAction());
        formulaireEnvoyerButton.setOnClickListener(v -> envoyerAction());

        // Must run after every view field above is bound, because reloadDatas writes to
        // titleLabelDetail, the web view and formulaireLayout.
        this.reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first display, so each return to this screen logs
        // another view.
        SSTracking.trackScreen(this.activity, "compte", "aide", "aide/contact");
    }

    //Reload datas

    private void reloadDatas() {
        //Title
        this.titleLabelDetail.setText(this.section.getNom());

        //Article
        this.article = SSZendeskDAO.articleInSection(this.activity, this.section.getIdSection());

        //Article content
        String htmlString = "<html><meta charset=\"utf-8\">";
        // The article body is wrapped in a minimal page: a fixed, non-zoomable viewport, white
        // text and links on a transparent background, and CSS that turns off text selection and
        // the long-press callout. The body is inserted as it is, so any markup it carries is
        // rendered.
        htmlString += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">";
        htmlString += "<style>*{-webkit-touch-callout:none;-webkit-user-select:none;-webkit-text-size-adjust:none;} a{color:white}</style>";
        htmlString += "<body style=\"color:white;background-color:transparent;font-family:Helveticaneue;font-size:14px;margin:0px;line-height: 140%\">";
        htmlString += this.article.getBody();
        htmlString += "</body></html>";
        // Loaded with an empty base URL, and with UTF-8 named both here and in the page's meta
        // charset.
        this.webviewArticle.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", null);

        // An empty form id means the article has no form, so no customer request is made.
        // Otherwise the loader covers the screen until LoadCustomerTask finishes and builds the
        // form.
        if(this.article.getFormulaire().getIdFormulaire().length() > 0) {
            this.formulaireLayout.setVisibility(View.VISIBLE);
            this.activity.showLoader(true);
            LoadCustomerTask loadCustomerTask = new LoadCustomerTask();
            loadCustomerTask.startTask();
        }
    }

    /**
     * Builds one view per field, in list order, into formulaireContentLayout. Fields with options
     * become a tappable select row, and all others become an SSFormEditText. Called only from
     * LoadCustomerTask after a customer record has arrived; a null form builds nothing.
     */
    private void loadFormulaire(final ZDFormulaire formulaire) {
        if(formulaire == null) { return; }

        // An email field is guaranteed: if no field is named exactly "email", a required one is
        // created and inserted at index 0. This changes the form's own list, so every index below
        // counts the inserted field. For example, fields [Nom, Ville] become [email, Nom, Ville],
        // and Ville is tagged 2.
        boolean emailPresent = false;
        for(ZDChamp champ : formulaire.getChamps()) {
            if(champ.getNom().contentEquals("email")){
                emailPresent = true;
                break;
            }
        }
        if(!emailPresent) {
            ZDChamp emailChamp = new ZDChamp();
            emailChamp.setNom("email");
            emailChamp.setType("text");

            String emailRegExp = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\\\.[A-Za-z]{2,64}";
            emailChamp.setRegexp(emailRegExp);
            emailChamp.setRequired(true);
            formulaire.getChamps().add(0, emailChamp);
        }

        // Clearing first means a second build replaces the rows instead of appending duplicates.
        this.formulaireContentLayout.removeAllViews();

        for(int index=0; index<formulaire.getChamps().size(); index++){
            final ZDChamp champ = formulaire.getChamps().get(index);
            if(champ.getOptions().size() != 0){
                // Select row: a RelativeLayout tagged with the field index. It holds a full-size
                // transparent button tagged "select_button" that shows the current choice, a small
                // hint label, a bottom separator and an arrow. envoyerAction finds the button
                // again by that tag string.
                final RelativeLayout champSelectLayout = new RelativeLayout(this.activity);
                LinearLayout.LayoutParams champSelectLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.activity, 64));
                champSelectLayoutParams.setMargins(SSUtils.getValueInDP(this.activity, 2), SSUtils.getValueInDP(this.activity, 10), SSUtils.getValueInDP(this.activity, 2), 0);
                champSelectLayout.setLayoutParams(champSelectLayoutParams);
                champSelectLayout.setTag(index);
                this.formulaireContentLayout.addView(champSelectLayout);

                final SSHelveticaNeueButton champSelectButton = new SSHelveticaNeueButton(this.activity);
                RelativeLayout.LayoutParams champSelectButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                champSelectButton.setLayoutParams(champSelectButtonLayoutParams);
                champSelectButton.setTag("select_button");
                champSelectButton.setBackgroundColor(Color.TRANSPARENT);
                champSelectButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                champSelectButton.setAllCaps(false);
                champSelectButton.setTextColor(ContextCompat.getColor(this.activity, R.color.ss_color_light));
                champSelectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                champSelectLayout.addView(champSelectButton);

                SSHelveticaNeueTextView champSelectHint = new SSHelveticaNeueTextView(this.activity);
                RelativeLayout.LayoutParams champSelectHintLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                champSelectHintLayoutParams.setMargins(0, SSUtils.getValueInDP(this.activity, 4), 0, 0);
                champSelectHint.setLayoutParams(champSelectHintLayoutParams);
                champSelectHint.setTextColor(ContextCompat.getColor(this.activity, R.color.ss_mid_gray));
                champSelectHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                String champSelectHintString = champ.getNom();
                // Required fields get " *" after their name; for example, "Motif" becomes "Motif
                // *".
                if(champ.isRequired()){
                    champSelectHintString += " *";
                }
                champSelectHint.setText(champSelectHintString);
                champSelectLayout.addView(champSelectHint);

                View champSelectSeparatorView = new View(this.activity);
                RelativeLayout.LayoutParams champSelectSeparatorViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.activity, 0.5f));
                // -1 is the value of RelativeLayout.TRUE, so this rule pins the separator to the
                // row's bottom edge; the arrow below uses the same value.
                champSelectSeparatorViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                champSelectSeparatorViewLayoutParams.setMargins(0, 0, 0, SSUtils.getValueInDP(this.activity, 15));
                champSelectSeparatorView.setLayoutParams(champSelectSeparatorViewLayoutParams);
                champSelectSeparatorView.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.ss_mid_gray));
                champSelectLayout.addView(champSelectSeparatorView);

                ImageView champSelectArrowImageView = new ImageView(this.activity);
                RelativeLayout.LayoutParams champSelectArrowImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                champSelectArrowImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                champSelectArrowImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                champSelectArrowImageViewLayoutParams.setMargins(0, 0, 0, SSUtils.getValueInDP(this.activity, 25));
                champSelectArrowImageView.setLayoutParams(champSelectArrowImageViewLayoutParams);
                champSelectArrowImageView.setImageResource(R.drawable.ss_navigation_collapse);
                champSelectArrowImageView.setColorFilter(ContextCompat.getColor(this.activity, R.color.ss_mid_gray));
                champSelectArrowImageView.setRotation(180);
                champSelectLayout.addView(champSelectArrowImageView);

                // Picks the initial choice. The scan stops at the first option that is the default
                // or whose id equals the form's motif; failing that, the first selectable option
                // is used, and otherwise index 0. With options [heading (not selectable), A, B
                // (default)], firstCanSelect becomes 1 and the scan stops at B, so the index is 2.
                // Without a default or a motif match, the choice is A, index 1.
                int index_select = 0;
                int firstCanSelect = -1;
                boolean found = false;
                for(int ii=0; ii<champ.getOptions().size(); ii++){
                    ZDOption option = champ.getOptions().get(ii);
                    if(firstCanSelect == -1 && option.getCanSelect()) { firstCanSelect = ii; }
                    if(option.getDefault()) {
                        index_select = ii;
                        found = true;
                        break;
                    }
                    // The motif is compared only when it is non-empty, so an empty motif never
                    // matches an option with an empty id.
                    if(formulaire.getMotif().length() > 0 && formulaire.getMotif().contentEquals(option.getIdOption())) {
                        index_select = ii;
                        found = true;
                        break;
                    }
                }
                if(!found && firstCanSelect != -1){ index_select = firstCanSelect; }

                // The button text is the only record of the choice; envoyerAction maps it back to
                // an option by name.
                champSelectButton.setText(champ.getOptions().get(index_select).getNom());
                // The select button, the row's only tappable child, opens the picker in
                // showSelectPicker.
                champSelectButton.setOnClickListener(v -> showSelectPicker(champSelectButton, champ));
            }
            else{
                // Text field: its height and top margin match the select rows, and its tag is the
                // field index, as for select rows.
                final SSFormEditText champEditText = new SSFormEditText(this.activity);
                LinearLayout.LayoutParams champTextInputLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.activity, 64));
                champTextInputLayoutLayoutParams.setMargins(0, SSUtils.getValueInDP(this.activity, 10), 0, 0);
                champEditText.setLayoutParams(champTextInputLayoutLayoutParams);
                champEditText.setTag(index);

                String champHintString = champ.getNom();
                if(champ.isRequired()){
                    champHintString += " *";
                }
                champEditText.setHint(champHintString);
                this.formulaireContentLayout.addView(champEditText);

                // "integer" fields get a numeric keyboard. "date" fields start with today's date
                // and open a picker instead of the keyboard.
                if(champ.getType().contentEquals("integer")){
                    champEditText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                else if(champ.getType().contentEquals("date")){
                    champEditText.getEditText().setText(SSFormatters.string(this.activity, new Date(), SSFormattersTemplate.dMMMMyyyy));
                    // Not focusable, so a tap runs the click listener below instead of bringing up
                    // the keyboard.
                    champEditText.getEditText().setFocusable(false);
                    champEditText.getEditText().setOnClickListener(view -> {
                        SSUtils.hideKeyboard(activity);

                        final Calendar calendar = Calendar.getInstance();

                        // The picker starts from the field's text when there is some, parsed with
                        // the same dMMMMyyyy template used to write it. An empty field starts from
                        // now.
                        if(champEditText.getEditText().length() > 0){
                            Date date = SSFormatters.date(activity, champEditText.getEditText().getText().toString(),
                                    SSFormattersTemplate.dMMMMyyyy);
                            calendar.setTime(date);
                        }
                        else{
                            calendar.setTimeInMillis(System.currentTimeMillis());
                        }

                        // The chosen date is written back with the same template, so this listener
                        // and envoyerAction can parse it again.
                        final DatePickerDialog.OnDateSetListener datePickerListener = (datePicker, year, month, day) -> {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            champEditText.getEditText().setText(SSFormatters.string(
                                    activity, calendar.getTime(), SSFormattersTemplate.dMMMMyyyy));
                        };

                        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, R.style.CustomDatePickerDialog,
                                datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        // No date later than the moment the picker opens can be chosen.
                        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                        datePickerDialog.show();
                    });
                }

                // Only the edit text at the last list index gets the Done action. Indices count
                // select rows too, so when the last field is a select row, every edit text shows
                // Next.
                if(index == formulaire.getChamps().size()-1) {
                    champEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
                else{
                    champEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }

                // Prefills from customer by exact field name: an account value from a nested
                // object, the phone, last name, first name or email. Fields named "Code postal" or
                // "Ville", and any other names, start empty.
                if(champ.getNom().contentEquals("Identifiant Come In")){
                    JSONObject neolaneParams = SSJSONUtils.getJSONObject(this.customer, "NeolaneParams");
                    if(neolaneParams != null){
                        String account = SSJSONUtils.getStringValue(neolaneParams, "account");
                        champEditText.getEditText().setText(account);
                    }
                }
                else if(champ.getNom().contentEquals("Numéro de téléphone")){
                    champEditText.getEditText().setText(SSJSONUtils.getStringValue(this.customer, "phone"));
                }
                else if(!champ.getNom().contentEquals("Code postal") && !champ.getNom().contentEquals("Ville")){
                    if(champ.getNom().contentEquals("Nom")){
                        champEditText.getEditText().setText(SSJSONUtils.getStringValue(this.customer, "lastname"));
                    }
                    else if(champ.getNom().contentEquals("Prénom")){
                        champEditText.getEditText().setText(SSJSONUtils.getStringValue(this.customer, "firstname"));
                    }
                    else if(champ.getNom().contentEquals("email")){
                        champEditText.getEditText().setText(SSJSONUtils.getStringValue(this.customer, "email"));
                    }
                }

                // "subject" fields are built but hidden. envoyerAction skips them in the required
                // check yet still sends their text.
                if(champ.getType().contentEquals("subject")){
                    champEditText.setVisibility(View.GONE);
                }
            }
        }
    }

    //Actions

    private void showSelectPicker(final @NonNull Button champSelectButton, final @NonNull ZDChamp champ) {
        // Lists every option in a dialog. Selectable options get an indented "    - " prefix, so
        // unselectable ones stand out unindented. Picking an unselectable entry reopens the dialog
        // instead of changing the choice.
        CharSequence[] items = new CharSequence[champ.getOptions().size()];
        for(ZDOption option : champ.getOptions()){
            if(option.getCanSelect()) {
                // Each label is placed with indexOf, so the dialog's item number is the option's
                // index in the list used below.
                items[champ.getOptions().indexOf(option)] = "    - " + option.getNom();
            }
            else{
                items[champ.getOptions().indexOf(option)] = option.getNom();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setItems(items, (dialogInterface, item) -> {
            // item is that option index; a selectable pick changes only the button text, which
            // envoyerAction reads later.
            if(champ.getOptions().get(item).getCanSelect()){
                champSelectButton.setText(champ.getOptions().get(item).getNom());
            }
            else{
                showSelectPicker(champSelectButton, champ);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Records a chosen image and swaps the upload button for the file row. The label is always the
     * fixed "file.jpg", whatever the file's real name.
     */
    public void loadPhotoUri(final @NonNull Uri fileUri) {
        this.fileUri = fileUri;
        this.formulaireFichierLayout.setVisibility(View.VISIBLE);
        this.formulaireTelechargezButton.setVisibility(View.GONE);
        String cvName = "file.jpg";
        this.formulaireFichierTextView.setText(cvName);
    }

    public void formulaireAction() {
        this.formulaireRootContentLayout.setVisibility(View.VISIBLE);
        // post waits until the now-visible layout has been laid out, so getY and the web view
        // height are current. The scroll target is the web view height plus the form's y plus an
        // 80 offset from SSUtils.getValueInDP. For example, an 800-pixel article and a form at y
        // 40 give 840 plus that offset.
        this.formulaireRootContentLayout.post(() -> {
            scrollView.smoothScrollTo(0, webviewArticle.getHeight() + (int) formulaireRootContentLayout.getY() + SSUtils.getValueInDP(activity, 80));
        });

        SSTracking.trackEvent(this.activity, "compte", "aide", "oui", "compte/aide/contact");
    }

    public void onClickTelechargezAction() {
        // Goes through the dispatcher's permission check instead of calling telechargezAction
        // directly.
        SSServiceClientDetailFragmentPermissionsDispatcher.telechargezActionWithPermissionCheck(this);
    }

    public void fichierAction() {
        AlertDialog alertDialog = new AlertDialog.Builder(this.activity).create();
        alertDialog.setMessage(getResources().getString(R.string.modifier_le_fichier));
        // The negative button deletes: clearing fileUri makes envoyerAction skip the upload, and
        // the file row is swapped back for the upload button. The positive button starts the same
        // permission-checked flow again to replace the file.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.supprimer), (dialog, which) -> {
            fileUri = null;

            formulaireFichierLayout.setVisibility(View.GONE);
            formulaireTelechargezButton.setVisibility(View.VISIBLE);
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.modifier),
                (dialog, which) -> SSServiceClientDetailFragmentPermissionsDispatcher.telechargezActionWithPermissionCheck(this));
        alertDialog.show();
    }

    /**
     * Makes two passes over formulaireContentLayout. The first validates and the second builds the
     * payload; both map each view back to its field through the integer index tag.
     */
    public void envoyerAction() {
        SSUtils.hideKeyboard(this.activity);

        // The first required, non-"subject" text field left empty shows an alert, logs the error
        // and stops before anything is sent. Select rows are not checked because they always show
        // some option's text.
        for(int i=0; i<this.formulaireContentLayout.getChildCount(); i++){
            View subview = this.formulaireContentLayout.getChildAt(i);
            if(subview instanceof SSFormEditText){
                SSFormEditText formEditText = (SSFormEditText) subview;
                // The cast expects the Integer tag set in loadFormulaire; the list lookup then
                // gives the field for this view.
                int index = (int)formEditText.getTag();
                ZDChamp champ = this.article.getFormulaire().getChamps().get(index);
                if(champ.isRequired() && !champ.getType().contentEquals("subject")){
                    if(formEditText.getEditText().getText().length() == 0){
                        this.activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                                getString(R.string.tous_les_champs_obligatoires_doivent_etre_renseignes),
                                getString(R.string.ok), null);
                        SSTracking.trackEvent(this.activity, "erreur", getString(R.string.envoi_des_donnees_impossible),
                                getString(R.string.tous_les_champs_obligatoires_doivent_etre_renseignes), "compte/aide/contact");
                        return;
                    }
                }
            }
        }

        try{
            final StringBuilder formData = new StringBuilder();
            formData.append("form_id=");
            formData.append(String.valueOf(this.article.getFormulaire().getIdFormulaire()));
            formData.append("&subject=");
            formData.append(URLEncoder.encode(this.article.getNom(), "utf-8"));

            for(int i=0; i<this.formulaireContentLayout.getChildCount(); i++){
                View subview = this.formulaireContentLayout.getChildAt(i);
                if(subview instanceof SSFormEditText){
                    SSFormEditText formEditText = (SSFormEditText) subview;
                    int index = (int)formEditText.getTag();
                    ZDChamp champ = this.article.getFormulaire().getChamps().get(index);
                    // The field named "email" is sent under its own key. Every other field is
                    // keyed "ticket_" followed by its id.
                    if(champ.getNom().contentEquals("email")){
                        formData.append("&email=");
                    }
                    else{
                        formData.append("&ticket_");
                        formData.append(String.valueOf(champ.getIdChamp()));
                        formData.append("=");
                    }
                    // Date fields are parsed from their displayed dMMMMyyyy text and sent in
                    // yyyyMMdd form.
                    if(champ.getType().contentEquals("date")){
                        Date date = SSFormatters.date(this.activity, formEditText.getEditText().getText().toString(),
                                SSFormattersTemplate.dMMMMyyyy);
                        formData.append(URLEncoder.encode(SSFormatters.string(activity, date, SSFormattersTemplate.yyyyMMdd), "utf-8"));
                    }
                    else if(champ.getNom().contentEquals("Numéro de téléphone")){
                        // Spaces are removed from the phone field before encoding; for example,
                        // "01 23 45" is sent as "012345".
                        formData.append(URLEncoder.encode(formEditText.getEditText().getText().toString().replace(" ", ""), "utf-8"));
                    }
                    else{
                        formData.append(URLEncoder.encode(formEditText.getEditText().getText().toString(), "utf-8"));
                    }
                }
                else if(subview instanceof RelativeLayout){
                    RelativeLayout champSelectLayout = (RelativeLayout)subview;
                    // The button is found through the "select_button" tag set in loadFormulaire,
                    // and its text holds the current choice.
                    SSHelveticaNeueButton champSelectButton = champSelectLayout.findViewWithTag("select_button");
                    int index = (int)champSelectLayout.getTag();
                    ZDChamp champ = this.article.getFormulaire().getChamps().get(index);
                    formData.append("&ticket_");
                    formData.append(String.valueOf(champ.getIdChamp()));
                    formData.append("=");

                    // The option is found by comparing its name with the button text. If no name
                    // matches, an empty value is sent.
                    String valeur = "";
                    for(ZDOption option : champ.getOptions()){
                        if(option.getNom().contentEquals(champSelectButton.getText().toString())){
                            valeur = option.getValeur();
                            break;
                        }
                    }
                    formData.append(URLEncoder.encode(valeur, "utf-8"));
                }
            }

            // With an attachment, the file is uploaded first and the form is sent only from the
            // upload callback. Without one, the form goes out at once. In both cases the loader
            // stays on until ZendeskTask or an error path hides it.
            if(this.fileUri != null && this.fileUri.getPath() != null){
                File file = new File(this.fileUri.getPath());

                this.activity.showLoader(true);
                SSWebServices.zendeskUpload(this.activity, file, new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A failed response leaves result null. new JSONObject then throws on it,
                        // and the catch below shows the attachment error.
                        String result = null;
                        if(response.isSuccessful()){
                            result = response.body();
                        }

                        try{
                            final JSONObject json = new JSONObject(result);
                            final String idFichier = SSJSONUtils.getStringValue(json, "id_image");
                            // The form is sent only when the reply has a non-empty "id_image".
                            // That id is appended to the same builder captured from the enclosing
                            // method.
                            if(idFichier.length() > 0){
                                formData.append("&id_image=");
                                formData.append(idFichier);
                                ZendeskTask zendeskTask = new ZendeskTask();
                                zendeskTask.setFormData(formData.toString());
                                zendeskTask.startTask();
                            }
                            else{
                                activity.showLoader(false);
                                activity.showAlertDialog(getString(R.string.envoi_de_la_piece_jointe_impossible),
                                        getString(R.string.veuillez_verifier_que_le_fichier_n_est_pas_trop_volumineux),
                                        getString(R.string.ok), null);
                                SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_de_la_piece_jointe_impossible),
                                        getString(R.string.veuillez_verifier_que_le_fichier_n_est_pas_trop_volumineux), "compte/aide/contact");
                            }
                        }
                        catch(Exception e){
                            // A reply that cannot be parsed gets the same attachment alert and
                            // error event as a missing id.
                            activity.showLoader(false);
                            activity.showAlertDialog(getString(R.string.envoi_de_la_piece_jointe_impossible),
                                    getString(R.string.veuillez_verifier_que_le_fichier_n_est_pas_trop_volumineux),
                                    getString(R.string.ok), null);
                            SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_de_la_piece_jointe_impossible),
                                    getString(R.string.veuillez_verifier_que_le_fichier_n_est_pas_trop_volumineux), "compte/aide/contact");
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // A transport failure also hides the loader and shows the attachment
                        // alert, so the user can try again.
                        activity.showLoader(false);
                        activity.showAlertDialog(getString(R.string.envoi_de_la_piece_jointe_impossible),
                                getString(R.string.veuillez_verifier_que_le_fichier_n_est_pas_trop_volumineux),
                                getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_de_la_piece_jointe_impossible),
                                getString(R.string.veuillez_verifier_que_le_fichier_n_est_pas_trop_volumineux), "compte/aide/contact");
                    }
                });
            }
            else{
                this.activity.showLoader(true);
                ZendeskTask zendeskTask = new ZendeskTask();
                zendeskTask.setFormData(formData.toString());
                zendeskTask.startTask();
            }
        }
        catch (Exception e){
            // Any exception while building the payload or starting the upload ends here with a
            // generic retry message.
            this.activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                    getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            SSTracking.trackEvent(this.activity, "erreur", getString(R.string.envoi_des_donnees_impossible),
                    getString(R.string.veuillez_reessayer_ulterieurement), "compte/aide/contact");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The default handling runs first, then the request code and results go to the dispatcher
        // that guards telechargezAction.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //NOTE: delegate the permission handling to the dispatcher
        SSServiceClientDetailFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Opens the CropImage screen on the host activity, so its result returns to that activity.
     * loadPhotoUri is the public method that records a chosen file here.
     */
    public void telechargezAction() {
        CropImage.activity()
                .start(this.activity);
    }

    //Tasks

    private class LoadCustomerTask extends SSAsyncTask {
        /**
         * Fetches the customer into the outer customer field; any exception leaves it null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                customer = null;
            }

            // Returns whatever the base task returns; the useful result is the customer field, not
            // this value.
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loader turned on in reloadDatas is hidden whether or not the fetch worked.
            activity.showLoader(false);

            // The form is built only when a record arrived, so after a failed fetch the form area
            // stays without generated fields.
            if(customer != null) {
                loadFormulaire(article.getFormulaire());
            }
        }
    }

    /**
     * Posts the prepared payload and turns the reply into a dialog. setFormData must be called
     * before startTask, because doInBackground reads formData.
     */
    private class ZendeskTask extends SSAsyncTask {
        /**
         * Raw reply from SSWebServices.zendesk, kept as Object because it may be a JSONArray, a
         * JSONObject, another type, or null after an exception. onPostExecute branches on which
         * one it got.
         */
        private Object zendesk;
        private String formData;

        private void setFormData(final @NonNull String formData) {
            this.formData = formData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                zendesk = SSWebServices.zendesk(activity, this.formData);
            } catch (Exception e) {
                zendesk = null;
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loader turned on in envoyerAction is hidden here on every outcome.
            activity.showLoader(false);

            if(zendesk != null) {
                if(zendesk instanceof JSONArray) {
                    JSONArray zendeskJSONArray = (JSONArray) zendesk;
                    // Only a JSON array of exactly two elements counts as success. The
                    // confirmation is titled with the form name, and the screen then navigates
                    // back. An array of any other length is treated as a failure.
                    if(zendeskJSONArray.length() == 2){
                        activity.showAlertDialog(article.getFormulaire().getNom(), getString(R.string.votre_message_a_bien_ete_pris_en_compte),
                                getString(R.string.ok), null);
                        activity.back(true);
                    }
                    else{
                        activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement), "compte/aide/contact");
                    }
                }
                else if(zendesk instanceof JSONObject){
                    JSONObject json = (JSONObject) zendesk;
                    // A JSON object with a non-empty "error" shows that server text to the user,
                    // while tracking still records the generic retry message.
                    final String error = SSJSONUtils.getStringValue(json, "error");
                    if(error.length() > 0){
                        activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                                error, getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement), "compte/aide/contact");
                    }
                    else{
                        activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement), "compte/aide/contact");
                    }
                }
                else{
                    // Any other reply type, or a null reply, gives the generic retry alert and
                    // error event.
                    activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                            getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible),
                            getString(R.string.veuillez_reessayer_ulterieurement), "compte/aide/contact");
                }
            }
            else{
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement), "compte/aide/contact");
            }
        }
    }
}
