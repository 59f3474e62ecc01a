/*
 * Displays one cart line and lets the user change its quantity before sending that change to the
 * server. loadProduit fills the image, name, quantity and price from a cart-line JSON object and
 * decides whether the plus control is active. The minus and plus clicks go to quantiteAction,
 * which only changes the shown quantity and a prorated price. The button calls actualiserAction,
 * which runs ActualiserTask off the click: it adds the quantity difference, deletes the whole line
 * for cross-selling or VOD products, or reopens the product screen. Results reach the listener and
 * EventBus as an SSBusMessage with code 1, and the context is always cast to BaseActivity.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSQuantityView extends LinearLayout {
    
    private final Context context;
    private ImageView quantityProduitImageView;
    private TextView quantityNomTextView;
    private TextView quantityQuantityTextView;
    private TextView quantityPrixTextView;
    private Button quantityActualiserButton;
    private RelativeLayout quantityPlusLayout;
    /**
     * Cart line JSON set by loadProduit; quantiteAction and actualiserAction read it, so
     * loadProduit must run first.
     */
    private JSONObject produit;
    /**
     * Both flags are set only inside loadProduit and then steer the button labels, the plus
     * control and the branch ActualiserTask takes.
     */
    private boolean isVodProduct = false;
    private boolean isActiveCrossSelling = false;
    private OnQuantityViewListener onQuantityViewListener;

    /**
     * The listener's loadCart is invoked from the task's doInBackground with the server's cart
     * result, before onPostExecute runs.
     */
    public void setOnQuantityViewListener(OnQuantityViewListener listener) {onQuantityViewListener=listener;}

    public interface OnQuantityViewListener {
        /**
         * synchronise le panier
         */
        void loadCart(SSQuantityView v, JSONObject result);
    }

    /**
     * Every constructor keeps the context and inflates the layout through construct; the context
     * must be a BaseActivity because later code casts it.
     */
    public SSQuantityView(Context c) {

        super(c);
        this.context=c;
        construct();
    }
    public SSQuantityView(Context c, AttributeSet a) {

        super(c,a);
        this.context=c;
        construct();
    }
    public SSQuantityView(Context c, AttributeSet a, int d) {

        super(c,a,d);
        this.context=c;
        construct();
    }

    /**
     * Inflates view_quantity into this layout and wires the controls; the minus and plus handlers
     * parse their step from the view tag as an int, so those tags must hold numeric strings.
     */
    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {return;}
        View view = mInflater.inflate(R.layout.view_quantity, this,true);
        
        quantityProduitImageView = view.findViewById(R.id.quantityProduitImageView);
        quantityNomTextView = view.findViewById(R.id.quantityNomTextView);
        TextView quantityMoinsTextView = view.findViewById(R.id.quantityMoinsTextView);
        quantityQuantityTextView = view.findViewById(R.id.quantityQuantityTextView);
        RelativeLayout quantityMoinsLayout = view.findViewById(R.id.quantityMoinsLayout);
        quantityPlusLayout = view.findViewById(R.id.quantityPlusLayout);
        TextView quantityPlusTextView = view.findViewById(R.id.quantityPlusTextView);
        quantityPrixTextView = view.findViewById(R.id.quantityPrixTextView);
        quantityActualiserButton = view.findViewById(R.id.quantityActualiserButton);

        // Only the minus listener is fixed here; the plus listener depends on the product and is
        // attached or removed in loadProduit and quantiteAction.
        quantityMoinsLayout.setOnClickListener((View v) -> {
            String tag = (String) v.getTag();
            quantiteAction(Integer.parseInt(tag));
        });

        // Minus and plus get the same outlined shape: transparent fill, 1 dp stroke, 13 dp corner
        // radius.
        GradientDrawable quantityMoinsTextViewBackgroundDrawable = new GradientDrawable();
        quantityMoinsTextViewBackgroundDrawable.setColor(Color.TRANSPARENT);
        quantityMoinsTextViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(context,1), ContextCompat.getColor(context,R.color.ss_color_medium));
        quantityMoinsTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context,13));
        quantityMoinsTextView.setBackground(quantityMoinsTextViewBackgroundDrawable);

        GradientDrawable quantityPlusTextViewBackgroundDrawable = new GradientDrawable();
        quantityPlusTextViewBackgroundDrawable.setColor(Color.TRANSPARENT);
        quantityPlusTextViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(context,1), ContextCompat.getColor(context,R.color.ss_color_medium));
        quantityPlusTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context,13));
        quantityPlusTextView.setBackground(quantityPlusTextViewBackgroundDrawable);

        quantityActualiserButton.setOnClickListener((View v) -> actualiserAction());
    }

    public void loadProduit(JSONObject p) {

        produit = p;

        // An empty picture clears the image rather than leaving a previously loaded one in place.
        String picture = SSJSONUtils.getStringValue(produit,"picture");
        if (picture.length()>0) {
            Glide.with(context).load(picture).fitCenter().into(quantityProduitImageView);
        }
        else {
            quantityProduitImageView.setImageDrawable(null);
        }

        String nom = SSJSONUtils.getStringValue(produit,"nom");
        quantityNomTextView.setText(nom);

        int quantity = SSJSONUtils.getIntValue(produit,"quantity");
        quantityQuantityTextView.setText(String.valueOf(quantity));

        // total_price_ttc is parsed as a double, so a non-numeric value throws
        // NumberFormatException out of loadProduit.
        String prix = SSJSONUtils.getStringValue(produit,"total_price_ttc");
        quantityPrixTextView.setText(SSFormatters.prix(Double.parseDouble(prix)));

        // The VOD product id comes from configuration; if the setting is absent or not numeric it
        // stays 0, and only a product whose id reads as 0 then matches.
        int idVodProduct = 0;
        try {
            idVodProduct = Integer.parseInt(SSSetupDAO.configuration(context,"_VOD_PRODUCT_ID_"));
        } catch (Exception ignore) {}
        int idProduct = SSJSONUtils.getIntValue(produit,"id_product");

        // A VOD line can only be lowered: plus is dimmed to 0.4 and loses its click listener.
        if (idProduct==idVodProduct) {
            quantityPlusLayout.setAlpha(0.4f);
            quantityPlusLayout.setOnClickListener(null);
            isVodProduct=true;
        }
        else {

            // The line counts as cross-selling if it carries accompaniments; otherwise, for a
            // positive id, SSCarteDAO decides.
            JSONArray accompagnements = SSJSONUtils.getJSONArray(produit,"accompagnements");

            if (accompagnements!=null && accompagnements.length()>0) {
                isActiveCrossSelling = true;
            }
            else if (idProduct>0) {
                isActiveCrossSelling = SSCarteDAO.isActiveCrossSelling(context,idProduct);
            }

            // Cross-selling lines cannot be raised here, and the button reads MODIFIER because an
            // unchanged quantity leads to the product screen.
            if (isActiveCrossSelling) {
                quantityPlusLayout.setAlpha(0.4f);
                quantityPlusLayout.setOnClickListener(null);
                quantityActualiserButton.setText(context.getString(R.string.modifier).toUpperCase(Locale.getDefault()));
            }
            else {
                quantityPlusLayout.setAlpha(1.0f);
                quantityPlusLayout.setOnClickListener((View v) -> {
                    String tag = (String) v.getTag();
                    quantiteAction(Integer.parseInt(tag));
                });
            }
        }
    }

    /**
     * Changes only what is shown; nothing reaches the server until actualiserAction. The price is
     * prorated from the line total: with quantity 2 and total 10.00, pressing plus gives 3 × 10.00
     * / 2 = 15.00.
     */
    public void quantiteAction(int diff) {

        int quantite = Integer.parseInt(quantityQuantityTextView.getText().toString());
        // Stops a -1 step at zero, so the shown quantity never goes below 0 through the minus
        // control.
        if (quantite==0 && diff==-1) {return;}

        quantite+=diff;
        quantityQuantityTextView.setText(String.valueOf(quantite));

        int quantity = SSJSONUtils.getIntValue(produit,"quantity");
        String prix = SSJSONUtils.getStringValue(produit,"total_price_ttc");
        double nouveauPrix = ((double) quantite*Double.parseDouble(prix)/(double) quantity);

        quantityPrixTextView.setText(SSFormatters.prix(nouveauPrix));

        // The label follows the outcome: SUPPRIMER at zero, otherwise MODIFIER for cross-selling
        // or ACTUALISER.
        if (quantite==0) {
            quantityActualiserButton.setText(context.getString(R.string.supprimer).toUpperCase());
        }
        else {
            if (isActiveCrossSelling) {
                quantityActualiserButton.setText(context.getString(R.string.modifier).toUpperCase());
            }
            else {
                quantityActualiserButton.setText(context.getString(R.string.actualiser).toUpperCase());
            }
        }

        // For cross-selling, plus is enabled only at zero. For example, 1 minus gives 0 and
        // enables plus; plus then gives 1 and disables it again.
        if (isActiveCrossSelling) {

            if (quantite==0) {
                quantityPlusLayout.setAlpha(1.0f);
                quantityPlusLayout.setOnClickListener((View v) -> {
                    String tag = (String) v.getTag();
                    quantiteAction(Integer.parseInt(tag));
                });
            }
            else {
                quantityPlusLayout.setAlpha(0.4f);
                quantityPlusLayout.setOnClickListener(null);
            }
        }
    }

    /**
     * Shows the loader and hands the displayed quantity, as text, to the task; onPostExecute hides
     * the loader.
     */
    public void actualiserAction() {

        ((BaseActivity) context).showLoader(true);

        ActualiserTask actualiserTask = new ActualiserTask();
        actualiserTask.setQuantity(quantityQuantityTextView.getText().toString());
        actualiserTask.startTask();
    }

    private class ActualiserTask extends SSAsyncTask {

        private String quantity = "";
        private int diff;
        private boolean taskResult = false;
        /**
         * When both produitMutable and product are set, onPostExecute opens the product screen
         * instead of closing the popup.
         */
        private JSONObject produitMutable;
        private SSProduit product;
        private SSProduit taskProduit;
        private JSONArray selectedAccompagnements;

        private void setQuantity(String quantity) {this.quantity=quantity;}

        /**
         * Branches on diff, the shown quantity minus the line's quantity. Original 2 and shown 5
         * gives diff 3. Unchanged quantity on a non-cross-selling line simply succeeds.
         */
        protected Void doInBackground(Void... nothing) {

            try {

                int quantite = Integer.parseInt(quantity);
                String idProduct = SSJSONUtils.getStringValue(produit,"id_product");
                String idCartProduct = SSJSONUtils.getStringValue(produit,"id_cart_product");
                int quantity = SSJSONUtils.getIntValue(produit,"quantity");
                selectedAccompagnements = SSJSONUtils.getJSONArray(produit,"accompagnements");
                diff = quantite - quantity;

                // An unchanged cross-selling line with accompaniments is reopened for editing
                // rather than sent to the server.
                if (diff==0) {
                    if (isActiveCrossSelling && selectedAccompagnements!=null) {
                        int currentJour = SSGeolocation.shared().currentJour(context);
                        int currentHeure = SSGeolocation.shared().currentHeure(context);
                        Date currentDate = SSGeolocation.shared().currentDate(context);
                        int idProductInt = 0;
                        try {
                            idProductInt = Integer.parseInt(idProduct);
                        } catch (Exception ignore) {}

                        if (idProductInt>0) {
                            // The product is loaded for the current day, hour and date from
                            // SSGeolocation; if it is null, taskResult stays false and an error
                            // dialog follows.
                            product = SSCarteDAO.produit(context,idProductInt,currentJour,currentHeure,currentDate);
                            if (product!=null) {
                                // The copy, without quantity and deposit, is handed to the product
                                // screen as the line to delete.
                                produitMutable = new JSONObject(produit.toString());
                                produitMutable.remove("quantity");
                                produitMutable.remove("deposit");
                            }
                        }
                    }
                    else {
                        taskResult = true;
                    }
                    return null;
                }
                else {

                    // For cross-selling and VOD lines, any change deletes the whole line through
                    // cartDelete, whatever the new quantity.
                    if (isActiveCrossSelling || isVodProduct) {

                        // A copy made through toString, so removing quantity and deposit
                        // leaves the view's product untouched.
                        JSONObject produitMutable = new JSONObject(produit.toString());
                        produitMutable.remove("quantity");
                        produitMutable.remove("deposit");
                        JSONObject result = SSWebServices.cartDelete(context,produitMutable);

                        if (result != null) {

                            if (onQuantityViewListener != null) {onQuantityViewListener.loadCart(SSQuantityView.this, result);}

                            EventBus eventBus = EventBus.getDefault();
                            eventBus.post(new SSBusMessage(1, result));

                            JSONArray idsProduits = new JSONArray();
                            idsProduits.put(idProduct);

                            // taskProduit is looked up only for tracking; if it is missing,
                            // tracking is skipped but the result still counts as success.
                            HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(context, idsProduits);
                            taskProduit = produits.get(idProduct);
                            taskResult = true;
                            return null;
                        }
                    }
                    else {

                        // Other products send just the difference to cartAdd: going from 2 to 5
                        // sends quantity 3, and going from 5 to 2 sends -3.
                        JSONObject params = new JSONObject();
                        SSJSONUtils.setValue(params,"id_product",idProduct);
                        SSJSONUtils.setValue(params,"id_cart_product",idCartProduct);
                        SSJSONUtils.setValue(params,"quantity",diff);

                        JSONObject result = SSWebServices.cartAdd(context,params);

                        if (result != null) {

                            if (onQuantityViewListener != null) {onQuantityViewListener.loadCart(SSQuantityView.this, result);}

                            JSONArray idsProduits = new JSONArray();
                            idsProduits.put(idProduct);

                            HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(context, idsProduits);
                            taskProduit = produits.get(idProduct);

                            EventBus eventBus = EventBus.getDefault();
                            eventBus.post(new SSBusMessage(1, result));

                            taskResult = true;
                            return null;
                        }
                    }
                }
            }
            catch (Exception ignore) {}

            // Reached on a null server result or after any exception, with taskResult still false,
            // which leads to the error dialog.
            return null;
        }

        /**
         * Runs after doInBackground and chooses among three outcomes: open the product screen,
         * close the popup after success, or show an error.
         */
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            ((BaseActivity) context).showLoader(false);

            if (product!=null && produitMutable!=null) {

                // Custom boxes open SSCustomBoxFragment and other products open SSProduitFragment;
                // both receive the chosen accompaniments and the line to delete.
                if (SSCarteDAO.isCustomBox(context,product.getIdProduit())) {

                    SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                    customBoxFragment.setCategorie(null);
                    customBoxFragment.setProduit(product);
                    customBoxFragment.setSelectedAccompagnements(selectedAccompagnements);
                    customBoxFragment.setProduitToDelete(produitMutable);
                    ((BaseActivity) context).addFragmentToBackStack(customBoxFragment,true,true);
                }
                else {

                    SSProduitFragment produitFragment = new SSProduitFragment();
                    produitFragment.setCategorie(null);
                    produitFragment.setProduit(product);
                    produitFragment.setSelectedAccompagnements(selectedAccompagnements);
                    produitFragment.setProduitToDelete(produitMutable);
                    ((BaseActivity) context).addFragmentToBackStack(produitFragment,true,true);
                }

                SSTracking.trackViewItem(context,product,null);
                ((BaseActivity) context).hidePopupView();
            }
            else {

                // On success the tracked quantity change is diff, which is 0 for an unchanged
                // line.
                if (taskResult) {
                    if (taskProduit!=null) {
                        SSTracking.trackQuantityItem(context,taskProduit,null,diff);
                    }
                    ((BaseActivity) context).hidePopupView();
                }
                else {
                    ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible),context.getString(R.string.veuillez_reessayer_ulterieurement),context.getString(R.string.ok),null);
                    SSTracking.trackEvent(context,"erreur",context.getString(R.string.action_impossible),context.getString(R.string.veuillez_reessayer_ulterieurement),"panier/total");
                }
            }
        }
    }
}
