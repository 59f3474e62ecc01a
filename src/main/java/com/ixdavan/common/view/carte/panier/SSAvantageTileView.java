/*
 * Shows one advantage as a tappable tile with a picture, a title and an on/off switch, and applies
 * or removes its discount on the server when tapped. loadWithAvantage fills the tile from a JSON
 * object. A tap flips avantageSelected, redraws the switch and tells the listener. It then starts
 * either ValiderTask with the advantage's voucher or RemoveReductionTask with the idDiscount set
 * from outside. Both tasks report in onPostExecute: on success they hand the server's JSON to the
 * listener and post it on the EventBus, and on failure they show an alert and put the switch back
 * to its state before the tap. The host Context must be a BaseActivity, since loaders and alerts
 * are shown through it.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSAvantageTileView extends LinearLayout {

    private final Context context;

    /**
     * Server id of the discount to remove; stays 0 until setIdDiscount is called, and
     * RemoveReductionTask sends whatever value it holds at the moment of the tap.
     */
    private int idDiscount = 0;

    private OnAvantageTileViewListener onAvantageTileViewListener;

    /**
     * Last object given to loadWithAvantage; its "voucher" key drives activateAction and the
     * object is passed back to the listener on every tap.
     */
    private JSONObject avantage;

    private ImageView avantagePictureImageView;
    private TextView avantageTitleTextView;
    private TextView avantageUseTextView;
    private ImageView avantageUseView;

    /**
     * Switch state shared by the tap handler and both tasks; the tasks overwrite it to undo a
     * failed tap.
     */
    private boolean avantageSelected = false;

    /*
     *
     * CONTRUCTOR
     *
     */

    public SSAvantageTileView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAvantageTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAvantageTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    /*
     *
     * GETTERS & SETTERS
     *
     */

    public JSONObject getAvantage() {
        return avantage;
    }

    public void setIdDiscount(int idDiscount) {
        this.idDiscount = idDiscount;
    }

    /**
     * Sets the switch without a tap: only the visuals change, and no listener call or server task
     * is started.
     */
    public void setAvantageSelected(boolean avantageSelected) {
        this.avantageSelected = avantageSelected;
        updateUseButton();
    }

    public void setOnAvantageTileViewListener(OnAvantageTileViewListener onAvantageTileViewListener) {
        this.onAvantageTileViewListener = onAvantageTileViewListener;
    }

    /*
     *
     * CONSTRUCT
     *
     */

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Returns early when no inflater is available, leaving every child view field unset.
        if (mInflater == null) {
            return;
        }

        // Inflated with attachToRoot true, so the layout's views become children of this tile and
        // are looked up through the returned root.
        View view = mInflater.inflate(R.layout.view_avantage_tile, this, true);

        LinearLayout avantageLayout = (LinearLayout) view.findViewById(R.id.avantageLayout);
        avantagePictureImageView = (ImageView) view.findViewById(R.id.avantagePictureImageView);
        avantageTitleTextView = (TextView) view.findViewById(R.id.avantageTitleTextView);
        avantageUseTextView = (TextView) view.findViewById(R.id.avantageUseTextView);
        avantageUseView = (ImageView) view.findViewById(R.id.avantageUseView);

        // The whole tile, not only the switch, is the tap target.
        avantageLayout.setOnClickListener(v -> useAction());
    }

    /*
     *
     * LOAD WITH AVANTAGE
     *
     */

    public void loadWithAvantage(JSONObject avantage) {
        // A null object is ignored and leaves the previous content and avantage in place.
        if (avantage == null) {
            return;
        }

        this.avantage = avantage;

        String name = SSJSONUtils.getStringValue(avantage, "name");
        avantageTitleTextView.setText(name);

        int idPicture = SSJSONUtils.getIntValue(avantage, "id_picture");

        // Only positive picture ids build a URL; for id 12 the result is the base image URL
        // followed by "/advantage-12-384x216/advantage.jpg". Zero or a missing id clears the image
        // so no earlier picture stays visible.
        if (idPicture > 0) {
            String urlString = SSUtils.getSSAppBaseImageUrl(context);
            urlString += "/advantage-";
            urlString += idPicture;
            urlString += "-384x216/";
            urlString += "advantage";
            urlString += ".jpg";

            Glide.with(context).load(urlString).into(avantagePictureImageView);
        } else {
            avantagePictureImageView.setImageBitmap(null);
        }

        // Redraws the switch from the current avantageSelected, which loadWithAvantage itself
        // never changes.
        updateUseButton();
    }

    /*
     *
     * UPDATE
     *
     */

    private void updateUseButton() {
        // Selected shows the "ajoute" text with a fully opaque on switch; unselected shows
        // "utiliser" with a half-transparent off switch.
        if (avantageSelected) {
            avantageUseTextView.setText(context.getString(R.string.ajoute));

            avantageUseView.setAlpha(1.0f);
            avantageUseView.setImageResource(R.drawable.ss_switch_on);
        } else {
            avantageUseTextView.setText(context.getString(R.string.utiliser));

            avantageUseView.setAlpha(0.5f);
            avantageUseView.setImageResource(R.drawable.ss_switch_off);
        }
    }

    /*
     *
     * USE AVANTAGE ACTION
     *
     */

    private void useAction() {
        // The state flips and is drawn before the server answers, so the switch reacts at once;
        // the tasks revert it later if the call fails.
        avantageSelected = !avantageSelected;
        updateUseButton();
        if (onAvantageTileViewListener != null) {
            // The listener hears the new state before the server call starts, so it sees the
            // request, not its result.
            onAvantageTileViewListener.use(this, avantage, avantageSelected);
        }
        if (avantageSelected) {
            activateAction();
        } else {
            removeAction();
        }
    }

    public void activateAction() {
        try {
            // An empty voucher shows an alert and turns the switch back off without any server
            // call; otherwise the loader is shown and stays up until ValiderTask reaches
            // onPostExecute.
            String voucher = SSJSONUtils.getStringValue(avantage, "voucher");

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
                avantageSelected = false;
                updateUseButton();
            }
        } catch (Exception e) {
            SSUtils.log("SSAvantageTileView", "Error onClickValider : " + e.getMessage());
        }
    }

    /**
     * Sends the stored idDiscount, not anything read from avantage, so setIdDiscount must have
     * been called for the tap to remove the intended discount.
     */
    public void removeAction() {
        try {
            RemoveReductionTask removeReductionTask = new RemoveReductionTask();
            removeReductionTask.setIdDiscount(idDiscount);
            removeReductionTask.startTask();
        } catch (Exception e) {
            SSUtils.log("SSAvantageTileView", "Error onClickValider : " + e.getMessage());
        }
    }

    /*
     *
     * VALIDER TASK
     *
     */

    private class ValiderTask extends SSAsyncTask {

        /**
         * Raw server response, kept so onPostExecute can hand it to the listener and the EventBus.
         */
        private JSONObject discount;
        /**
         * Stays null unless the matching discount entry has "force_cart_apear" equal to "1".
         */
        private JSONArray favoriteProductOfforedCategory;
        private String voucher;
        /**
         * Empty means success; any text here is shown in the alert and sent to tracking.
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
                // A null response and any exception both end in the generic retry message.
                discount = SSWebServices.discount(context, voucher);

                if (discount != null) {
                    String error = SSJSONUtils.getStringValue(discount, "error");

                    // A non-empty "error" from the server becomes the alert text as it is.
                    if (error.length() > 0) {
                        errorMessage = error;
                    } else {
                        JSONArray discounts = SSJSONUtils.getJSONArray(discount, "discounts");

                        if (discounts != null) {
                            // Looks for the entry whose "name" equals the voucher sent: for
                            // voucher "ABC" only an entry named exactly "ABC" is used. If none
                            // matches, or "discounts" is absent, errorMessage stays empty and the
                            // result counts as success.
                            for (int i = 0; i < discounts.length(); i++) {
                                JSONObject discountJSON = discounts.getJSONObject(i);
                                String name = SSJSONUtils.getStringValue(discountJSON, "name");

                                if (name.contentEquals(voucher)) {
                                    String force_cart_apear = SSJSONUtils.getStringValue(discountJSON, "force_cart_apear");

                                    if (force_cart_apear.contentEquals("1")) {
                                        // The free-product list is read from the top-level
                                        // response, not from the matching discount entry.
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

            // Failure path: after the alert the switch goes back to off, undoing the optimistic
            // tap.
            if (errorMessage.length() > 0) {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible),
                        errorMessage,
                        context.getString(R.string.ok),
                        null);

                // Reset view
                avantageSelected = false;
                updateUseButton();

                // Add failures are tracked under "panier/réduction", while remove failures below
                // use "panier/total".
                SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), errorMessage, "panier/réduction");
            } else {
                // On success the free-product choice is offered first, then the cart is reloaded,
                // then the response is broadcast with message code 1.
                if (favoriteProductOfforedCategory != null && onAvantageTileViewListener != null) {
                    onAvantageTileViewListener.selectFreeProduct(SSAvantageTileView.this, favoriteProductOfforedCategory);
                }

                if (onAvantageTileViewListener != null) {
                    onAvantageTileViewListener.loadCart(SSAvantageTileView.this, discount);
                }

                EventBus.getDefault().post(new SSBusMessage(1, discount));
            }
        }
    }

    /*
     *
     * REMOVE REDUCTION TASK
     *
     */

    private class RemoveReductionTask extends SSAsyncTask {

        /**
         * Own copy of the id, filled by setIdDiscount before startTask, so later changes to the
         * tile's field do not affect a running task.
         */
        private int idDiscount = 0;
        private JSONObject discountRemove;
        private String errorMessage = "";

        private void setIdDiscount(int idDiscount) {
            this.idDiscount = idDiscount;
        }

        /*
         *
         * DO TASK
         *
         */

        @Override
        protected Void doInBackground(Void... params) {
            try {
                discountRemove = SSWebServices.discountRemove(context, idDiscount);

                if (discountRemove != null) {
                    String error = SSJSONUtils.getStringValue(discountRemove, "error");

                    if (error.length() > 0) {
                        errorMessage = error;
                    }
                } else {
                    errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                SSUtils.log("SSAvantageTileView", "Error removeReduction : " + e.getMessage());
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
            // Success needs both an empty errorMessage and a non-null response; it reloads the
            // cart and broadcasts with message code 1 like an add.
            if (errorMessage.length() == 0 && discountRemove != null) {
                if (onAvantageTileViewListener != null) {
                    onAvantageTileViewListener.loadCart(SSAvantageTileView.this, discountRemove);
                }

                EventBus.getDefault().post(new SSBusMessage(1, discountRemove));
            } else {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible),
                        errorMessage,
                        context.getString(R.string.ok),
                        null);

                // Reset view
                avantageSelected = true;
                // Reverts the tap that turned the switch off, showing the advantage as applied
                // again.
                updateUseButton();

                SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), errorMessage, "panier/total");
            }
        }
    }

    /*
     *
     * INTERFACE
     *
     */

    public interface OnAvantageTileViewListener {
        /**
         * Called on every tap with the new state, before any server result is known.
         */
        void use(SSAvantageTileView avantageTileView, JSONObject avantage, boolean selected);

        /**
         * Called only after a successful add whose matching discount has "force_cart_apear" set to
         * "1".
         */
        void selectFreeProduct(SSAvantageTileView avantageTileView, JSONArray favoriteProductOfforedCategory);

        /**
         * Called after each successful add or remove with the raw server response.
         */
        void loadCart(SSAvantageTileView avantageTileView, JSONObject discount);
    }
}
