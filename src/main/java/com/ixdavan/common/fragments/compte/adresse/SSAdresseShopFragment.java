/*
 * Shows a searchable list of shops from the local store and saves the one the user taps as the
 * customer's preferred shop. A search header filters the list on every keystroke, and the shop
 * list is refilled in place so the adapter always reads the same instance. Tapping a row writes
 * the shop id into the customer JSON, then runs a background task that sends it with
 * SSWebServices.current and fetches the customer again. On success the customer is posted on the
 * EventBus, the listener gets the result, and the fragment navigates back. On failure an alert is
 * shown and the event is tracked.
 */
package com.ixdavan.common.fragments.compte.adresse;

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
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SSAdresseShopFragment extends SSFragmentParent {

    /**
     * Customer JSON set by the caller; a tap writes "shopLike" into this same object before it is
     * sent, posted and passed to the listener.
     */
    private JSONObject customer;
    private OnAdresseShopFragmentListener onAdresseShopFragmentListener;

    private ListView adresseShopListView;
    private EditText adresseShopRechercheEditText;
    private SSShopCarteAdapter shopCarteAdapter;
    /**
     * Shared with the adapter and only cleared and refilled, never replaced, so
     * notifyDataSetChanged sees the changes; row index is list position minus one because of the
     * header.
     */
    private final List<SSShop> shops = new ArrayList<>();

    public void setCustomer(JSONObject customer) {
        this.customer = customer;
    }

    public void setOnAdresseShopFragmentListener(OnAdresseShopFragmentListener onAdresseShopFragmentListener) {
        this.onAdresseShopFragmentListener = onAdresseShopFragmentListener;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_adresse_shop;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.shop_prefere);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false); the fragment system adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_adresse_shop, container, false);
        return view;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Nothing to wire before the view exists.
        if (getView() == null) {
            return;
        }

        adresseShopListView = (ListView) getView().findViewById(R.id.adresseShopListView);
        // The header is added before setAdapter, which older ListView versions require; it also
        // assigns the search field used by the click handler.
        initHeader();

        adresseShopListView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Position 0 is the search header
            if (position < 1) {
                return;
            }
            SSUtils.hideKeyboard(activity, adresseShopRechercheEditText);
            // Shifts past the header, e.g. position 3 maps to shops index 2.
            SSShop shop = shops.get(position - 1);

            // Hidden again in onPostExecute on both outcomes.
            activity.showLoader(true);
            // The id is stored as a string so the task's request carries the new choice.
            SSJSONUtils.setValue(customer, "shopLike", String.valueOf(shop.getIdShop()));
            SelectShopTask selectShopTask = new SelectShopTask();
            selectShopTask.startTask();
        });

        shopCarteAdapter = new SSShopCarteAdapter(activity, shops);
        adresseShopListView.setAdapter(shopCarteAdapter);
        // Starts with the full unfiltered list.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/adresses/shop");
    }

    private void initHeader() {
        // Inflated against the list without attaching, so the header gets list layout params
        // before addHeaderView.
        View header = activity.getLayoutInflater().inflate(R.layout.list_header_adresse_shop, adresseShopListView, false);
        adresseShopListView.addHeaderView(header);

        adresseShopRechercheEditText = (EditText) header.findViewById(R.id.adresseShopRechercheEditText);

        // Outlined field: transparent fill, 0.5dp half-gray stroke and 2dp corners.
        GradientDrawable adresseShopRechercheEditTextBackgroundDrawable = new GradientDrawable();
        adresseShopRechercheEditTextBackgroundDrawable.setColor(Color.TRANSPARENT);
        adresseShopRechercheEditTextBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 0.5f), ContextCompat.getColor(activity, R.color.ss_color_half_gray));
        adresseShopRechercheEditTextBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        adresseShopRechercheEditText.setBackground(adresseShopRechercheEditTextBackgroundDrawable);

        adresseShopRechercheEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Cleared on every edit and refilled below, so results never pile up.
                shops.clear();

                String searchString = adresseShopRechercheEditText.getText().toString();
                if (searchString.length() > 0) {

                    // Strip accents and normalize spacing before searching
                    String normalized = Normalizer.normalize(searchString, Normalizer.Form.NFD);
                    // Ligatures are replaced before non-ASCII characters are stripped, or they
                    // would be dropped. Example: "œuf café" becomes "OEUF CAFE" after NFD splits é
                    // into e plus a mark and the mark is removed.
                    searchString = normalized.toUpperCase().replace("\u0152", "OE").replace("\u00c6", "AE").replaceAll("[^\\p{ASCII}]", "").replace("  ", " ").trim();
                    List<SSShop> shopsSearch = SSShopDAO.shops(activity, null, searchString);

                    shops.addAll(shopsSearch);

                } else {
                    // An empty field restores the full list, the same as reloadDatas.
                    shops.addAll(SSShopDAO.shops(activity));
                }
                shopCarteAdapter.notifyDataSetChanged();
            }
        });
    }

    private void reloadDatas() {
        shops.clear();
        shops.addAll(SSShopDAO.shops(activity));
        shopCarteAdapter.notifyDataSetChanged();
    }

    public interface OnAdresseShopFragmentListener {
        void selectedShop(SSAdresseShopFragment adresseShopFragment, JSONObject customer, JSONObject current);
    }

    private class SelectShopTask extends SSAsyncTask {

        private JSONObject current;
        /**
         * Empty means success. It is reset to the retry message at the start and cleared only when
         * both calls return a non-empty id_customer.
         */
        private String errorMessage = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);

                // Sends the customer that now holds shopLike. Its response is kept for the
                // listener.
                current = SSWebServices.current(activity, customer);
                if (current != null) {

                    String idCustomer = SSJSONUtils.getStringValue(current, "id_customer");
                    if (idCustomer.length() > 0) {

                        // Second call fetches the customer again; only its id_customer is checked.
                        JSONObject updateCustomer = SSWebServices.customer(activity);
                        if (updateCustomer != null) {

                            String idCustomerUpdate = SSJSONUtils.getStringValue(updateCustomer, "id_customer");
                            if (idCustomerUpdate.length() > 0) {
                                errorMessage = "";
                                // Posts the updated customer object with code 3 from the
                                // background thread.
                                EventBus.getDefault().post(new SSBusMessage(3, customer));
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // Any exception in either call ends as the same retry message.
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            // On failure the user stays on the list and can pick again.
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.mise_a_jour_des_donnees_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.mise_a_jour_des_donnees_impossible), errorMessage, "compte/profil/adresses/shop");
            } else {

                // The listener is optional; the fragment still goes back without it.
                if (onAdresseShopFragmentListener != null) {
                    onAdresseShopFragmentListener.selectedShop(SSAdresseShopFragment.this, customer, current);
                }
                activity.back(true);
            }
        }
    }
}
