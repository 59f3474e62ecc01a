/*
 * Builds the account screen: a list of menu entries with a header showing the customer's name,
 * loyalty status, points and balance, and a footer holding a sign-out button. construct inflates
 * the header and footer, fills the entries and installs a click listener. onResume then loads the
 * customer, either from BaseActivity.mainCustomer or through LoadCustomerTask, and hands it to
 * reloadCustomer to fill the header. reloadCustomer sets the comein, nbPoints and orderingsCount
 * fields, and the click handler later reads comein. Sign-out runs DisconnectTask, which replaces
 * this screen with a new account screen or the login screen and posts a bus message.
 */
package com.ixdavan.common.fragments.compte;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.facebook.login.LoginManager;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.adapter.compte.SSCompteAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.compte.comein.MySushiRegisterFragment;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteConnexionFragment;
import com.ixdavan.common.fragments.compte.paiement.SSPaiementFragment;
import com.ixdavan.common.fragments.compte.profil.SSProfilFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageFragment;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.compte.SSCompteItem;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSCompteFragment extends SSFragmentParent {

    private ListView listViewCompte;
    private LinearLayout compteComeInLayout;
    private ImageView compteHeaderLogoMenu;
    private TextView compteHeaderStatutTextView;
    private TextView compteHeaderAccountTextView;

    /**
     * Shown only while comein is true, and empty unless the customer JSON carries a non-empty
     * cagnotte string.
     */
    private TextView compteHeaderCagnotteTextView;

    // My Sushi
    private ConstraintLayout compteMySushiLayout;
    /**
     * Shown when comein is true, with compteMySushiName2TextView hidden; when comein is false the
     * two swap.
     */
    private LinearLayout compteMySushiContentLayout;
    private ImageView compteMySushiStateImageView;
    private TextView compteMySushiStateTextView;
    private TextView compteMySushiNameTextView;
    private TextView compteMySushiPointsTextView;
    private TextView compteMySushiName2TextView;

    /**
     * Built in construct and later given orderingsCount by reloadCustomer, so reloadCustomer must
     * not run before construct.
     */
    private SSCompteAdapter adapter;
    /**
     * Reset to 0 for each customer with a non-empty id, and left at 0 when the JSON has no
     * ordering array.
     */
    private int orderingsCount = 0;

    /**
     * Read from configuration on every construct; only the exact value "1" sets it. It picks the
     * header variant, the loyalty entry's label and icon, and the screen that entry opens.
     */
    private boolean isMySushi = false;

    /**
     * Updated only when the customer has a NeolaneParams object; otherwise it keeps its previous
     * value, starting at 0.
     */
    private int nbPoints = 0;
    /**
     * Set only for a customer with a non-empty id. Otherwise it keeps its last value, which the
     * click handler and the cagnotte visibility then use.
     */
    private boolean comein = false;

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_compte;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.compte);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false); the fragment system attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_compte, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Every findViewById below needs the inflated view, so construct does nothing without it.
        if (getView() == null) return;

        // myShushi
        isMySushi = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1");

        listViewCompte = getView().findViewById(R.id.listViewCompte);
        // Header and footer are added before setAdapter below, because on older platform versions
        // ListView rejects addHeaderView and addFooterView once an adapter is set.
        initHeader();
        initFooter();

        // Entry labels double as identifiers: the click handler matches on label text, not
        // position, so entries can be added or removed without shifting the branches.
        List<SSCompteItem> items = new ArrayList<>();
        items.add(new SSCompteItem(activity.getString(R.string.mon_profil), R.drawable.ss_compte_profil));
        items.add(new SSCompteItem(activity.getString(R.string.mes_adresses_et_mes_shops), R.drawable.ss_compte_adresse));
        // The label depends on isMySushi, so the click branch at the loyalty check accepts either
        // string.
        items.add(new SSCompteItem(activity.getString(isMySushi ? R.string.mes_avantages_fidelite : R.string.fidelite_come_in), isMySushi ? R.drawable.my_sushi_grade_1 : R.drawable.ss_compte_comein));
        // The payment entry is optional, which is one reason positions cannot be used to dispatch
        // clicks.
        if(SSSetupDAO.shouldShowPaiements(activity))
            items.add(new SSCompteItem(activity.getString(R.string.mes_moyens_de_paiement), R.drawable.ss_compte_paiement));
        items.add(new SSCompteItem(activity.getString(R.string.mes_commandes), R.drawable.ss_compte_commande));

        String enableSponsorship = SSSetupDAO.configuration(activity, "_ENABLE_SPONSORSHIP_");
        // Only the exact value "1" adds the sponsorship entry; an empty or other value leaves it
        // out.
        if(enableSponsorship.contentEquals("1")) {
            items.add(new SSCompteItem(activity.getString(R.string.parrainage), R.drawable.ss_compte_comein));
        }

        items.add(new SSCompteItem(activity.getString(R.string.service_client), R.drawable.ss_compte_service));

        adapter = new SSCompteAdapter(activity, items);
        listViewCompte.setAdapter(adapter);

        listViewCompte.setOnItemClickListener((adapterView, view, i, l) -> {
            // Position 0 is the header; its item data is null, so the null check below ignores
            // header taps.
            SSCompteItem compteItem = (SSCompteItem) adapterView.getItemAtPosition(i);
            if (compteItem != null) {
                if (activity.getString(R.string.mon_profil).equals(compteItem.getLibelle())) {
                    SSProfilFragment fragment = new SSProfilFragment();
                    fragment.setParent(this);
                    activity.addFragmentToBackStack(fragment, true);
                }
                if (activity.getString(R.string.mes_adresses_et_mes_shops).equals(compteItem.getLibelle())) {
                    SSAdresseFragment fragment = new SSAdresseFragment();
                    fragment.setParent(this);
                    activity.addFragmentToBackStack(fragment, true);
                }
                if (activity.getString(R.string.fidelite_come_in).equals(compteItem.getLibelle()) || activity.getString(R.string.mes_avantages_fidelite).equals(compteItem.getLibelle())) {
                    // With My Sushi enabled, the comein value from the last reloadCustomer decides
                    // the target: true opens the loyalty screen, false opens the registration
                    // form. Without My Sushi the loyalty screen always opens.
                    if (isMySushi) {
                        if (comein){
                            SSComeInFragment fragment = new SSComeInFragment();
                            fragment.setParent(this);
                            activity.addFragmentToBackStack(fragment, true);
                        }
                        else{
                            // Affichage formulaire d'inscription My Sushi
                            MySushiRegisterFragment fragment = new MySushiRegisterFragment();
                            activity.addFragmentToBackStack(fragment, true);
                        }
                    } else {
                        SSComeInFragment fragment = new SSComeInFragment();
                        fragment.setParent(this);
                        activity.addFragmentToBackStack(fragment, true);
                    }
                }
                if (activity.getString(R.string.mes_moyens_de_paiement).equals(compteItem.getLibelle())) {
                    SSPaiementFragment fragment = new SSPaiementFragment();
                    fragment.setParent(this);
                    activity.addFragmentToBackStack(fragment, true);
                }
                if (activity.getString(R.string.mes_commandes).equals(compteItem.getLibelle())) {
                    // Orders replace the root fragment and move the footer selection instead of
                    // being pushed on the back stack.
                    activity.getNavigationFooterView().selectCommandes();
                    activity.setFragment(new SSCommandesFragment());
                }
                if (activity.getString(R.string.parrainage).equals(compteItem.getLibelle())) {
                    SSParrainageFragment fragment = new SSParrainageFragment();
                    activity.addFragmentToBackStack(fragment, true, true);
                }
                if (activity.getString(R.string.service_client).equals(compteItem.getLibelle())) {

                    String useZendesk = SSSetupDAO.configuration(activity, "_USE_ZENDESK_CONTACT_");
                    // Only the exact value "0" takes the web-link path; any other value, including
                    // an empty one, opens the in-app service screen.
                    if(useZendesk.contentEquals("0")){
                        String link = SSSetupDAO.configuration(activity, "_SUPPORT_CENTER_BASE_URL_");
                        // An empty support URL makes the tap do nothing.
                        if(!link.isEmpty()){
                            String base_url = SSUtils.getSSAppBaseUrl(activity);
                            String lang = SSUtils.getSSAppLanguage(activity);
                            // Example: base "B", language "fr" and link "aide" give "B/fr/aide",
                            // which is then passed as the url value of the app's own landing
                            // scheme.
                            String str_link = base_url + "/" + lang + "/" + link;
                            String str_url = "ixdavan://landing?url="+str_link;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // If no installed activity handles this scheme, startActivity throws
                            // ActivityNotFoundException.
                            intent.setData(Uri.parse(str_url));
                            startActivity(intent);
                        }
                    }else {
                        SSServiceClientFragment fragment = new SSServiceClientFragment();
                        activity.addFragmentToBackStack(fragment, true);
                    }
                }
            }
        });
    }

    private void initHeader() {
        // The list is passed only so the header gets correct layout params; attachToRoot is false
        // because addHeaderView inserts it.
        @SuppressLint("InflateParams") View header = activity.getLayoutInflater().inflate(R.layout.view_header_compte, listViewCompte, false);
        // The header views are cached in fields for reloadCustomer, which would hit nulls if it
        // ran before initHeader.
        compteComeInLayout = header.findViewById(R.id.compteComeInLayout);
        compteHeaderLogoMenu = header.findViewById(R.id.compteHeaderLogoMenu);
        compteHeaderStatutTextView = header.findViewById(R.id.compteHeaderStatutTextView);
        compteHeaderAccountTextView = header.findViewById(R.id.compteHeaderAccountTextView);

        // My Sushi
        compteMySushiLayout = header.findViewById(R.id.compteMySushiLayout);
        compteMySushiContentLayout = header.findViewById(R.id.compteMySushiContentLayout);
        compteMySushiStateImageView = header.findViewById(R.id.compteMySushiStateImageView);
        compteMySushiStateTextView = header.findViewById(R.id.compteMySushiStateTextView);
        compteMySushiNameTextView = header.findViewById(R.id.compteMySushiNameTextView);
        compteMySushiPointsTextView = header.findViewById(R.id.compteMySushiPointsTextView);
        compteMySushiName2TextView = header.findViewById(R.id.compteMySushiName2TextView);

        compteHeaderCagnotteTextView = header.findViewById(R.id.compteHeaderCagnotteTextView);

        // Adding the header moves every entry down one position, which getItemAtPosition accounts
        // for in the click listener.
        listViewCompte.addHeaderView(header);
    }

    private void initFooter() {
        @SuppressLint("InflateParams") View footer = activity.getLayoutInflater().inflate(R.layout.view_footer_compte, listViewCompte, false);

        Button compteFooterDeconnexionButton = footer.findViewById(R.id.compteFooterDeconnexionButton);
        // The handler calls deconnexion, which shows the loader and starts DisconnectTask.
        compteFooterDeconnexionButton.setOnClickListener(view -> deconnexion());

        // The button's existing text is copied into a SpannableString so an underline can span its
        // full length.
        SpannableString deconnexionSpannableString = new SpannableString(compteFooterDeconnexionButton.getText().toString());
        deconnexionSpannableString.setSpan(new UnderlineSpan(), 0, deconnexionSpannableString.length(), 0);
        compteFooterDeconnexionButton.setText(deconnexionSpannableString);

        listViewCompte.addFooterView(footer);
    }

    private void reloadCustomer(JSONObject customer) {
        // These defaults are what the header shows for a null customer or one without an id: the
        // welcome text and no balance line.
        String comeInAlias = "";
        String accountName = getString(R.string.bienvenue);
        String cagnotteText = "";
        // The header variant follows isMySushi regardless of whether a customer is present.
        if (isMySushi) {
            compteComeInLayout.setVisibility(View.GONE);
            compteMySushiLayout.setVisibility(View.VISIBLE);
        } else {
            compteComeInLayout.setVisibility(View.VISIBLE);
            compteMySushiLayout.setVisibility(View.GONE);
        }

        // The default logo and light tint are restored on every call, so a status picto from an
        // earlier customer doesn't linger.
        compteHeaderLogoMenu.setImageResource(R.drawable.ss_logo_ixdavan);
        compteHeaderLogoMenu.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_light));
        if (customer != null) {
            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
            if (!idCustomer.isEmpty()) {
                SSComeInStatus.initialize(activity);
                SSComeInStatus status = SSComeInStatus.getSSComeInStatus(customer);
                comein = SSJSONUtils.getBooleanValue(customer, "comein");
                // The status text view is not cleared on this path, so it keeps any earlier text
                // when comein is false or the status is none.
                if (comein && status != SSComeInStatus.none) {
                    compteHeaderLogoMenu.setImageDrawable(status.picto());
                    compteHeaderLogoMenu.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                    // Example: status ni gives the header text "NI".
                    comeInAlias = status.name().toUpperCase();
                    compteHeaderStatutTextView.setText(comeInAlias);
                }
                // This replaces the welcome text even when firstname is empty.
                accountName = SSJSONUtils.getStringValue(customer, "firstname");

                JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                if(neolaneParams != null){
                    nbPoints = SSJSONUtils.getIntValue(neolaneParams,"nbPoints");
                }

                // My Sushi
                compteMySushiStateImageView.setImageDrawable(null);
                compteMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item3_color));
                compteMySushiStateTextView.setText("");

                compteMySushiContentLayout.setVisibility(View.GONE);
                compteMySushiName2TextView.setVisibility(View.VISIBLE);
                if (comein) {
                    compteMySushiContentLayout.setVisibility(View.VISIBLE);
                    compteMySushiName2TextView.setVisibility(View.GONE);
                    switch (status) {
                        case ichi:
                            compteMySushiStateImageView.setImageResource(R.drawable.my_sushi_completed_state_1);
                            compteMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item1_color));
                            compteMySushiStateTextView.setText(getString(R.string.explorateur));
                            break;
                        case ni:
                            compteMySushiStateImageView.setImageResource(R.drawable.my_sushi_completed_state_2);
                            compteMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item2_color));
                            compteMySushiStateTextView.setText(getString(R.string.gourmet));
                            break;
                        case san:
                            compteMySushiStateImageView.setImageResource(R.drawable.my_sushi_completed_state_3);
                            compteMySushiStateTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item3_color));
                            compteMySushiStateTextView.setText(getString(R.string.epicurien));
                            break;
                    }
                }

                String displayName = "";
                // Example: firstname " Ana " and lastname "Lee" give "Ana Lee"; an empty lastname
                // leaves a trailing space, as in "Ana ".
                displayName = SSJSONUtils.getStringValue(customer, "firstname").trim() + " " + SSJSONUtils.getStringValue(customer, "lastname").trim();
                compteMySushiNameTextView.setText(displayName);
                compteMySushiName2TextView.setText(displayName);
                // The {{0}} placeholder is replaced with the point count, for example 120.
                compteMySushiPointsTextView.setText(getString(R.string.x_points).replace("{{0}}",String.valueOf(nbPoints)));

                // Cagnotte
                double cagnotte = 0;
                String strCagnotte = SSJSONUtils.getStringValue(customer, "customer_loyalty_cagnotte");
                // An empty value leaves cagnotteText empty; a value that fails to parse is
                // formatted as 0.
                if (!strCagnotte.isEmpty()) {
                    try {
                        cagnotte = Double.parseDouble(strCagnotte);
                    } catch (Exception ignore) {
                    }
                    String prix = SSFormatters.prix(cagnotte);
                    cagnotteText = getString(R.string.il_vous_reste_x_sur_votre_cagnotte).replace("{{0}}", prix);
                }

                JSONArray ordering = SSJSONUtils.getJSONArray(customer, "ordering");
                orderingsCount = 0;
                if (ordering != null) {
                    orderingsCount = ordering.length();
                }
            }
        }

        compteHeaderAccountTextView.setText(accountName);

        // Visibility follows the current comein field, so the balance line stays hidden for
        // customers outside the programme even if the text is set.
        compteHeaderCagnotteTextView.setVisibility(comein ? View.VISIBLE: View.GONE);

        compteHeaderCagnotteTextView.setText(cagnotteText);
        // The adapter gets the count first, then notifyDataSetChanged redraws the rows with it.
        adapter.setOrderingsCount(orderingsCount);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "mon profil", "profil");

        // A cached customer is shown at once without a network call; otherwise the loader stays up
        // until LoadCustomerTask finishes.
        if (BaseActivity.mainCustomer != null) reloadCustomer(BaseActivity.mainCustomer);
        else {
            activity.showLoader(true);
            new LoadCustomerTask().startTask();
        }
    }

    private void deconnexion() {
        // The loader is hidden again in DisconnectTask.onPostExecute on both success and failure.
        activity.showLoader(true);
        new DisconnectTask().startTask();
    }

    /**
     * Fetches the customer off the main thread. customer stays null when the call throws, and
     * reloadCustomer treats null as signed out.
     */
    private class LoadCustomerTask extends SSAsyncTask {
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                return super.doInBackground(voids);
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loader is hidden before the view check, so it is never left showing once the
            // fragment's view is gone.
            activity.showLoader(false);
            // If the fragment's view is already gone, this returns before touching any views.
            if (getView() == null) return;
            reloadCustomer(customer);
        }
    }

    /**
     * Signs out in the background. customer is set only when the sign-out response reports
     * "success" and the refetch returns data, so a null customer means failure.
     */
    private class DisconnectTask extends SSAsyncTask {
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                SSWebServices.cart(activity);
                JSONObject response = SSWebServices.signout(activity);
                // Only a non-null response whose status is exactly "success" clears the connected
                // flag and reloads customer and cart.
                if (response != null && SSJSONUtils.getStringValue(response, "status").contentEquals("success")) {
                    SSWebServices.customerConnected = false;
                    customer = SSWebServices.customer(activity);
                    SSWebServices.cart(activity);
                }
            } catch (Exception e) {
                return super.doInBackground(voids);
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // A non-null customer means sign-out went through: one that still has an id gets a
            // fresh account screen, and one without an id goes to the login screen.
            if (customer != null) {
                String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
                if (idCustomer != null && !idCustomer.isEmpty()) {
                    SSCompteFragment fragment = new SSCompteFragment();
                    activity.setFragment(fragment, false);
                } else {
                    SSCompteConnexionFragment fragment = new SSCompteConnexionFragment();
                    activity.setFragment(fragment, false);
                }

                // Also ends any Facebook login session, so the next Facebook sign-in starts fresh.
                LoginManager.getInstance().logOut();

                // Code 3 and the refreshed customer go to every EventBus subscriber.
                EventBus.getDefault().post(new SSBusMessage(3, customer));
            }
            else {
                // On failure the screen stays as it is, and the user sees a retry-later alert that
                // is also logged as a tracking event.
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil");
            }
        }
    }
}
