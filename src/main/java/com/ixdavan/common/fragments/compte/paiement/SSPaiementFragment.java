/*
 * Shows the customer's saved payment cards in a list, or an empty-state layout when there are
 * none. Each resume starts LoadDatasTask, which fetches the customer off the UI thread;
 * updateDatas then refills the shared cards list and cardsMarques map that the adapter was given,
 * and the visibility of the list and the empty layout is set from the card count. Long-pressing a
 * card asks for confirmation and runs DeleteCardTask, which removes the card on the server,
 * reloads the customer and refreshes the list the same way. While the fragment is started, an
 * EventBus message of type 3 carrying a JSONObject refreshes the list from that object directly.
 * The list footer and the add-card view both open SSPaiementShopFragment.
 */
package com.ixdavan.common.fragments.compte.paiement;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.compte.SSCarteAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.compte.paiement.SSFooterAddCarteView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paiement Fragment
 */
public class SSPaiementFragment extends SSFragmentParent
{

    /**
     * Exactly one of this list and paiementEmptyLayout is visible after each refresh, depending on
     * whether cards is empty.
     */
    private ListView paiementListView;
    private LinearLayout paiementEmptyLayout;

    /*Adapter*/
    private SSCarteAdapter carteAdapter;

    /*Datas*/
    private final List<JSONObject> cards = new ArrayList<>();
    /**
     * Keyed by the same JSONObject instances held in cards; a card whose brand matches no SSMarque
     * simply has no entry.
     */
    private final HashMap<JSONObject, SSMarque> cardsMarques = new HashMap<>();

    @Override
    public boolean isChildren()
    {
        return true;
    }

    @Override
    protected int getViewLayout()
    {
        return R.layout.fragment_paiement;
    }

    @Override
    protected String getNavigationBarTitle()
    {
        return activity.getString(R.string.mes_moyens_de_paiement);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_paiement, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState)
    {

        // Without an inflated view nothing is bound, and every view field and the adapter stay
        // unset.
        if (getView() == null)
        {
            return;
        }

        paiementListView = (ListView) getView().findViewById(R.id.paiementListView);
        paiementEmptyLayout = (LinearLayout) getView().findViewById(R.id.paiementEmptyLayout);
        SSFooterAddCarteView paiementAddCarteView = (SSFooterAddCarteView) getView().findViewById(R.id.paiementAddCarteView);

        /*Footer*/
        View header = activity.getLayoutInflater().inflate(R.layout.view_footer_add_carte, paiementListView, false);
        // The footer is added before setAdapter below; older platform versions only accept footers
        // added before the adapter is set.
        paiementListView.addFooterView(header);
        LinearLayout ajouterLayout = (LinearLayout) header.findViewById(R.id.ajouterLayout);

        ajouterLayout.setOnClickListener(view -> ajouter());

        /*Long Click*/
        paiementListView.setOnItemLongClickListener((parent, view, position, id) ->
        {
            /*The footer is not a card*/
            if (position >= cards.size())
            {
                // Cards fill positions 0 to cards.size() - 1 and the footer comes right after, so
                // with 2 cards a long press at position 2 is ignored.
                return false;
            }

            /*Init DeleteCard*/
            JSONObject card = cards.get(position);

            // The card was captured above, so the dialog deletes the card that was pressed even if
            // the list changes while it is open.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(getResources().getString(R.string.supprimer));
            alertDialog.setMessage(getResources().getString(R.string.etes_vous_sur_de_vouloir_supprimer_cette_carte));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) ->
            {/*Nothing to do*/});
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.supprimer), (dialog, which) ->
            {
                // The loader shown here is hidden in DeleteCardTask.onPostExecute, whatever the
                // outcome of the request.
                activity.showLoader(true);
                DeleteCardTask deleteCardTask = new DeleteCardTask();
                deleteCardTask.setCard(card);
                deleteCardTask.startTask();
            });
            alertDialog.show();
            // Returns false even after showing the dialog, so the long press is not reported as
            // handled.
            return false;
        });

        /*Adapter*/
        carteAdapter = new SSCarteAdapter(activity, cards, cardsMarques);
        // cards and cardsMarques are final and only ever cleared and refilled, never reassigned,
        // so the instances passed here stay the ones updateDatas fills.
        paiementListView.setAdapter(carteAdapter);

        /*listeners*/
        paiementAddCarteView.setOnClickListener(v -> addCarteAction());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/paiement");

        // Reloading on every resume also refreshes the list when the user comes back from the shop
        // screen.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration is paired with the unregister in onStop, so bus events are only received
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Method called from EventBus
     *
     * @param busMessage The message
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onBusEventReceived(SSBusMessage busMessage)
    {

        // Only type 3 messages whose payload is a JSONObject are handled; any other message is
        // dropped.
        if (busMessage == null || busMessage.getType() != 3 || !(busMessage.getObject() instanceof JSONObject))
        {
            return;
        }

        /*Update*/
        if (busMessage.getType() == 3)
        {
            JSONObject customerJSON = (JSONObject) busMessage.getObject();
            // EventBus may call the subscriber on the posting thread, so the list update is moved
            // to the UI thread.
            activity.runOnUiThread(() -> reloadCart(customerJSON));
        }
    }

    //Background Task
    private class LoadDatasTask extends SSAsyncTask
    {

        /**
         * Set in the background and read in onPostExecute.
         */
        private JSONObject customer;
        /**
         * Stays false when the customer call throws, so the cards already shown are kept rather
         * than cleared.
         */
        private boolean loaded;

        @Override
        protected Void doInBackground(Void... params)
        {

            try
            {
                customer = SSWebServices.customer(activity);
                loaded = true;
            }
            catch (Exception e)
            {
                // onPostExecute still runs, so the loader is hidden.
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The loader is hidden before any view update, so it disappears even if that update
            // fails.
            activity.showLoader(false);

            try
            {
                // The lists the adapter reads are filled here, on the UI thread, right before it
                // is notified, and only once the customer call returned. A failure while refreshing
                // the views is tracked as an error event instead of crashing.
                if (loaded)
                {
                    updateDatas(customer);
                }
                // The adapter is notified even when nothing was loaded, so the list redraws from
                // its current content.
                carteAdapter.notifyDataSetChanged();

                // The same visibility switch appears in DeleteCardTask and reloadCart.
                if (cards.size() > 0)
                {
                    paiementListView.setVisibility(View.VISIBLE);
                    paiementEmptyLayout.setVisibility(View.GONE);
                }
                else
                {
                    paiementListView.setVisibility(View.GONE);
                    paiementEmptyLayout.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
                // A failure while refreshing the views is reported as a tracking event and
                // otherwise ignored.
                SSTracking.trackEvent(activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/paiement");
            }
        }
    }

    private class DeleteCardTask extends SSAsyncTask
    {

        /**
         * Must be set through setCard before startTask; doInBackground reads it.
         */
        private JSONObject card;
        private JSONObject customer;
        private boolean removed;

        private void setCard(JSONObject card)
        {
            this.card = card;
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            try
            {
                // An empty id sends no request, leaves removed false and shows the list unchanged.
                String idCard = SSJSONUtils.getStringValue(card, "id_card");

                if (idCard.length() > 0)
                {
                    // A null response counts as a failure: the customer is not reloaded and the
                    // list is not updated.
                    JSONObject carteRemove = SSWebServices.carteRemove(activity, idCard);

                    if (carteRemove != null)
                    {
                        /*Reload Customer*/
                        customer = SSWebServices.customer(activity);
                        // Set only after the customer reload returns, so an exception from either
                        // call leaves the displayed cards untouched.
                        removed = true;
                    }
                }
            }
            catch (Exception e)
            {
                return super.doInBackground(params);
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
                if (removed)
                {
                    // If the reloaded customer is null, updateDatas empties the list and the empty
                    // layout is shown.
                    updateDatas(customer);
                }
                carteAdapter.notifyDataSetChanged();

                if (cards.size() > 0)
                {
                    paiementListView.setVisibility(View.VISIBLE);
                    paiementEmptyLayout.setVisibility(View.GONE);
                }
                else
                {
                    paiementListView.setVisibility(View.GONE);
                    paiementEmptyLayout.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/paiement");
            }
        }
    }


    /************************************************* Private methods ********************************************************/

    private void reloadCart(JSONObject customerJSON)
    {
        /*Update ListView*/
        updateDatas(customerJSON);

        // Uses the customer JSON from the bus message directly, with no network call.
        carteAdapter.notifyDataSetChanged();

        if (cards.size() > 0)
        {
            paiementListView.setVisibility(View.VISIBLE);
            paiementEmptyLayout.setVisibility(View.GONE);
        }
        else
        {
            paiementListView.setVisibility(View.GONE);
            paiementEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateDatas(JSONObject customer)
    {
        try
        {

            // The brands are read before anything is cleared, so if this read throws, the previous
            // cards and brands stay in place.
            List<SSMarque> marques = SSSetupDAO.marques(activity);

            // Cleared before the null check, so a null customer leaves both collections empty.
            cards.clear();
            cardsMarques.clear();

            if (customer != null)
            {
                String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");

                // A customer without an id_customer yields no cards, even if it has a card array.
                if (idCustomer.length() > 0)
                {

                    /*Get all Cards*/
                    JSONArray card = SSJSONUtils.getJSONArray(customer, "card");

                    if (card != null)
                    {
                        for (int i = 0; i < card.length(); i++)
                        {
                            cards.add(card.getJSONObject(i));
                        }
                    }
                }

                // Each card is matched to the first SSMarque whose brand equals the card's brand
                // string exactly, case included, and the search stops there.
                for (JSONObject card : cards)
                {
                    String brand = SSJSONUtils.getStringValue(card, "brand");

                    for (SSMarque marque : marques)
                    {
                        if (marque.getBrand().contentEquals(brand))
                        {
                            cardsMarques.put(card, marque);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An error after the clear leaves a partial state: if getJSONObject throws at index 2,
            // the first two cards stay listed but none has a brand, because matching runs only
            // after all cards are added.
            SSUtils.log("SSPaiementFragment", "Error updateDatas : " + e.getMessage());
        }
    }

    private void ajouter()
    {
        SSPaiementShopFragment paiementShopFragment = new SSPaiementShopFragment();
        // Pushes the shop picker onto the back stack; when it returns, onResume reloads the cards.
        activity.addFragmentToBackStack(paiementShopFragment, true);
    }

    /************************************************* Click Methods ********************************************************/
    public void addCarteAction()
    {
        // Click target for the add-card view; it does the same as the list footer.
        ajouter();
    }
}
