/*
 * Lets the user pick one advantage from a non-cyclic wheel and apply its voucher to the cart with
 * a validate button. loadWithAvantages fills the wheel with each advantage's name in array order,
 * so the wheel's current index also indexes the stored JSONArray. validerAction reads the voucher
 * at that index and starts ValiderTask. On success the task notifies the listener, posts the
 * response on the EventBus and closes the popup through the host BaseActivity; on failure it shows
 * an alert and logs a tracking event.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSAvantageView extends LinearLayout {

    private final Context context;

    private OnAvantageViewListener onAvantageViewListener;

    /**
     * Kept from the last non-null load so validerAction can map the wheel index back to the full
     * JSON object.
     */
    private JSONArray avantages;

    private WheelView avantageWheelView;

    /**
     * Reused list of names, cleared on each load so items from an earlier array do not remain.
     */
    private final List<String> avantageItems = new ArrayList<>();

    /*
     *
     * CONTRUCTOR
     *
     */

    public SSAvantageView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAvantageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAvantageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    /*
     *
     * GETTERS & SETTERS
     *
     */

    public void setOnAvantageViewListener(OnAvantageViewListener onAvantageViewListener) {
        this.onAvantageViewListener = onAvantageViewListener;
    }

    /*
     *
     * CONSTRUCT
     *
     */

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {
            return;
        }

        View view = mInflater.inflate(R.layout.view_avantage, this, true);

        avantageWheelView = (WheelView) view.findViewById(R.id.avantageWheelView);
        Button avantageValiderButton = (Button) view.findViewById(R.id.avantageValiderButton);

        // Wider line spacing and no wrap-around: scrolling stops at the first and last names.
        avantageWheelView.setLineSpacingMultiplier(2.20f);
        avantageWheelView.setCyclic(false);
        avantageWheelView.setTextColorCenter(Color.BLACK);
        avantageWheelView.setTypeface(SSFonts.getHelveticaneue(context));

        avantageValiderButton.setOnClickListener(v -> validerAction());

        // Screen tracking fires once per construction, not when the wheel is filled.
        SSTracking.trackScreen(context, "panier", "avantages", true);
    }

    /*
     *
     * LOAD WITH AVANTAGES
     *
     */

    public void loadWithAvantages(JSONArray avantages) {
        // A null array is ignored and keeps the previous wheel content.
        if (avantages == null) {
            return;
        }

        this.avantages = avantages;

        try {
            avantageItems.clear();
            // One name is added per entry in array order, whatever getStringValue returns, which
            // keeps wheel indexes aligned with avantages.
            for (int i = 0; i < avantages.length(); i++) {
                JSONObject avantage = avantages.getJSONObject(i);

                avantageItems.add(SSJSONUtils.getStringValue(avantage, "name"));
            }

            // If reading an entry throws, this line is skipped; the wheel keeps its old adapter
            // while avantageItems holds a partial list.
            avantageWheelView.setAdapter(new ArrayWheelAdapter<>(avantageItems));
        } catch (Exception e) {
            SSUtils.log("SSAvantageView", "Error loadWithAvantages : " + e.getMessage());
        }
    }

    /*
     *
     * VALIDER ACTION
     *
     */

    public void validerAction() {
        try {
            // The current wheel index picks the object in avantages; before any load, avantages is
            // null and the resulting exception is caught and logged below.
            JSONObject avantage = avantages.getJSONObject(avantageWheelView.getCurrentItem());

            String voucher = SSJSONUtils.getStringValue(avantage, "voucher");

            // An empty voucher shows the generic retry alert and leaves the popup open without a
            // server call.
            if (voucher.length() > 0) {
                ((BaseActivity) context).showLoader(true);
                ValiderTask validerTask = new ValiderTask();
                validerTask.setVoucher(voucher);
                validerTask.startTask();
            } else {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible),
                        context.getString(R.string.veuillez_reessayer_ulterieurement),
                        context.getString(R.string.ok),
                        null);
            }
        } catch (Exception e) {
            SSUtils.log("SSAvantageView", "Error onClickValider : " + e.getMessage());
        }
    }

    /*
     *
     * VALIDER TASK
     *
     */

    private class ValiderTask extends SSAsyncTask {

        /**
         * Raw server response, handed to the listener and the EventBus on success.
         */
        private JSONObject discount;
        /**
         * Stays null unless the matched discount entry has "force_cart_apear" equal to "1".
         */
        private JSONArray favoriteProductOfforedCategory;
        private String voucher;
        /**
         * Empty means success; any text is shown in the alert and sent to tracking.
         */
        private String errorMessage = "";

        private void setVoucher(String voucher) {
            this.voucher = voucher;
        }

        /*
         *
         * DO TASK
         *
         */

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A null response or any exception sets the generic retry message.
                discount = SSWebServices.discount(context, voucher);

                if (discount != null) {
                    String error = SSJSONUtils.getStringValue(discount, "error");

                    if (error.length() > 0) {
                        errorMessage = error;
                    } else {
                        JSONArray discounts = SSJSONUtils.getJSONArray(discount, "discounts");

                        if (discounts != null) {
                            // Only the entry whose "name" equals the voucher is read; when none
                            // matches, or the array is absent, the call still counts as success.
                            for (int i = 0; i < discounts.length(); i++) {
                                JSONObject discountJSON = discounts.getJSONObject(i);
                                String name = SSJSONUtils.getStringValue(discountJSON, "name");

                                if (name.contentEquals(voucher)) {
                                    String force_cart_apear = SSJSONUtils.getStringValue(discountJSON, "force_cart_apear");

                                    if (force_cart_apear.contentEquals("1")) {
                                        // Taken from the top-level response, not from the matched
                                        // entry.
                                        favoriteProductOfforedCategory = SSJSONUtils.getJSONArray(discount, "favorite_product_offored_category");
                                    }
                                    return null;
                                }
                            }
                        }
                    }
                } else {
                    errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return null;
        }

        /*
         *
         * TERMINATE TASK
         *
         */

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ((BaseActivity) context).showLoader(false);

            // On failure the popup is not hidden; only the alert and the tracking event follow.
            if (errorMessage.length() > 0) {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible),
                        errorMessage,
                        context.getString(R.string.ok),
                        null);

                SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), errorMessage, "panier/réduction");
            } else {
                // The free-product choice is offered before the cart reload and the broadcast, and
                // the popup is hidden last.
                if (favoriteProductOfforedCategory != null && onAvantageViewListener != null) {
                    onAvantageViewListener.selectFreeProduct(SSAvantageView.this, favoriteProductOfforedCategory);
                }

                if (onAvantageViewListener != null) {
                    onAvantageViewListener.loadCart(SSAvantageView.this, discount);
                }

                EventBus.getDefault().post(new SSBusMessage(1, discount));
                ((BaseActivity) context).hidePopupView();
            }
        }
    }

    /*
     *
     * INTERFACE
     *
     */

    public interface OnAvantageViewListener {
        /**
         * Called only on success when the matched discount has "force_cart_apear" equal to "1".
         */
        void selectFreeProduct(SSAvantageView avantageView, JSONArray favoriteProductOfforedCategory);
        /**
         * Called on each successful validation with the raw server response.
         */
        void loadCart(SSAvantageView avantageView, JSONObject discount);
    }
}
