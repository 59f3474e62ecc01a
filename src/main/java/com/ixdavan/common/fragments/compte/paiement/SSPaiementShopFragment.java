/*
 * Lets the user pick a shop from a searchable list read from local storage, then loads that shop's
 * payment setup and goes back to the previous screen. The search field is a list header at
 * position 0, so a list position i maps to shops.get(i - 1). Typing normalizes the query and
 * refills the shared shops list from SSShopDAO, or loads every shop when the field is empty.
 * Selecting a shop runs SelectShopTask. It fetches the store, and if the store has modifiers it
 * refreshes the shared unavailable-product set on SSGeolocation.shared() from the stockout
 * response, saves payment_modes through SSSetupDAO and posts bus message type 5. The task then
 * hides the loader and goes back, whether or not the requests succeeded.
 */
package com.ixdavan.common.fragments.compte.paiement;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.compte.SSShopCarteAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paiement Shop Fragment
 */
public class SSPaiementShopFragment extends SSFragmentParent
{

    /**
     * initHeader must add the header before setAdapter is called; construct keeps that order.
     */
    private ListView paiementShopListView;

    /*Header*/
    private EditText paiementShopRechercheEditText;

    /*Adapter*/
    private SSShopCarteAdapter shopCarteAdapter;

    /*Datas*/
    private final List<SSShop> shops = new ArrayList<>();

    @Override
    public boolean isChildren()
    {
        return true;
    }

    @Override
    protected int getViewLayout()
    {
        return R.layout.fragment_paiement_shop;
    }

    @Override
    protected String getNavigationBarTitle()
    {
        return activity.getString(R.string.ajouter_une_nouvelle_carte);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_paiement_shop, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState)
    {

        if (getView() == null)
        {
            return;
        }

        paiementShopListView = (ListView) getView().findViewById(R.id.paiementShopListView);

        /*Header*/
        initHeader();

        /*listeners*/
        paiementShopListView.setOnItemClickListener((adapterView, view, i, id) ->
        {
            /*Position 0 is the search header*/
            if (i < 1)
            {
                // The header at position 0 is not a shop; position 1 maps to shops.get(0).
                return;
            }

            // The keyboard opened by the search header is closed before the loader covers the
            // screen.
            SSUtils.hideKeyboard(activity, paiementShopRechercheEditText);
            activity.showLoader(true);
            SelectShopTask selectShopTask = new SelectShopTask();
            selectShopTask.setShop(shops.get(i - 1));
            selectShopTask.startTask();
        });

        /*Adapter*/
        shopCarteAdapter = new SSShopCarteAdapter(activity, shops);
        // Must be set before reloadDatas below, which notifies this adapter.
        paiementShopListView.setAdapter(shopCarteAdapter);

        /*Reload Datas*/
        reloadDatas();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only tracks the screen; the shop list is loaded once in construct, not on each resume.
        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/paiement/shop");
    }


    private void initHeader()
    {

        View header = activity.getLayoutInflater().inflate(R.layout.list_header_paiement_shop, paiementShopListView, false);
        // Because of this header, every shop's list position is one more than its index in shops.
        paiementShopListView.addHeaderView(header);

        /*Recherche*/
        paiementShopRechercheEditText = (EditText) header.findViewById(R.id.paiementShopRechercheEditText);
        // The search field gets a transparent fill, a half-dp half-gray border and 2dp rounded
        // corners.
        GradientDrawable paiementShopRechercheEditTextBackgroundDrawable = new GradientDrawable();
        paiementShopRechercheEditTextBackgroundDrawable.setColor(Color.TRANSPARENT);
        paiementShopRechercheEditTextBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, .5F), ContextCompat.getColor(activity, R.color.ss_color_half_gray));
        paiementShopRechercheEditTextBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        paiementShopRechercheEditText.setBackground(paiementShopRechercheEditTextBackgroundDrawable);
        paiementShopRechercheEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Cleared first, so each keystroke replaces the list instead of appending to it.
                shops.clear();
                String value = paiementShopRechercheEditText.getText().toString();

                if (value.length() > 0)
                {
                    // NFD splits accented letters into a base letter plus combining marks, which
                    // the ASCII filter below then strips, so "é" becomes "E".
                    String keywords = Normalizer.normalize(value, Normalizer.Form.NFD);
                    // Œ and Æ do not decompose under NFD, so they are spelled out before non-ASCII
                    // characters are dropped: "cœur" becomes "COEUR". Each pair of spaces is
                    // collapsed once, so three spaces become two.
                    keywords = keywords.toUpperCase().replace("\u0152", "OE").replace("\u00c6", "AE").replaceAll("[^\\p{ASCII}]", "").replace("  ", " ").trim();

                    // The normalized keywords are passed as the third argument to the DAO query.
                    List<SSShop> filteredShops = SSShopDAO.shops(activity, null, keywords);
                    shops.addAll(filteredShops);
                }
                else
                {
                    // An empty field shows every shop, as reloadDatas does.
                    shops.addAll(SSShopDAO.shops(activity));
                }

                // Runs on the UI thread, because TextWatcher callbacks come from the EditText.
                shopCarteAdapter.notifyDataSetChanged();
            }
        });
    }

    //Background Task
    private class SelectShopTask extends SSAsyncTask
    {

        /**
         * Must be set through setShop before startTask.
         */
        private SSShop shop;

        public void setShop(SSShop shop)
        {
            this.shop = shop;
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            try
            {
                // The shop id is sent to both web services as a string.
                JSONObject store = SSWebServices.store(activity, String.valueOf(shop.getIdShop()));

                if (store != null)
                {
                    // If the store is null or has no modifiers, nothing below runs: the stock data
                    // and payment modes stay as they were.
                    JSONObject modifiers = SSJSONUtils.getJSONObject(store, "modifiers");

                    if (modifiers != null)
                    {

                        /*Unavailable Products*/
                        JSONObject stockout = SSWebServices.stockoutproduct(activity, String.valueOf(shop.getIdShop()));

                        if (stockout != null)
                        {
                            JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");

                            if (products != null)
                            {
                                // The shared set is cleared only when a products array arrived, so
                                // a missing stockout response keeps the previous unavailable
                                // products.
                                SSGeolocation.shared().getUnavailableProducts().clear();


                                for (int i = 0; i < products.length(); i++)
                                {
                                    try
                                    {
                                        // Each entry is parsed as an int; an unparsable entry is
                                        // logged and skipped, and the remaining entries are still
                                        // added.
                                        int idProduit = Integer.parseInt(products.getString(i));
                                        SSGeolocation.shared().getUnavailableProducts().add(idProduit);
                                    }
                                    catch (Exception e)
                                    {
                                        SSUtils.log("SSPaiementShopFragment", "Error SelectShopTask : " + e.getMessage());
                                    }
                                }
                            }
                        }

                        /*Save Modifiers*/
                        JSONArray modes = SSJSONUtils.getJSONArray(modifiers, "payment_modes");

                        if (modes != null)
                        {
                            // Payment modes are saved only when the array exists, and bus message
                            // 5 is posted from this background thread right after the save.
                            SSSetupDAO.saveModifiers(activity, modes, shop.getIdShop());
                            EventBus.getDefault().post(new SSBusMessage(5, 0));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSPaiementShopFragment", "Error SelectShopTask : " + e.getMessage());
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            activity.showLoader(false);
            // Goes back after every selection, even when the requests failed or returned nothing.
            activity.back(false);
        }
    }


    /************************************************* Private methods ********************************************************/
    private void reloadDatas()
    {
        // Loads the full shop list without a search filter.
        shops.clear();
        shops.addAll(SSShopDAO.shops(activity));
        shopCarteAdapter.notifyDataSetChanged();
    }
}
