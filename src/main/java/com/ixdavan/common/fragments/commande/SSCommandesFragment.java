/*
 * Lists the user's orders in two tabs, history and in progress, and lets them reorder a past order
 * or follow a current one. construct binds the views, reads the invoice setting, attaches one
 * adapter per tab to the shared lists and starts LoadDatasTask. That task fetches the orders in
 * the background, sorts them into the two lists by their in_progress flag, refreshes badges and
 * adapters, and calls reloadDisplay to show the selected tab or its empty message. Reordering runs
 * RepasserTask first with partial set to true. If the server reports a partial reorder, a dialog
 * can rerun it with false.
 */
package com.ixdavan.common.fragments.commande;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.commande.SSCommandeAdapter;
import com.ixdavan.common.adapter.commande.SSEncoursAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSSegmentedView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSCommandesFragment extends SSFragmentParent
{
    private ListView commandesCommandesListView;
    private ListView commandesEncoursListView;
    private TextView commandesEmptyTextView;
    private SSSegmentedView commandesSegmentedView;
    /**
     * Both lists are handed to their adapters by reference, so LoadDatasTask clears and refills
     * them in place and then notifies the adapters. Reassigning them would break that link, which
     * is why they are final.
     */
    private final List<JSONObject> commandes = new ArrayList<>();
    private final List<JSONObject> encours = new ArrayList<>();
    private SSCommandeAdapter commandesAdapter;
    private SSEncoursAdapter encoursAdapter;
    /**
     * Becomes true only when the configuration value for "_ENABLE_INVOICE_" is exactly "1". It is
     * passed to the history adapter once, in construct.
     */
    private boolean enableInvoice = false;
    /**
     * One-shot flag: it is consumed by the first load that gets orders back, so later reloads
     * never reopen the tracking screen on their own.
     */
    private boolean showFirstEncours = false;

    /* Setters */

    public void setShowFirstEncours(boolean showFirstEncours) {
        // Only has an effect if called before LoadDatasTask finishes its first successful load.
        this.showFirstEncours = showFirstEncours;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    /* FragmentParent Overrides */

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_commandes;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.commandes) ;
    }

    /* LifeCycle */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_commandes, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState)
    {
        // Without a view, nothing is bound and no load starts, so every later method that touches
        // the views assumes construct got past this check.
        if (getView() == null) {
            return;
        }

        commandesCommandesListView = (ListView) getView().findViewById(R.id.commandesCommandesListView);
        commandesEncoursListView = (ListView) getView().findViewById(R.id.commandesEncoursListView);
        commandesEmptyTextView = (TextView) getView().findViewById(R.id.commandesEmptyTextView);
        commandesSegmentedView = (SSSegmentedView) getView().findViewById(R.id.commandesSegmentedView);

        // read configuration

        String enableInvoiceConfig = SSSetupDAO.configuration(activity, "_ENABLE_INVOICE_");
        // Exact comparison: values such as "true" or " 1" leave invoices off.
        if (enableInvoiceConfig.contentEquals("1"))
        {
            enableInvoice = true;
        }

        // segmented

        commandesSegmentedView.loadWithSegments(getString(R.string.historique), getString(R.string.en_cours));

        // Switching tabs only toggles visibility from the lists already loaded. No new request is
        // made.
        commandesSegmentedView.setOnSegmentedViewListener((segmentedView, item) -> reloadDisplay());

        // commandes listview

        View empty = activity.getLayoutInflater().inflate(R.layout.list_header_empty, commandesCommandesListView, false);
        // The header is added as not selectable and takes position 0, so item positions in this
        // ListView are shifted by one.
        commandesCommandesListView.addHeaderView(empty, null, false);

        commandesAdapter = new SSCommandeAdapter(activity, commandes);
        commandesAdapter.setEnableInvoice(enableInvoice);
        commandesCommandesListView.setAdapter(commandesAdapter);

        commandesAdapter.setOnCommandeAdapterListener(new SSCommandeAdapter.OnCommandeAdapterListener()
        {
            @Override
            public void repasserCommande(SSCommandeAdapter adapter, JSONObject commande)
            {
                // The loader is turned off in RepasserTask.onPostExecute, on success and on error
                // alike.
                activity.showLoader(true);

                RepasserTask task = new RepasserTask();
                task.setCommande(commande);
                // The first attempt always passes partial=true. Only the dialog's continue button
                // sends false.
                task.setPartial(true);
                task.startTask();

                String category = "mes commandes" ;
                String action = "repasser commande" ;
                String label = SSJSONUtils.getStringValue(commande, "id_order");
                String screen = "mes commandes/historique" ;
                // The event is tracked only when the order has a non-empty id_order.
                if (label.length() > 0) {
                    SSTracking.trackEvent(activity, category, action, label, screen);
                }
            }

            @Override
            public void selectProduit(SSCommandeAdapter adapter, SSProduit produit)
            {
                SSProduitFragment produitFragment = new SSProduitFragment();
                produitFragment.setProduit(produit);
                activity.addFragmentToBackStack(produitFragment, true, true);
            }
        });

        // encours listview

        View empty2 = activity.getLayoutInflater().inflate(R.layout.list_header_empty, commandesEncoursListView, false);
        commandesEncoursListView.addHeaderView(empty2, null, false);

        encoursAdapter = new SSEncoursAdapter(activity, encours);
        commandesEncoursListView.setAdapter(encoursAdapter);

        encoursAdapter.setOnEncoursAdapterListener(new SSEncoursAdapter.OnEncoursAdapterListener()
        {
            @Override
            public void selectCommande(SSEncoursAdapter adapter, JSONObject commande)
            {
                SSCommandesFragment.this.selectCommande(commande);
            }

            @Override
            public void selectProduit(SSEncoursAdapter adapter, SSProduit produit)
            {
                SSProduitFragment produitFragment = new SSProduitFragment();
                produitFragment.setProduit(produit);
                activity.addFragmentToBackStack(produitFragment, true, true);
            }
        });

        // jsondatas

        activity.showLoader(true);

        // LoadDatasTask hides this loader whatever the request returns.
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs again each time this fragment comes back to the front, for example after popping a
        // product or tracking screen, so the bar and footer are set back to this screen's state.
        activity.showNavigationBar(true);
        activity.getNavigationBar().setTitle(getString(R.string.commandes));
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.getNavigationBar().showBack(false);
        activity.showFooter(true, true);
    }

    /* Actions */

    private void reloadDisplay()
    {
        // Segment 0 is the history tab, the first one loaded in construct. At most one list is
        // ever visible. The empty text view is shared, and its message depends on the tab.
        if (commandesSegmentedView.getSelectedItem() == 0)
        {
            if (commandes.size() > 0)
            {
                commandesEmptyTextView.setVisibility(View.GONE);
                commandesCommandesListView.setVisibility(View.VISIBLE);
            } else
            {
                commandesEmptyTextView.setVisibility(View.VISIBLE);
                commandesEmptyTextView.setText(getString(R.string.vous_n_avez_aucune_commande_enregistree));
                commandesCommandesListView.setVisibility(View.GONE);
            }
            commandesEncoursListView.setVisibility(View.GONE);
        } else
        {
            if (encours.size() > 0)
            {
                commandesEmptyTextView.setVisibility(View.GONE);
                commandesEncoursListView.setVisibility(View.VISIBLE);
            } else
            {
                commandesEmptyTextView.setVisibility(View.VISIBLE);
                commandesEmptyTextView.setText(getString(R.string.vous_n_avez_aucune_commande_en_cours));
                commandesEncoursListView.setVisibility(View.GONE);
            }
            commandesCommandesListView.setVisibility(View.GONE);
        }
    }

    /**
     * With no in-progress order, nothing happens and the tab stays as it is. Otherwise the second
     * tab is selected and the first in-progress order opens.
     */
    private void selectFirstCommande() {
        if (encours.size() == 0) {
            return ;
        }

        commandesSegmentedView.selectItem2();
        selectCommande(encours.get(0));
    }

    private void selectCommande(JSONObject commande)
    {
        // Guards against a null order so that no empty tracking screen is pushed.
        if (commande == null) {
            return;
        }

        SSCommandeSuiviFragment fragment = new SSCommandeSuiviFragment();
        fragment.setParent(getParent(activity));
        fragment.setCommande(commande);
        fragment.setShowCloseButton(false);
        activity.addFragmentToBackStack(fragment, true);

        String category = "mes commandes" ;
        String action = "suivre commande" ;
        String label = SSJSONUtils.getStringValue(commande, "id_order");
        String screen = "mes commandes/en cours" ;
        // As with reordering, the event is only sent when id_order is not empty.
        if (label.length() > 0) {
            SSTracking.trackEvent(activity, category, action, label, screen);
        }
    }

    /* TASK - LoadDatas */

    private class LoadDatasTask extends SSAsyncTask
    {
        /**
         * Stays null if the web service call throws, and onPostExecute then leaves both lists and
         * the display untouched.
         */
        private JSONArray orders;

        @Override
        protected Void doInBackground(Void... params)
        {
            // Any failure is swallowed here, so a network error only hides the loader and the
            // previous content remains.
            try
            {
                // orders ws
                orders = SSWebServices.orders(activity);
            }
            catch (Exception e) {
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            activity.showLoader(false);

            try
            {
                // orders

                if (orders != null)
                {
                    // Both lists are emptied before the refill so that a repeated load doesn't
                    // duplicate orders.
                    commandes.clear();
                    encours.clear();

                    for (int i=0;i<orders.length();i++)
                    {
                        JSONObject order = orders.getJSONObject(i);

                        // in progress
                        boolean inProgress = SSJSONUtils.getBooleanValue(order, "in_progress");
                        // Example: three orders flagged true, false and true give encours two
                        // entries and commandes one, so both badges show 2.
                        if (inProgress)
                        {
                            encours.add(order); // extract in progress orders
                        } else {
                            commandes.add(order);
                        }
                    }

                    // reload badge footer
                    activity.getNavigationFooterView().setCommandeBadgeValue(encours.size());
                    // The footer and segment badges both count only in-progress orders.
                    commandesSegmentedView.reloadBadge(encours.size());

                    // adapters
                    commandesAdapter.notifyDataSetChanged();
                    encoursAdapter.notifyDataSetChanged();

                    // select first commande
                    if (showFirstEncours)
                    {
                        // Cleared before selecting so that the jump happens once per flag set.
                        showFirstEncours = false;

                        selectFirstCommande();
                    }

                    // Runs after selectFirstCommande so that visibility matches the tab it may
                    // have switched to.
                    reloadDisplay();
                }
            }

            catch (Exception e)
            {
                // The loader is already hidden at this point, so a parse error just gets logged.
                SSUtils.log("SSCommandesFragment","Error LoadDatasTask : "+e.getMessage());
            }
        }
    }

    /* TASK - Repasser */

    private class RepasserTask extends SSAsyncTask
    {
        private JSONObject commande;
        /**
         * partial is what this task sends to the server, while isPartial is what the server
         * answered. An empty errorMessage at the end means success.
         */
        private boolean partial = false;
        private String errorTitle = "";
        private String errorMessage = "";
        private boolean isPartial = false ;

        private void setCommande(JSONObject commande) {
            this.commande = commande;
        }
        private void setPartial(boolean partial) {
            this.partial = partial;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // get id_cart from commande
                String idCart = SSJSONUtils.getStringValue(commande, "id_cart");
                // An order without an id_cart falls through to the generic "action impossible"
                // message below.
                if (idCart.length() > 0)
                {
                    // reorder
                    JSONObject reorder = SSWebServices.reorder(activity, idCart, partial);

                    if (reorder != null)
                    {
                        // codeerror
                        boolean isEmpty = SSJSONUtils.getBooleanValue(reorder, "is_empty");
                        if (isEmpty)
                        {
                            errorTitle = getString(R.string.pour_votre_information);
                            errorMessage = getString(R.string.les_produits_de_cette_commande_ne_sont_plus_disponibles);
                            return null;
                        }

                        // A true value makes onPostExecute offer the continue dialog instead of a
                        // plain alert.
                        isPartial = SSJSONUtils.getBooleanValue(reorder, "is_partial");
                        if (isPartial)
                        {
                            errorTitle = getString(R.string.pour_votre_information);
                            errorMessage = getString(R.string.certains_produits_de_cette_commande_ne_sont_plus_disponibles);
                            return null;
                        }

                        // delay
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // bus message to change cart
                            EventBus.getDefault().post(new SSBusMessage(1, reorder));
                        }, 1000 );

                        return null;
                    }
                }

                // Reached when id_cart is empty or the reorder call returned null.
                errorTitle = getString(R.string.action_impossible);
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }

            catch (Exception e) {
                // Exceptions get the same generic message as a null response, so the user sees one
                // error for every failure.
                errorTitle = getString(R.string.action_impossible);
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            activity.showLoader(false);

            // An empty message means the reorder went through.
            if (errorMessage.length() > 0)
            {
                // Cancel only closes the dialog. Continue shows the loader again and reruns the
                // same order with partial=false through a new task.
                if (isPartial) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle(errorTitle);
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, id) -> {
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continuer), (dialog, id) -> {
                        activity.showLoader(true);
                        RepasserTask task = new RepasserTask();
                        task.setCommande(commande);
                        task.setPartial(false);
                        task.startTask();
                    });
                    alertDialog.show();
                }

                else
                {
                    // Every non-partial error, including an empty order, gets a simple alert. It
                    // is also tracked as an error event, using the message as the label.
                    activity.showAlertDialog(errorTitle, errorMessage, getString(R.string.ok), null);

                    String category = "erreur";
                    String action = getString(R.string.action_impossible);
                    String label = errorMessage;
                    String screen = "mes commandes/historique";
                    SSTracking.trackEvent(activity, category, action, label, screen);
                }
            }

            else
            {
                activity.cartAction();
            }
        }
    }

}
