/*
 * Shows the customer's loyalty movement history in a ListView with a header and a spacer footer,
 * backed by SSMouvementAdapter. construct binds the list and starts LoadDatasTask. That task
 * fetches the customer, reverses its "mouvements" array and posts the customer on EventBus. On the
 * UI thread, onPostExecute either swaps the reversed entries into the shared list and refreshes
 * the adapter, or shows an alert. The mouvements list is owned by the fragment and given to the
 * adapter by reference, and onPostExecute is the only place that changes it.
 */
package com.ixdavan.common.fragments.compte.comein;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.compte.SSMouvementAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSHistoriqueFragment extends SSFragmentParent {

    // Variables

    private final List<JSONObject> mouvements =                                                     new ArrayList<>();
    /**
     * Created in construct and used in onPostExecute, so the task must not finish before construct
     * has run.
     */
    private SSMouvementAdapter mouvementAdapter;

    // SSFragmentParent

    @Override
    protected String getNavigationBarTitle() {
        // The navigation bar is shown on resume, unlike the sign-up screens, so this title is
        // actually displayed.
        return                                                                                      getString(R.string.historique_de_commande);
    }

    @Override
    public boolean isChildren() {
        return                                                                                      true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_historique;
    }

    // Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historique, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        // If the view is missing, no task starts either, so the loader is never shown and the list
        // stays empty.
        ListView historiqueListView =                                                           getView().findViewById(R.id.historiqueListView);

        // Header

        View headerView =                                                                       activity.getLayoutInflater().inflate(R.layout.view_header_mouvements, historiqueListView, false);
        // The header and footer are added before setAdapter, because on older Android versions
        // ListView rejects addHeaderView once an adapter is set.
        historiqueListView.addHeaderView(headerView);

        // Footer

        View emptyFooterView =                                                                  activity.getLayoutInflater().inflate(R.layout.view_footer_empty_small, historiqueListView, false);
        historiqueListView.addFooterView(emptyFooterView);

        // Liste

        mouvementAdapter =                                                                      new SSMouvementAdapter(activity, mouvements);
        historiqueListView.setAdapter(mouvementAdapter);

        // Loader

        activity.showLoader(true);

        // Chargement des données

        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar, menu and footer are turned back on at each resume, because the sign-up screens
        // hide them.
        activity.showNavigationBar(true);
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "fidélité", "fidélité/historique");
    }

    /* Tasks */

    private class LoadDatasTask extends SSAsyncTask {

        // Variables

        private String errorMessage =                                                           "";
        /**
         * Stays null unless the server returns at least one movement, which is how onPostExecute
         * tells whether to replace the list.
         */
        private List<JSONObject> loaded;

        // AsyncTask

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject customer =                                                           SSWebServices.customer(activity);

                if(customer != null) {
                    String idCustomer =                                                         SSJSONUtils.getStringValue(customer, "id_customer");

                    // A customer without an id skips the array entirely and, with no error
                    // message, goes on to a plain refresh.
                    if(idCustomer.length() > 0) {
                        JSONArray mouvementsJSONArray =                                         SSJSONUtils.getJSONArray(customer, "mouvements");

                        if(mouvementsJSONArray != null && mouvementsJSONArray.length() > 0) {
                            // Replaces the list only when the server returns at least one movement,
                            // so a missing or empty array keeps whatever the list already held. The
                            // swap is done in onPostExecute, on the UI thread the adapter reads from.
                            loaded =                                                            new ArrayList<>();

                            // Most recent first
                            for(int i = mouvementsJSONArray.length() - 1; i >= 0; i--) {
                                // Walks the array backwards. For server order [a, b, c], loaded
                                // becomes [c, b, a].
                                loaded.add(mouvementsJSONArray.getJSONObject(i));
                            }
                        }
                    }
                } else {
                    // A null customer or an exception produces an alert. A customer without
                    // id_customer leaves errorMessage empty and the list is simply refreshed.
                    errorMessage =                                                              getString(R.string.veuillez_reessayer_ulterieurement);
                }

                // The raw customer is posted even when it is null or has no id, as long as nothing
                // above has thrown.
                EventBus.getDefault().post(new SSBusMessage(3,                                  customer));
            } catch (Exception e) {
                // Any exception, including one from getJSONObject while copying, discards the post
                // and the copy and leads to the alert.
                errorMessage =                                                                  getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // Any non-empty message means failure, and the list is then left exactly as it was.
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(                                                       getString(R.string.recuperation_des_donnees_impossible),
                                        errorMessage,
                                        getString(R.string.ok),
                                        null);

                SSTracking.trackEvent(activity, "erreur",                                       getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/fidélité/historique");
            } else {
                // A null loaded keeps the previous entries, so an empty server array never clears
                // a list that already held movements.
                if (loaded != null) {
                    mouvements.clear();
                    mouvements.addAll(loaded);
                }
                // The adapter is refreshed even when nothing was copied, which redraws the current
                // list unchanged.
                mouvementAdapter.notifyDataSetChanged();
            }
        }
    }
}
