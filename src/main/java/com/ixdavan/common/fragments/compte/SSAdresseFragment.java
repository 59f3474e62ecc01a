/*
 * Shows the signed-in customer's saved addresses and preferred shop as two collapsible sections,
 * and lets the user add, edit or delete an address and pick or view a shop. construct binds the
 * views and click handlers, then starts LoadDatasTask, which fetches addresses and the customer
 * from the web services off the main thread and rebuilds the address rows and shop labels in
 * onPostExecute. The fragment fields adresses, customer and currentShop hold the loaded data.
 * Every child screen is pushed on the back stack with a listener that either reloads everything
 * through LoadDatasTask or, for the shop chooser, updates the shop labels in place. Deletion runs
 * through DeleteAdresseTask, which hides the deleted row on success.
 */
package com.ixdavan.common.fragments.compte;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireBisFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseShopFragment;
import com.ixdavan.common.fragments.compte.adresse.SSEditionAdresseFragment;
import com.ixdavan.common.fragments.compte.adresse.SSRechercheFragment;
import com.ixdavan.common.fragments.shop.SSShopDetailFragment;
import com.ixdavan.common.models.adresse.SSAdresse;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSAdresseView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSAdresseFragment extends SSFragmentParent {

    /**
     * Non-deleted addresses in display order, aliased ones first; one list instance that
     * LoadDatasTask clears and refills in place before the rows are rebuilt from it.
     */
    private final List<SSAdresse> adresses = new ArrayList<>();
    /**
     * Customer JSON from the customer web service, or the one handed back by the shop chooser;
     * passed on to SSAdresseShopFragment and read for id_customer and shopLike.
     */
    private JSONObject customer;
    /**
     * Preferred shop looked up in the local shop table by its shopLike id; when null, tapping the
     * shop row opens the chooser instead of the shop detail.
     */
    private SSShop currentShop;

    private LinearLayout mainContentLayout, adressesMainContentLayout, adressesContentLayout;
    private LinearLayout shopContentLayout;
    private ImageView adressesCollapseImageView;
    private ImageView shopCollapseImageView;
    private TextView shopNomLabel, shopAdresseLabel, shopModifierLabel;

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_adresses;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.mes_adresses_et_mes_shops);
    }

    /**
     * Inflates the same layout id that getViewLayout returns; attachToRoot is false because the
     * container adds the view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_adresses, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        // All the view lookups below depend on the inflated view, so without it nothing is bound
        // and no data is loaded.
        if (getView() == null) {
            return;
        }

        mainContentLayout = getView().findViewById(R.id.mainContentLayout);
        adressesCollapseImageView = getView().findViewById(R.id.adressesCollapseImageView);
        adressesMainContentLayout = getView().findViewById(R.id.adressesMainContentLayout);
        adressesContentLayout = getView().findViewById(R.id.adressesContentLayout);
        shopCollapseImageView = getView().findViewById(R.id.shopCollapseImageView);
        shopContentLayout = getView().findViewById(R.id.shopContentLayout);
        shopNomLabel = getView().findViewById(R.id.shopNomLabel);
        shopAdresseLabel = getView().findViewById(R.id.shopAdresseLabel);
        shopModifierLabel = getView().findViewById(R.id.shopModifierLabel);

        LinearLayout adressesAjouterNouvelleAdresseLayout = getView().findViewById(R.id.adressesAjouterNouvelleAdresseLayout);
        RelativeLayout adressesTitleLayout = getView().findViewById(R.id.adressesTitleLayout);
        LinearLayout shopLayout = getView().findViewById(R.id.shopLayout);
        RelativeLayout shopTitleLayout = getView().findViewById(R.id.shopTitleLayout);

        adressesAjouterNouvelleAdresseLayout.setOnClickListener(view -> ajouterNouvelleAdresseAction());
        adressesTitleLayout.setOnClickListener(view -> adressesTitleAction());
        shopLayout.setOnClickListener(view -> shopAction());
        shopTitleLayout.setOnClickListener(view -> shopTitleAction());
        shopModifierLabel.setOnClickListener(view -> modifierAction());

        // A zero duration puts the addresses arrow straight into its expanded 180-degree pose with
        // no visible animation.
        rotateView(adressesCollapseImageView, true, 0);

        // The loader shown here is hidden again at the start of LoadDatasTask.onPostExecute,
        // whether or not the load succeeded.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from a child screen popped off the back
        // stack, so each return is tracked as another view of this screen.
        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/adresses");
    }

    // Private
    private void selectAdresse(final SSAdresse adresse) {

        // Rows are tagged with their SSAdresse, so a null here means an untagged view; it is
        // ignored.
        if (adresse == null) {
            return;
        }

        SSEditionAdresseFragment adresseFragment = new SSEditionAdresseFragment();
        adresseFragment.setAdresse(adresse);
        // The listener's arguments are unused: after an edit the whole list and customer are
        // fetched again, not patched locally.
        adresseFragment.setOnEditionAdresseFragmentListener((adresseFragment1, adresse1) -> {
            activity.showLoader(true);
            new LoadDatasTask().startTask();
        });

        activity.addFragmentToBackStack(adresseFragment, true);
    }

    public void ajouterNouvelleAdresseAction() {

        // The setup configuration decides how a new address is entered: the value "manual" opens a
        // form, and any other value opens the search screen.
        String autocompleteMode = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");

        if (autocompleteMode.contentEquals("manual")) {

            // Manual mode

            if(activity.getPackageName().contentEquals("com.ixdavan.ae")) {

                // Under that application package the Bis form is used instead of the regular form;
                // both forms trigger a full reload once an address is created.
                SSAdresseFormulaireBisFragment adresseFormulaireFragment = new SSAdresseFormulaireBisFragment();
                adresseFormulaireFragment.setOnAdresseFormulaireBisFragmentForCreationListener((adresseFormulaireFragment1, adresse) -> {
                    activity.showLoader(true);
                    new LoadDatasTask().startTask();
                });

                activity.addFragmentToBackStack(adresseFormulaireFragment, true, true);

            } else {

                // Saisie de l'adresse
                SSAdresseFormulaireFragment adresseFormulaireFragment = new SSAdresseFormulaireFragment();
                // Manual mode is switched on explicitly because the same form class is used
                // outside this manual branch.
                adresseFormulaireFragment.setManualMode(true);
                adresseFormulaireFragment.setOnAdresseFormulaireFragmentForCreationListener((adresseFormulaireFragment1, adresse) -> {
                    activity.showLoader(true);
                    new LoadDatasTask().startTask();
                });

                activity.addFragmentToBackStack(adresseFormulaireFragment, true, true);

            }

        } else {
            // Non-manual mode: the address is found through SSRechercheFragment, whose creation
            // callback also triggers a full reload.
            SSRechercheFragment rechercheFragment = new SSRechercheFragment();
            rechercheFragment.setOnRechercheFragmentForCreationListener((rechercheFragment1, address) -> {
                activity.showLoader(true);
                new LoadDatasTask().startTask();
            });

            activity.addFragmentToBackStack(rechercheFragment, true, true);
        }

    }

    public void adressesTitleAction() {
        Transition transition = new AutoTransition();
        transition.setDuration(200);

        // The transition is started before the visibility changes so they animate over 200 ms; the
        // two sections are kept mutually exclusive, one open and the other gone, with their arrows
        // rotated to match.
        TransitionManager.beginDelayedTransition(mainContentLayout, transition);
        if (adressesMainContentLayout.getVisibility() == View.VISIBLE) {
            adressesMainContentLayout.setVisibility(View.GONE);
            shopContentLayout.setVisibility(View.VISIBLE);
            rotateView(adressesCollapseImageView, false, 200);
            rotateView(shopCollapseImageView, true, 200);
        } else {
            adressesMainContentLayout.setVisibility(View.VISIBLE);
            shopContentLayout.setVisibility(View.GONE);
            rotateView(adressesCollapseImageView, true, 200);
            rotateView(shopCollapseImageView, false, 200);
        }

        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/adresses");
    }

    public void shopAction() {
        // Without a preferred shop the row acts like the add/modify label and opens the shop
        // chooser.
        if (currentShop == null) {
            this.modifierAction();
        } else {
            SSShopDetailFragment shopDetailFragment = new SSShopDetailFragment();
            shopDetailFragment.setShop(currentShop);
            activity.addFragmentToBackStack(shopDetailFragment, true);

            SSTracking.trackEvent(activity, "compte", "mes shops", currentShop.getNom(), "compte/profil/adresses");
        }
    }

    /**
     * Same toggle as adressesTitleAction; only the tracked screen name differs, so either title
     * collapses one section and opens the other.
     */
    public void shopTitleAction() {
        Transition transition = new AutoTransition();
        transition.setDuration(200);

        TransitionManager.beginDelayedTransition(mainContentLayout, transition);
        if (adressesMainContentLayout.getVisibility() == View.VISIBLE) {
            adressesMainContentLayout.setVisibility(View.GONE);
            shopContentLayout.setVisibility(View.VISIBLE);
            rotateView(adressesCollapseImageView, false, 200);
            rotateView(shopCollapseImageView, true, 200);
        } else {
            adressesMainContentLayout.setVisibility(View.VISIBLE);
            shopContentLayout.setVisibility(View.GONE);
            rotateView(adressesCollapseImageView, true, 200);
            rotateView(shopCollapseImageView, false, 200);
        }

        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/shops");
    }

    public void modifierAction() {
        SSAdresseShopFragment shopFragment = new SSAdresseShopFragment();
        shopFragment.setCustomer(customer);
        // The third argument carries the chosen shopLike id; the returned customer replaces the
        // stored one so a later modifierAction passes the updated data on.
        shopFragment.setOnAdresseShopFragmentListener((adresseShopFragment, customer, current) -> {
            SSAdresseFragment.this.customer = customer;

            // Init values
            shopNomLabel.setText(getString(R.string.aucun_shop_prefere));
            shopAdresseLabel.setText(getString(R.string.vous_pouvez_en_ajouter_un_depuis_la_liste));
            shopModifierLabel.setText(getString(R.string.ajouter));

            // The labels are reset to their empty-state texts before the lookup, so an id of 0 or
            // an unknown shop leaves the section showing "no preferred shop".
            currentShop = null;
            int shopID = SSJSONUtils.getIntValue(current, "shopLike");
            if (shopID > 0) {
                currentShop = SSShopDAO.shop(activity, shopID);
                if (currentShop != null) {
                    shopNomLabel.setText(currentShop.getNom());
                    shopAdresseLabel.setText(currentShop.getAdresseCompleteWithCountry());
                    shopModifierLabel.setText(getString(R.string.modifier));

                    SSTracking.trackEvent(activity, "compte", "mes shops", currentShop.getNom(), "compte/profil/adresses");
                }
            }
        });

        activity.addFragmentToBackStack(shopFragment, true);
    }

    public void rotateView(View v, Boolean expand, int duration) {

        // expand=true turns the arrow from 0 to 180 degrees and expand=false from 180 back to 0;
        // the long literals are widened to float. expand is a boxed Boolean, so it must not be
        // null when it is unboxed here.
        float startAngle = expand ? 0L : 180L;
        float endAngle = expand ? 180L : 0L;

        // Both pivots are at 0.5 of the view's own size, so the arrow turns about its centre.
        RotateAnimation rotate = new RotateAnimation(
                startAngle, endAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(duration);
        // Keeps the end angle after the animation finishes; without it the arrow would snap back
        // to its layout pose.
        rotate.setFillAfter(true);
        v.startAnimation(rotate);

    }

    /**
     * Loads addresses and the customer on a background thread, then rebuilds the address rows and
     * the shop section on the main thread; adressesJSONArray carries the success flag between the
     * two phases.
     */
    private class LoadDatasTask extends SSAsyncTask {

        private JSONArray adressesJSONArray;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Web service
                adressesJSONArray = SSWebServices.address(SSAdresseFragment.this.activity);
                // A null array leaves the previous adresses list untouched, but the customer is
                // still fetched below.
                if (adressesJSONArray != null) {
                    SSAdresseFragment.this.adresses.clear();
                    List<SSAdresse> adressesWithAlias = new ArrayList<>();
                    List<SSAdresse> adressesWithoutAlias = new ArrayList<>();
                    for (int i = 0; i < adressesJSONArray.length(); i++) {
                        SSAdresse adresse = new SSAdresse(adressesJSONArray.getJSONObject(i));
                        // Entries flagged as deleted are skipped. Of the rest, those with a
                        // non-empty alias go into the first group and all others, including an
                        // empty-string alias, go into the second.
                        if (adresse.getDeleted() == 0) {
                            if (adresse.getAlias() != null && adresse.getAlias().length() > 0)
                                adressesWithAlias.add(adresse);
                            else
                                adressesWithoutAlias.add(adresse);
                            // Both groups are re-sorted with the description comparator after each
                            // insertion, so each group ends up ordered by that comparator.
                            Collections.sort(adressesWithAlias, new SSAdresse.SSAdresseDescriptionComparator());
                            Collections.sort(adressesWithoutAlias, new SSAdresse.SSAdresseDescriptionComparator());
                        }
                    }
                    // Aliased addresses are listed before the others. Example: entries A (alias
                    // "Home"), B (no alias, deleted=0) and C (deleted=1) give the list [A, B].
                    SSAdresseFragment.this.adresses.addAll(adressesWithAlias);
                    SSAdresseFragment.this.adresses.addAll(adressesWithoutAlias);
                }

                // If the address call throws, control jumps to the catch and this fetch is
                // skipped, so customer keeps its previous value.
                SSAdresseFragment.this.customer = SSWebServices.customer(SSAdresseFragment.this.activity);

            } catch (Exception e) {
                // Errors are logged and the array is dropped, so onPostExecute shows the
                // retrieval error.
                adressesJSONArray = null;
                SSUtils.log("SSAdresseFragment", "Error LoadDatasTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loader is hidden first so that an exception in the rebuild below cannot leave it
            // showing.
            SSAdresseFragment.this.activity.showLoader(false);

            try {

                if (adressesJSONArray != null) {

                    // Adresses List
                    SSAdresseFragment.this.adressesContentLayout.removeAllViews();
                    // One shared listener serves every row; each row's SSAdresse is read back from
                    // its view tag.
                    View.OnClickListener adresseOnClickListener = view -> {
                        SSAdresse adresse = (SSAdresse) view.getTag();
                        selectAdresse(adresse);
                    };

                    // A long press asks for confirmation before deleting. Cancel does nothing, and
                    // confirm starts DeleteAdresseTask with the tagged address and the pressed row
                    // view.
                    View.OnLongClickListener adresseOnLongClickListener = view -> {
                        SSAdresse adresse = (SSAdresse) view.getTag();

                        AlertDialog itemListeDialog = new AlertDialog.Builder(SSAdresseFragment.this.activity).create();
                        itemListeDialog.setMessage(getString(R.string.etes_vous_sur_de_vouloir_supprimer_cette_adresse));

                        itemListeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.annuler), (dialog, which) -> {
                        });
                        itemListeDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.supprimer), (dialog, which) -> {
                            SSAdresseFragment.this.activity.showLoader(true);
                            DeleteAdresseTask deleteAdresseTask = new DeleteAdresseTask();
                            deleteAdresseTask.setAdresse(adresse);
                            deleteAdresseTask.setAdresseView(view);
                            deleteAdresseTask.startTask();
                        });

                        itemListeDialog.show();
                        // Returning true consumes the long press, so the row's click listener does
                        // not also open the edit screen.
                        return true;
                    };
                    for (SSAdresse adresse : SSAdresseFragment.this.adresses) {
                        SSAdresseView adresseView = new SSAdresseView(SSAdresseFragment.this.activity);
                        // Each row is full width and 100 dp high, with the dp value converted to
                        // pixels by SSUtils.getValueInDP.
                        LinearLayout.LayoutParams adresseViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(SSAdresseFragment.this.activity, 100));
                        adresseView.setLayoutParams(adresseViewLayoutParams);
                        adresseView.setTag(adresse);
                        adresseView.loadWithAdresse(adresse);
                        adresseView.setOnClickListener(adresseOnClickListener);
                        adresseView.setOnLongClickListener(adresseOnLongClickListener);
                        SSAdresseFragment.this.adressesContentLayout.addView(adresseView);
                    }

                    // Shop préféré
                    shopNomLabel.setText(getString(R.string.aucun_shop_prefere));
                    shopAdresseLabel.setText(getString(R.string.vous_pouvez_en_ajouter_un_depuis_la_liste));
                    shopModifierLabel.setText(getString(R.string.ajouter));

                    // The shop labels were just reset to their defaults; they are replaced only
                    // when the customer, its id and the shop lookup all check out.
                    if (SSAdresseFragment.this.customer != null) {
                        String customerID = SSJSONUtils.getStringValue(SSAdresseFragment.this.customer, "id_customer");
                        // id_customer is parsed as an int. "42" passes, "" is rejected by the
                        // length check, and a non-numeric value throws, which the outer catch
                        // reports after the address rows are already built.
                        if (customerID.length() > 0 && Integer.parseInt(customerID) > 0) {
                            int shopID = SSJSONUtils.getIntValue(SSAdresseFragment.this.customer, "shopLike");
                            if (shopID > 0) {
                                // currentShop is only assigned on this path; if any check above
                                // fails, it keeps whatever value it had before this load.
                                SSAdresseFragment.this.currentShop = SSShopDAO.shop(SSAdresseFragment.this.activity, shopID);
                                if (SSAdresseFragment.this.currentShop != null) {
                                    shopNomLabel.setText(SSAdresseFragment.this.currentShop.getNom());
                                    shopAdresseLabel.setText(SSAdresseFragment.this.currentShop.getAdresseCompleteWithCountry());
                                    shopModifierLabel.setText(getString(R.string.modifier));
                                }
                            }
                        }
                    } else {
                        // A missing customer shows the retrieval error even though the address
                        // rows were built.
                        SSAdresseFragment.this.activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                        SSTracking.trackEvent(SSAdresseFragment.this.activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/adresses");
                    }

                } else {
                    SSAdresseFragment.this.activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                    SSTracking.trackEvent(SSAdresseFragment.this.activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/adresses");
                }

            } catch (Exception e) {
                // Any failure while rebuilding is only printed; the loader is already hidden and
                // no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes one address through the web service and, on a confirmed deletion, hides its row;
     * setAdresse and setAdresseView must be called before startTask.
     */
    private class DeleteAdresseTask extends SSAsyncTask {

        private SSAdresse adresse;
        private View adresseView;

        private JSONObject addressDelete;

        /**
         * The address whose id is sent to the delete service; if it is null, the call throws in
         * the background and ends in the failure dialog.
         */
        private void setAdresse(SSAdresse adresse) {
            this.adresse = adresse;
        }

        /**
         * Row view hidden after a successful deletion; it is not removed from
         * adressesContentLayout or from the adresses list until the next reload.
         */
        private void setAdresseView(View adresseView) {
            this.adresseView = adresseView;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Any exception from the delete call is turned into a null result, so onPostExecute
            // shows the "action impossible" alert.
            try {
                // Web service
                addressDelete = SSWebServices.addressDelete(SSAdresseFragment.this.activity, adresse.getId());
            } catch (Exception e) {
                addressDelete = null;
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            SSAdresseFragment.this.activity.showLoader(false);

            if (addressDelete != null) {

                int deleted = SSJSONUtils.getIntValue(addressDelete, "deleted");

                // Only a deleted value of exactly 1 counts as success; 0, a missing key or any
                // other number shows the failure alert.
                if (deleted == 1) {
                    Transition transition = new AutoTransition();
                    transition.setDuration(200);
                    TransitionManager.beginDelayedTransition(mainContentLayout, transition);
                    // The row is hidden inside a 200 ms transition on the main layout, so the rows
                    // below slide up instead of jumping.
                    adresseView.setVisibility(View.GONE);
                } else {
                    SSAdresseFragment.this.activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                    SSTracking.trackEvent(SSAdresseFragment.this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/adresses");
                }

            } else {
                SSAdresseFragment.this.activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(SSAdresseFragment.this.activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/adresses");
            }
        }
    }
}
