/*
 * Builds the app's slide-in side menu: a list of CMS menu rows under a header showing the
 * customer's status, first name and loyalty balance, with a footer for language, country, logout,
 * social links and app version. construct inflates the layout, wires the row-tap routing, adds the
 * header and adapter, and sizes the menu width from its widest row. reloadCustomer sets
 * isConnected, which the footer built by startAnim and generateFooter reads, so calling
 * reloadCustomer first keeps the logout entry in step with the header. Language change, sign-out
 * and country change run as SSAsyncTask subclasses. Each does its network calls in doInBackground
 * and updates preferences, views and the activity in onPostExecute.
 */
package com.ixdavan.common.view.menu;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.login.LoginManager;
import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.SSLocaleManager;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.adapter.menu.SSMenuAdapter;
import com.ixdavan.common.fragments.compte.comein.MySushiRegisterFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteConnexionFragment;
import com.ixdavan.common.fragments.ouverture.SSCountriesFragment;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSMenuItem;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSCookieManager;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Footer view fields are null until generateFooter first runs, and each call rebinds them to the
 * freshly inflated footer, which is why reloadLangues and SignOutTask null-check them.
 */
public class SSMenuView extends RelativeLayout {
    // VIEWS - LAYOUT
    private RelativeLayout mainRelativeMenu;

    // VIEWS - HEADER
    private ListView menuListView;
    private ImageView menuHeaderLogoImageView;
    private TextView menuHeaderStatutTextView;
    private TextView menuHeaderAccountTextView;
    private TextView menuHeaderCagnotteTextView;
    private Button menuHeaderConnexionTextView;
    private View menuHeaderSeparatorView;

    // VIEWS - FOOTER
    private TextView footerDeconnexionTextView;
    private View footerDeconnexionSeparatorView;
    private TextView footerMenuLangueTextView;
    private ImageView footerMenuLangueArrowImageView;
    private TextView footerMenuPaysTextView;

    // ARRAYS
    private final List<String> langues = new ArrayList<>();
    /**
     * Refilled in place by reloadDatas and never reassigned, so the list object handed to each
     * SSMenuAdapter is the one being updated.
     */
    private final List<SSMenuItem> menus = new ArrayList<>();
    /**
     * Footers currently added to menuListView, kept so the next generateFooter can remove exactly
     * these before adding a new one.
     */
    private List<View> footersAdded = new ArrayList<>();
    /**
     * Footer pinned to the bottom of mainRelativeMenu when the list is short; null when the footer
     * lives inside the list instead.
     */
    private View fixedFooterView = null;

    // ADAPTER
    private SSMenuAdapter adapter;

    // PRIMITIVE TYPES
    private boolean isMySushi = false;
    /**
     * Set from outside through setComein and read only by the row-tap handler; the header uses the
     * customer's own "comein" JSON flag instead.
     */
    private boolean comein = false;
    /**
     * Set by reloadCustomer when the customer has a non-empty id_customer, and read by
     * generateFooter to show or hide the logout entry, so a footer built before reloadCustomer
     * reflects the previous state.
     */
    boolean isConnected = false;

    // ACTIVITY
    private final BaseActivity activity;

    // CALLBACKS
    private OnMeasured onMeasured;

    /**
     * Receives the pixel width just given to mainRelativeMenu; while there are no rows yet it can
     * be 0.
     */
    public interface OnMeasured {
        void onMeasured(int width);
    }

    public SSMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be inflated with a BaseActivity as its context; any other context makes
        // this cast throw ClassCastException.
        activity = (BaseActivity)context;
        construct();
    }

    public void setComein(boolean comein){
        this.comein = comein;
    }


    public void setOnMeasured(OnMeasured onMeasured) {
        this.onMeasured = onMeasured;
    }


    /**
     * Order matters: the header is added in initHeader before setAdapter, which list views
     * required on older Android versions, and reloadDatas runs last because it notifies the
     * adapter created here. If no inflater is found it returns early and every view field stays
     * null.
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return;

        View menuView = mInflater.inflate(R.layout.view_menu, this, true);
        mainRelativeMenu = (RelativeLayout) menuView.findViewById(R.id.mainRelativeMenu);

        // MENU LIST VIEW
        menuListView = (ListView) menuView.findViewById(R.id.menuListView);
        // Routes a tapped row by its target and deeplink, checked in this order: target "_blank",
        // target "_top", a .pdf link, a link on the app's base URL or the brand site, the come_in
        // link, then any other "ixdavan:" link; a row matching none of them only closes the menu.
        menuListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The menu closes before any routing, so it also closes when the row ends up opening
            // nothing.
            activity.showMenu(false, true);

            // Positions count the header view, so the list's wrapping adapter maps them; the
            // header row and any list footer give null items, which the check below skips.
            SSMenuItem menuSelected = (SSMenuItem) adapterView.getAdapter().getItem(i);
            if (menuSelected != null) {

                //PDF CON "_blank"
                if (menuSelected.getTarget().contentEquals("_blank")) {
                    // The suffix test runs on a lower-cased copy, so "Menu.PDF" is handled as a
                    // PDF too.
                    if (menuSelected.getDeeplink().toLowerCase().endsWith(".pdf")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(menuSelected.getDeeplink()), "application/pdf");
                        // NO_HISTORY keeps the viewer out of the back stack; when no installed app
                        // can show PDFs the tap opens nothing.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuSelected.getDeeplink()));
                        // Resolves which app opens a plain http URL; when that is a real browser
                        // package the link is pinned to it. A result in the system "android"
                        // package means the chooser stands in for a missing default, so the intent
                        // is left unpinned.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
                        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (resolveInfo != null && !resolveInfo.activityInfo.packageName.equals("android")) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            intent.setPackage(packageName);
                        }
                        activity.startActivity(intent);
                    }
                }

                //PDF CON "_top"
                else if (menuSelected.getTarget().contentEquals("_top")) {
                    if (menuSelected.getDeeplink().toLowerCase().endsWith(".pdf")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(menuSelected.getDeeplink()), "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    } else {

                        String url = "ixdavan://landing?url=";
                        try {
                            url = url + URLEncoder.encode(menuSelected.getDeeplink(), "utf-8");
                        } catch (Exception e) {
                            url = "" + url;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    }
                }
                // PDF
                else if (menuSelected.getDeeplink().toLowerCase().endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(menuSelected.getDeeplink()), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }

                //URL
                else if (menuSelected.getDeeplink().startsWith(SSUtils.getSSAppBaseUrl(activity)) || menuSelected.getDeeplink().startsWith("https://www.brand.example")) {
                    // Tries each stored universal link pattern in turn and opens the first
                    // non-empty conversion, and the return then leaves the click listener; when no
                    // pattern matches, nothing opens.
                    for (SSUniversalLink universalLink : SSSetupDAO.universalLinks(activity)) {
                        String deeplink = universalLink.matchAndConvert(menuSelected.getDeeplink());
                        if (deeplink != null && !deeplink.isEmpty()) {
                            Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
                            universalLinkIntent.setData(Uri.parse(deeplink));
                            activity.startActivity(universalLinkIntent);
                            return;
                        }
                    }

                }
                else if (menuSelected.getDeeplink().contentEquals("ixdavan://compte/come_in") && isMySushi && ! comein) {
                    // Taken only with MySushi on and the comein field false; otherwise this link
                    // still starts with "ixdavan:" and falls to the generic deeplink branch below.
                    // isMySushi stays false until reloadCustomer runs.
                    activity.addFragmentToBackStack(new MySushiRegisterFragment(), true);
                }

                //DEEPLINK LIENS INTERNES
                else if (menuSelected.getDeeplink().startsWith("ixdavan:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuSelected.getDeeplink()));
                    activity.startActivity(intent);
                }
            }
        });

        initHeader();

        adapter = new SSMenuAdapter(activity, menus);
        menuListView.setAdapter(adapter);

        // Sizes the menu after a layout, as the widest row times 1.7, e.g. a 200 px widest row gives
        // a 340 px menu. A new install has no rows yet at the first layout (setupapp brings them a
        // little later): the menu is then 0 wide, said once, and the listener stays until the rows
        // give a width.
        ViewTreeObserver viewTreeObserver = menuListView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // adapter here is the field, so after startAnim swaps in a new adapter the
                    // listener measures that one.
                    int width = (int) (getWidestView(activity, adapter) * 1.7);
                    if (width == mainRelativeMenu.getLayoutParams().width)
                        return;
                    if (width > 0)
                        menuListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    mainRelativeMenu.getLayoutParams().width = width;

                    if (onMeasured != null)
                        onMeasured.onMeasured(width);
                }
            });
        }

        reloadDatas();
    }

    /**
     * Rereads the stored language codes and, once the footer exists, shows the current language
     * upper-cased and the country's name in the default locale, e.g. language "fr" with country
     * "be" builds Locale("fr", "BE").
     */
    public void reloadLangues() {
        langues.clear();
        langues.addAll(SSSetupDAO.langues(activity));

        if (footerMenuLangueTextView != null)
            footerMenuLangueTextView.setText(SSLocaleManager.getLanguage(activity).toUpperCase());

        if (footerMenuPaysTextView != null) {
            Locale locale = new Locale(SSLocaleManager.getLanguage(activity), SSLocaleManager.getCountry(activity).toUpperCase());
            footerMenuPaysTextView.setText(locale.getDisplayCountry());
        }
    }


    private void initHeader() {
        // Inflated against menuListView without attaching, so it gets list layout params;
        // addHeaderView then makes it row 0 of the list.
        View header = activity.getLayoutInflater().inflate(R.layout.view_header_menu, menuListView, false);
        menuListView.addHeaderView(header);

        ImageButton menuHeaderCloseButton = (ImageButton) header.findViewById(R.id.menuHeaderCloseButton);
        menuHeaderCloseButton.setOnClickListener(view -> activity.showMenu(false, true));

        menuHeaderLogoImageView = (ImageView) header.findViewById(R.id.menuHeaderLogoImageView);
        menuHeaderStatutTextView = (TextView) header.findViewById(R.id.menuHeaderStatutTextView);
        menuHeaderAccountTextView = (TextView) header.findViewById(R.id.menuHeaderAccountTextView);
        menuHeaderCagnotteTextView = (TextView) header.findViewById(R.id.menuHeaderCagnotteTextView);

        menuHeaderConnexionTextView = (Button) header.findViewById(R.id.menuHeaderConnexionTextView);
        menuHeaderConnexionTextView.setOnClickListener(v -> {
            activity.showMenu(false, true);

            SSCompteConnexionFragment compteConnexionFragment = new SSCompteConnexionFragment();
            activity.setFragment(compteConnexionFragment, false);
        });

        menuHeaderSeparatorView = header.findViewById(R.id.menuHeaderSeparatorView);

    }

    /**
     * Refills the menu rows from the CMS table and tells the adapter the data changed.
     */
    public void reloadDatas() {
        menus.clear();
        menus.addAll(SSCmsDAO.menusItems(activity));
        adapter.notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------------------------
    // ACTIONS
    //----------------------------------------------------------------------------------------------


    private void langueAction() {
        // The loader shown here is hidden again in LangueTask.onPostExecute.
        activity.showLoader(true);
        new LangueTask().startTask();
    }

    /**
     * Fetches the site list and keeps the available languages of the site whose iso_code is the
     * current country and has enable_in_app set. It then offers a dialog to pick a language or
     * change country.
     */
    private class LangueTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray sites = SSWebServices.sites(activity);
                if (sites != null) {
                    for (int i = 0; i < sites.length(); i++) {
                        JSONObject site = sites.getJSONObject(i);

                        String isoCode = SSJSONUtils.getStringValue(site, "iso_code");
                        boolean enableInApp = SSJSONUtils.getBooleanValue(site, "enable_in_app");
                        JSONArray languages = SSJSONUtils.getJSONArray(site, "available_languages");


                        // Only the matching, enabled site saves its languages; if none matches,
                        // the languages stored before are kept and shown.
                        if (isoCode.contentEquals(SSLocaleManager.getCountry(activity)) && enableInApp) {
                            if (languages != null)
                                SSSetupDAO.saveLangues(activity, languages);
                        }
                    }
                }


            } catch (Exception e) {
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // Rereads the languages the background step may have just saved, so the dialog lists
            // the fresh set.
            reloadLangues();

            // The arrow is turned to 0 while the dialog is open and back to 180 on any choice or
            // on cancel.
            footerMenuLangueArrowImageView.setRotation(0);

            // Two extra slots follow the languages: change country, then cancel. With langues
            // ["fr", "en"], indexes 0 and 1 are the two language names, index 2 is change country
            // and index 3 is cancel.
            final CharSequence[] items = new CharSequence[langues.size() + 2];
            for (int i = 0; i < langues.size(); i++) {
                Locale locale = new Locale(langues.get(i));
                String displayLanguage = locale.getDisplayLanguage();

                // Capitalizes the first letter of the display name; an empty name, as from an
                // empty code, is left as it is.
                if (!displayLanguage.isEmpty())
                    displayLanguage = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);

                items[i] = displayLanguage;
            }

            items[langues.size()] = activity.getString(R.string.changer_de_pays);
            items[langues.size() + 1] = activity.getString(R.string.annuler);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.modifier_la_langue_de_l_application));
            builder.setItems(items, (dialog, item) -> {
                footerMenuLangueArrowImageView.setRotation(180);

                // Index langues.size() is change country; the cancel index matches neither branch,
                // so choosing it only resets the arrow.
                if (item == langues.size()) {
                    activity.showLoader(true);
                    new SignOutAndChangeCountryTask().startTask();
                } else if (item < langues.size()) {
                    SSLocaleManager.setNewLocale(activity, langues.get(item));

                    // The same two stored values are removed on a country change too; here it
                    // happens before the activity restarts in the new language.
                    SSUtils.deleteSharedPreferenceValue(activity, "local_setup_version");
                    SSUtils.deleteSharedPreferenceValue(activity, "zendesk_last_update");

                    Locale locale = new Locale(langues.get(item));
                    String displayLanguage = locale.getDisplayLanguage();

                    if (!displayLanguage.isEmpty())
                        displayLanguage = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);

                    SSTracking.trackEvent(activity, "compte", "langue", displayLanguage, "menu");
                    activity.restart();
                }
            });
            builder.setOnCancelListener(dialogInterface -> footerMenuLangueArrowImageView.setRotation(180));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Signs the customer out, then on success resets the country, base URL, setup markers, loyalty
     * balance and cookies before showing the country list.
     */
    private class SignOutAndChangeCountryTask extends SSAsyncTask {
        private JSONObject customer;
        private boolean resultTask = true;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSWebServices.signout(activity);
                // Marked disconnected before asking for the customer again; that fresh customer
                // object is what gets posted on the bus.
                SSWebServices.customerConnected = false;
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                // An exception from any of the three calls leaves a single error tracking event as
                // the only outcome of the post step.
                resultTask = false;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            if (resultTask) {
                // Message code 3 with the new customer is the same post SignOutTask makes after
                // signing out.
                EventBus.getDefault().post(new SSBusMessage(3, customer));
                LoginManager.getInstance().logOut();

                SSLocaleManager.removeCountry(activity);
                // Puts the stored base URL back to the default held in resources.
                SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSBaseUrlKey), activity.getString(R.string.base_url));

                SSUtils.deleteSharedPreferenceValue(activity, "local_setup_version");
                SSUtils.deleteSharedPreferenceValue(activity, "zendesk_last_update");

                SSGeolocation.shared().setCagnotte(0);
                SSGeolocation.shared().setCagnotteDisponible(0);

                // This cast needs the default CookieHandler to be a java.net.CookieManager; its
                // store and SSCookieManager's cookies are both cleared.
                CookieStore cookieStore = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
                cookieStore.removeAll();
                SSCookieManager.clearCookies(activity);

                activity.showMenu(false, true);

                SSCountriesFragment countriesFragment = new SSCountriesFragment();
                activity.setFragment(countriesFragment, true);

                SSApplication.loadLibraries(activity);
            } else {
                SSTracking.trackEvent(activity, "erreur", activity.getString(R.string.action_impossible), activity.getString(R.string.veuillez_reessayer_ulterieurement), "menu");
            }

        }
    }

    /**
     * Shows the list, swaps in a new adapter over the same menus list and rebuilds the footer for
     * the current list height and isConnected.
     */
    public void startAnim() {
        menuListView.setVisibility(VISIBLE);
        SSUtils.hideKeyboard(activity);
        adapter = new SSMenuAdapter(activity, menus);
        menuListView.setAdapter(adapter);
        generateFooter();
    }

    public void reloadCustomer(JSONObject customer) {
        // MySushi mode is on only when the configuration value is exactly "1".
        isMySushi = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");

        SSComeInStatus comeInStatus =  SSComeInStatus.none;
        String accountString = "";
        String cagnotteString = "";
        // Reset first, so a null customer or one without id_customer leaves the header in its
        // signed-out form.
        isConnected = false;

        if (customer != null) {
            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
            if (! idCustomer.isEmpty()) {
                /*
                    COME_IN
                 */
                comeInStatus = SSComeInStatus.getSSComeInStatus(customer);

                /*
                    ACCOUNT
                 */
                accountString = SSJSONUtils.getStringValue(customer, "firstname");

                /*
                    CAGNOTTE
                 */
                String cagnotte = SSJSONUtils.getStringValue(customer, "customer_loyalty_cagnotte");
                if (!cagnotte.isEmpty()) {
                    double cagnotteDouble = 0;
                    try {
                        // An unparsable balance is shown as 0: "12.5" gives 12.5 formatted by
                        // SSFormatters.prix, while "abc" gives 0.
                        cagnotteDouble = Double.parseDouble(cagnotte);
                    } catch (Exception e) {

                    }
                    String prix = SSFormatters.prix(cagnotteDouble);
                    // The formatted amount replaces the {{0}} placeholder in the localized string.
                    cagnotteString = activity.getString(R.string.il_vous_reste_x_sur_votre_cagnotte_multiligne).replace("{{0}}", prix);
                }

                isConnected = true;
            }

        }

        // Defaults first: light-tinted logo and no status line; the branches below override them.
        // With MySushi on but the customer's comein flag off, these defaults stay.
        menuHeaderLogoImageView.setImageResource(R.drawable.ss_logo_ixdavan);
        menuHeaderLogoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_light));
        menuHeaderStatutTextView.setVisibility(GONE);

        if (SSJSONUtils.getBooleanValue(customer, "comein") && isMySushi) {
            menuHeaderLogoImageView.setImageDrawable(comeInStatus.pictoMySushi());
            menuHeaderLogoImageView.setColorFilter(comeInStatus.pictoTintColor());

            menuHeaderStatutTextView.setText(comeInStatus.nameMySushi());
            menuHeaderStatutTextView.setTextColor(comeInStatus.pictoTintColor());
            menuHeaderStatutTextView.setVisibility(VISIBLE);
        }
        else if (!isMySushi){
            menuHeaderLogoImageView.setImageDrawable(comeInStatus.picto());
            menuHeaderLogoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_yellow));

            // The status text is the enum constant's name, upper-cased.
            menuHeaderStatutTextView.setText(comeInStatus.name().toUpperCase());
            menuHeaderStatutTextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
            menuHeaderStatutTextView.setVisibility(VISIBLE);
        }

        menuHeaderAccountTextView.setVisibility(!accountString.isEmpty() ? VISIBLE : GONE);
        menuHeaderAccountTextView.setText(accountString);

        menuHeaderCagnotteTextView.setVisibility(!cagnotteString.isEmpty() ? VISIBLE : GONE);
        menuHeaderCagnotteTextView.setText(cagnotteString);

        SpannableString connexionSpannableString = new SpannableString(activity.getString(R.string.se_connecter));
        // Underlines the whole label; flag 0 keeps the default span behaviour.
        connexionSpannableString.setSpan(new UnderlineSpan(), 0, connexionSpannableString.length(), 0);
        menuHeaderConnexionTextView.setText(connexionSpannableString);


        if (isConnected) {
            menuHeaderConnexionTextView.setVisibility(GONE);
            menuHeaderSeparatorView.setVisibility(VISIBLE);
        }
        else {
            menuHeaderConnexionTextView.setVisibility(VISIBLE);
            menuHeaderSeparatorView.setVisibility(GONE);
        }

    }





    /**
     * Sums the unconstrained height of every row the list's adapter returns, header and list
     * footers included, plus one divider between each pair, e.g. 5 rows of 150 px with 2 px
     * dividers give 750 + 4 × 2 = 758.
     */
    private int getListViewHeight(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Passing null builds a new view for each row rather than reusing one.
            View mView = mAdapter.getView(i, null, listView);

            mView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();
        }

        return totalHeight + listView.getDividerHeight() * (mAdapter.getCount() - 1);
    }


    /**
     * Measures every adapter row without constraints and returns the largest width, or 0 for an
     * empty adapter; the header is not counted because the SSMenuAdapter is used directly.
     */
    public static int getWidestView(Context context, SSMenuAdapter adapter) {
        int maxWidth = 0;
        View view = null;
        // A throwaway parent lets rows inflate with layout params without being attached anywhere.
        FrameLayout fakeParent = new FrameLayout(context);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // The previous row view is passed back as convertView, so one view can serve all rows.
            view = adapter.getView(i, view, fakeParent);
            // A spec of 0 means size 0 with mode UNSPECIFIED, so each row takes its natural width.
            view.measure(0, 0);
            int width = view.getMeasuredWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }


    /**
     * Rebuilds the footer from scratch on each call: the old one is removed, a fresh footer is
     * inflated into the list or pinned in mainRelativeMenu, and every footer field and listener is
     * rebound to it.
     */
    public void generateFooter() {
        // Measured before the old footers come off, so a footer left in the list by an earlier
        // call adds to the height.
        int listHeight = getListViewHeight(menuListView);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        if (menuListView.getFooterViewsCount() > 0) {
            for (View v : footersAdded) {
                menuListView.removeFooterView(v);
            }
            footersAdded = new ArrayList<>();
        }

        if (fixedFooterView != null) {
            mainRelativeMenu.removeView(fixedFooterView);
        }

        // The threshold is the screen height less the value SSUtils.getValueInDP gives for 240; a
        // list at least that tall takes the footer inside it.
        screenHeight -= SSUtils.getValueInDP(activity, 240);

        LinearLayout footerMenuLangueLayout;
        RelativeLayout footerFacebook;
        RelativeLayout footerTwitter;
        RelativeLayout footerInstagram;
        TextView footerAppVersionTextView;

        // Long list: footer scrolls with the list; otherwise it is pinned to the bottom
        if (listHeight >= screenHeight) {
            View footer = activity.getLayoutInflater().inflate(R.layout.view_footer_menu, menuListView, false);

            footerMenuLangueLayout = (LinearLayout) footer.findViewById(R.id.footerMenuLangueLayout);
            footerDeconnexionTextView = (TextView) footer.findViewById(R.id.footerDeconnexionTextView);
            footerDeconnexionSeparatorView = footer.findViewById(R.id.footerDeconnexionSeparatorView);
            footerMenuLangueTextView = (TextView) footer.findViewById(R.id.footerMenuLangueTextView);
            footerMenuLangueArrowImageView = (ImageView) footer.findViewById(R.id.footerMenuLangueArrowImageView);
            footerMenuPaysTextView = (TextView) footer.findViewById(R.id.footerMenuPaysTextView);
            footerFacebook = (RelativeLayout) footer.findViewById(R.id.footerFacebook);
            footerTwitter = (RelativeLayout) footer.findViewById(R.id.footerTwitter);
            footerInstagram = (RelativeLayout) footer.findViewById(R.id.footerInstagram);
            footerAppVersionTextView = (TextView) footer.findViewById(R.id.footerAppVersionTextView);

            menuListView.addFooterView(footer);
            footersAdded.add(footer);

            fixedFooterView = null;
        } else {
            View footer = activity.getLayoutInflater().inflate(R.layout.view_footer_menu, mainRelativeMenu, false);

            RelativeLayout.LayoutParams rLParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // -1 equals RelativeLayout.TRUE, which turns the bottom-alignment rule on.
            rLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            rLParams.setMargins(0, 0, 0, SSUtils.getValueInDP(activity, 20));
            mainRelativeMenu.addView(footer, rLParams);

            fixedFooterView = footer;

            // The footer is already attached, so searching this whole view finds its children; any
            // old list footer was removed above and cannot be matched instead.
            footerMenuLangueLayout = (LinearLayout) findViewById(R.id.footerMenuLangueLayout);
            footerDeconnexionTextView = (TextView) findViewById(R.id.footerDeconnexionTextView);
            footerDeconnexionSeparatorView = findViewById(R.id.footerDeconnexionSeparatorView);
            footerMenuLangueTextView = (TextView) findViewById(R.id.footerMenuLangueTextView);
            footerMenuLangueArrowImageView = (ImageView) findViewById(R.id.footerMenuLangueArrowImageView);
            footerMenuPaysTextView = (TextView) findViewById(R.id.footerMenuPaysTextView);
            footerFacebook = (RelativeLayout) findViewById(R.id.footerFacebook);
            footerTwitter = (RelativeLayout) findViewById(R.id.footerTwitter);
            footerInstagram = (RelativeLayout) findViewById(R.id.footerInstagram);
            footerAppVersionTextView = (TextView) findViewById(R.id.footerAppVersionTextView);
        }

        // The language row can only be tapped once a footer exists, so LangueTask can rely on the
        // arrow field being set.
        footerMenuLangueLayout.setOnClickListener(view -> langueAction());

        footerDeconnexionTextView.setOnClickListener(v -> {
            activity.showLoader(true);
            new SignOutTask().startTask();
        });

        if (isConnected) {
            footerDeconnexionTextView.setVisibility(VISIBLE);
            footerDeconnexionSeparatorView.setVisibility(VISIBLE);
        }
        else{
            footerDeconnexionTextView.setVisibility(GONE);
            footerDeconnexionSeparatorView.setVisibility(GONE);
        }


        // Runs after the footer fields are rebound, so the language and country texts land on the
        // new footer.
        reloadLangues();

        // Each social row opens its public page in whatever app handles that URL.
        footerFacebook.setOnClickListener(view -> {
            String url = "https://www.facebook.com/examplebrand";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        });

        footerInstagram.setOnClickListener(view -> {
            String url = "https://www.instagram.com/examplebrand/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        });

        footerTwitter.setOnClickListener(view -> {
            String url = "https://twitter.com/ExampleBrandEU";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        });

        // For a version string "3.2.1" the label reads "V3.2.1".
        String versionString = "V" + SSUtils.getAppVersionString(activity);
        footerAppVersionTextView.setText(versionString);
    }


    /**
     * Refreshes the cart and signs out. Only on a "success" status does it mark the customer
     * disconnected and fetch the customer and cart again; otherwise customer stays null.
     */
    private class SignOutTask extends SSAsyncTask {
        JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSWebServices.cart(activity);
                JSONObject signout = SSWebServices.signout(activity);
                if (signout != null) {
                    // A missing or non-success response leaves customer null, which onPostExecute
                    // treats as failure.
                    if (SSJSONUtils.getStringValue(signout, "status").contentEquals("success")) {
                        SSWebServices.customerConnected = false;
                        customer = SSWebServices.customer(activity);
                        SSWebServices.cart(activity);
                    }
                }

            } catch (Exception e) {
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);
            // A non-null customer is the success signal; on failure only an error tracking event
            // is sent and the footer is left as it was.
            if (customer != null) {
                LoginManager.getInstance().logOut();

                EventBus.getDefault().post(new SSBusMessage(3, customer));
            } else {
                SSTracking.trackEvent(activity, "erreur", activity.getString(R.string.action_impossible), activity.getString(R.string.veuillez_reessayer_ulterieurement), "menu");
                return;
            }

            // The logout entry is hidden only when sign-out succeeded, and reloadCustomer then
            // shows the signed-out header.
            if (footerDeconnexionTextView != null) {
                footerDeconnexionTextView.setVisibility(GONE);
            }

            if (footerDeconnexionSeparatorView != null) {
                footerDeconnexionSeparatorView.setVisibility(GONE);
            }
            reloadCustomer(customer);
        }
    }

}
