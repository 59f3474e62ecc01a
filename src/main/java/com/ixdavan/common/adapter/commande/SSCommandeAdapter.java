/*
 * Binds a list of order JSON objects to list rows, each showing the order's icon, number, date and
 * total, plus a horizontal strip of its products. getView reuses rows through a ViewHolder and
 * calls initializeViews. If the order already holds a "detail" array, initializeViews draws it
 * through loadProducts. Otherwise it starts a LoadProduitsTask, which fetches the order from the
 * web service, fills in each line from the local carte and then calls loadProducts on the main
 * thread. The adapter writes "show_products" and "detail" back into the shared order objects, so a
 * recycled row comes back in the same state without a second fetch.
 */
package com.ixdavan.common.adapter.commande;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.commande.SSProduitView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSCommandeAdapter extends BaseAdapter {
    // region Interface
    public interface OnCommandeAdapterListener {
        /**
         * Called from the reorder button with the order object that was bound to that row; only
         * reached when the order has a non-empty id_cart, because the button's layout is hidden
         * otherwise.
         */
        void repasserCommande(SSCommandeAdapter commandeAdapter, JSONObject commande);
        /**
         * Called when a product tile is tapped and the product could be resolved from the carte
         * for the current day and hour; when it cannot, the adapter shows an alert instead.
         */
        void selectProduit(SSCommandeAdapter commandeAdapter, SSProduit produit);
    }
    // endregion

    // region Members
    private boolean enableInvoice = false;
    /**
     * Used for inflation, strings, colours, DAO lookups and starting activities, so it must be
     * able to start activities directly.
     */
    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Shared with the caller, not copied: the adapter adds "show_products", "detail" and
     * "total_piece" keys to these objects, and getCount reads its size on every call.
     */
    private final List<JSONObject> commandes;
    /**
     * May stay null; the reorder and product-tap handlers check it before calling it.
     */
    private OnCommandeAdapterListener onCommandeAdapterListener;
    // endregion

    // region Constructor
    public SSCommandeAdapter(Context context, List<JSONObject> commandes) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.commandes = commandes;
    }
    // endregion

    // region Getters/Setters
    /**
     * Afficher le bouton de téléchargement de la facture dans le détail de la commande
     */
    public void setEnableInvoice(boolean enableInvoice) {
        // Read when rows are bound and again when the invoice button is tapped, so call
        // notifyDataSetChanged after changing it to refresh rows already on screen.
        this.enableInvoice = enableInvoice;
    }

    /**
     * Listener du tableau des commandes
     */
    public void setOnCommandeAdapterListener(OnCommandeAdapterListener onCommandeAdapterListener) {
        this.onCommandeAdapterListener = onCommandeAdapterListener;
    }
    // endregion

    // region Overrides
    @Override
    public int getCount() {
        // Count and items come straight from the shared list, so the caller must call
        // notifyDataSetChanged after changing the list.
        return this.commandes.size();
    }
    @Override
    public JSONObject getItem(int position) {
        return this.commandes.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list is reordered.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is nothing to recycle. Its ViewHolder is stored as
        // the tag, and the cast below relies on every convertView having one.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.adapter_commande, parent, false);
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        this.initializeViews(this.getItem(position), (ViewHolder) convertView.getTag(), position);

        return convertView;
    }

    /**
     * Rebinds every view of a possibly recycled row. Every branch sets visibility and text
     * explicitly, so no state from the previous order survives. The position is stored as a tag on
     * commandeLayout and commandeProduitsLayout; later the toggle button and the async task read
     * it to find out which order the row shows now.
     */
    private void initializeViews(JSONObject commande, ViewHolder viewHolder, int position) {
        // region Commande Layout
        viewHolder.commandeLayout.setTag(position);
        boolean is_web = SSJSONUtils.getBooleanValue(commande, "is_web");
        // Orders that are not web orders have no line detail. They get the shop background and a
        // fixed message. The detail button is made INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        if (!is_web) {
            viewHolder.commandeBackgroundImageView.setImageResource(R.drawable.ss_order_shop);
            viewHolder.commandeDetailButton.setVisibility(View.INVISIBLE);
            viewHolder.commandeRepasserLayout.setVisibility(View.GONE);
            viewHolder.commandeDetailSeparatorView.setVisibility(View.VISIBLE);
            viewHolder.commandeDetailTextView.setVisibility(View.VISIBLE);
            viewHolder.commandeDetailTextView.setText(this.context.getString(R.string.pas_de_details_pour_cette_commande));
        }
        else {
            viewHolder.commandeBackgroundImageView.setImageResource(R.drawable.ss_order_web);
            viewHolder.commandeDetailButton.setVisibility(View.VISIBLE);
            //---Le bouton repasser n'est disponible que si la commande est basée sur un panier----
            String id_cart = SSJSONUtils.getStringValue(commande,"id_cart");
            // An empty id_cart hides the reorder area. The detail text view stays visible but
            // blank, so the row keeps its height.
            if(id_cart.length() >0){
                viewHolder.commandeRepasserLayout.setVisibility(View.VISIBLE);
                viewHolder.commandeDetailTextView.setVisibility(View.GONE);
            }else{
                viewHolder.commandeRepasserLayout.setVisibility(View.GONE);
                viewHolder.commandeDetailTextView.setVisibility(View.VISIBLE);
                viewHolder.commandeDetailTextView.setText("");
            }
        }

        int vae = SSJSONUtils.getIntValue(commande, "vae");
        String origin = SSJSONUtils.getStringValue(commande, "origin");
        String canal = SSJSONUtils.getStringValue(commande, "canal");
        // Picks one of three icon-font glyphs. vae == 1 wins over everything else. Otherwise
        // origin "0" together with canal "WEB" picks the second glyph, and every other combination
        // gets the default. For example, vae 1 with origin "0" and canal "WEB" still shows the
        // first glyph.
        if (vae == 1) {
            viewHolder.commandePictoTextView.setText("\ue103");
        }
        else if (origin.contentEquals("0") && canal.contentEquals("WEB")) {
            viewHolder.commandePictoTextView.setText("\ue127");
        }
        else {
            viewHolder.commandePictoTextView.setText("\ue121");
        }

        String id_order = SSJSONUtils.getStringValue(commande, "id_order");
        // The localised template holds a {{0}} placeholder, which is replaced by the raw id_order
        // string.
        viewHolder.commandeNumeroTextView.setText(this.context.getResources().getString(R.string.commande_n_x).replace("{{0}}", id_order));

        String invoice_date = SSJSONUtils.getStringValue(commande, "invoice_date");
        // invoice_date is parsed with the yyyyMMddHHmmss template and shown with the duddMMyyyy
        // template. An empty date blanks the field so a recycled row does not keep the previous
        // date.
        if (invoice_date.length() > 0) {
            Date date = SSFormatters.date(this.context, invoice_date, SSFormattersTemplate.yyyyMMddHHmmss);
            viewHolder.commandeDateTextView.setText(SSFormatters.string(this.context, date, SSFormattersTemplate.duddMMyyyy));
        }
        else {
            viewHolder.commandeDateTextView.setText("");
        }
        // Builds a fresh rounded dark badge for the piece count on each bind. The text is cleared
        // here and filled only once loadProducts has summed the quantities.
        GradientDrawable commandeQuantiteTextViewBackgroundDrawable = new GradientDrawable();
        commandeQuantiteTextViewBackgroundDrawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_dark));
        commandeQuantiteTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 13));
        viewHolder.commandeQuantiteTextView.setBackground(commandeQuantiteTextViewBackgroundDrawable);
        viewHolder.commandeQuantiteTextView.setText("");
        // endregion

        // region Produits
        String total = SSJSONUtils.getStringValue(commande,"total_paid_real");
        // total_paid_real is preferred, and total_paid is used only when it is empty.
        if(total.length() == 0 ) {
            total = SSJSONUtils.getStringValue(commande,"total_paid");
        }
        // A zero or negative total shows nothing. A non-numeric or empty string throws during
        // parsing, is caught and also shows nothing. For example, "0.00" leaves the field blank,
        // while "12.5" is formatted by SSFormatters.prix.
        try {
            double price = Double.parseDouble(total);
            if (price > 0) {
                viewHolder.commandePrixTextView.setText(SSFormatters.prix(price));
            }
            else {
                viewHolder.commandePrixTextView.setText("");
            }
        } catch(Exception ex) {
            viewHolder.commandePrixTextView.setText("");
        }
        // The button's tag is the products layout, and that layout's tag is the current position.
        // At click time this chain finds the order the row shows now, not the one it showed when
        // the listener was made.
        viewHolder.commandeDetailButton.setTag(viewHolder.commandeProduitsLayout);
        // Flips the order's "show_products" flag and animates the change inside
        // commandeContentLayout. Expanding shows the product strip, hides the background image and
        // fades the detail text to alpha 0; collapsing reverses each step. Each visibility change
        // runs under its own 200 ms transition, an AutoTransition for the layout change followed
        // by a Fade for the image.
        viewHolder.commandeDetailButton.setOnClickListener(view -> {
            LinearLayout produitsLayout = (LinearLayout) view.getTag();
            int pos = (int) produitsLayout.getTag();
            if (produitsLayout.getVisibility() == View.VISIBLE) {
                SSJSONUtils.setValue(this.commandes.get(pos), "show_products", false);
                ((Button)view).setText(this.context.getString(R.string.afficher_le_detail));
                Transition autoTransition = new AutoTransition();
                autoTransition.setDuration(200);
                TransitionManager.beginDelayedTransition(viewHolder.commandeContentLayout, autoTransition);
                produitsLayout.setVisibility(View.GONE);

                Transition fadeTransition = new Fade();
                fadeTransition.setDuration(200);
                TransitionManager.beginDelayedTransition(viewHolder.commandeContentLayout, fadeTransition);
                viewHolder.commandeBackgroundImageView.setVisibility(View.VISIBLE);
                viewHolder.commandeDetailTextView.setAlpha(1);
            }
            else {
                SSJSONUtils.setValue(this.commandes.get(pos), "show_products", true);
                ((Button)view).setText(this.context.getString(R.string.masquer_le_detail));
                Transition autoTransition = new AutoTransition();
                autoTransition.setDuration(200);
                TransitionManager.beginDelayedTransition(viewHolder.commandeContentLayout, autoTransition);
                produitsLayout.setVisibility(View.VISIBLE);

                Transition fadeTransition = new Fade();
                fadeTransition.setDuration(200);
                TransitionManager.beginDelayedTransition(viewHolder.commandeContentLayout, fadeTransition);
                viewHolder.commandeBackgroundImageView.setVisibility(View.GONE);
                viewHolder.commandeDetailTextView.setAlpha(0);
            }
        });
        // Restores the expanded or collapsed look from the flag stored in the order, so scrolling
        // a row away and back keeps the user's choice.
        viewHolder.commandeBackgroundImageView.setVisibility(SSJSONUtils.getBooleanValue(commande, "show_products") ? View.GONE : View.VISIBLE);
        viewHolder.commandeDetailButton.setText(this.context.getString(SSJSONUtils.getBooleanValue(commande, "show_products") ? R.string.masquer_le_detail : R.string.afficher_le_detail));
        // endregion

        // region Footer
        viewHolder.commandeAideButton.setOnClickListener(view -> {
            // Reads the configured help link at tap time. A URL on the app's base URL or the site
            // host goes through the universal-link table: the first entry that converts it to a
            // non-empty deeplink is opened, and if none matches nothing happens. A URL in the app
            // scheme is opened directly. Any other non-empty URL does nothing. An empty setting
            // falls back to the customer-service deeplink.
            String commandeUnavailableInvoiceURL = SSSetupDAO.configuration(this.context, "_UNAVAILABLE_ORDER_INVOICE_REDIRECT_LINK_");
            if (commandeUnavailableInvoiceURL.length() > 0) {
                // Lien universel du site
                if (commandeUnavailableInvoiceURL.startsWith(SSUtils.getSSAppBaseUrl(this.context)) || commandeUnavailableInvoiceURL.startsWith("https://www.restaurant.example")) {
                    List<SSUniversalLink> universalLinks = SSSetupDAO.universalLinks(this.context);
                    for (SSUniversalLink universalLink : universalLinks) {
                        String deeplink = universalLink.matchAndConvert(commandeUnavailableInvoiceURL);
                        if ((deeplink != null) && (deeplink.length() > 0)) {
                            Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
                            universalLinkIntent.setData(Uri.parse(deeplink));
                            this.context.startActivity(universalLinkIntent);
                            break;
                        }
                    }
                }
                // Application Deeplink
                else if (commandeUnavailableInvoiceURL.startsWith("ixdavan:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(commandeUnavailableInvoiceURL));
                    this.context.startActivity(intent);
                }
            }
            else {
                // DeepLink service client sans paramètres
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
                deepLinkIntent.setData(Uri.parse("ixdavan://compte/service_client"));
                this.context.startActivity(deepLinkIntent);
            }
        });
        // Re-checks enableInvoice, has_invoice and invoice_url at tap time. It opens the URL as a
        // PDF with FLAG_ACTIVITY_NO_HISTORY, so the viewer does not stay in the back stack. With
        // no app able to show PDFs, ActivityNotFoundException is swallowed and the tap does
        // nothing.
        viewHolder.commandeFactureButton.setOnClickListener(view -> {
            boolean has_invoice1 = SSJSONUtils.getBooleanValue(commande, "has_invoice");
            String invoice_url1 = SSJSONUtils.getStringValue(commande, "invoice_url");
            if (this.enableInvoice && has_invoice1 && (invoice_url1.length() > 0)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(invoice_url1), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });

        boolean has_invoice = SSJSONUtils.getBooleanValue(commande, "has_invoice");
        String invoice_url = SSJSONUtils.getStringValue(commande, "invoice_url");
        // The invoice button and its separator are shown only when all three conditions hold.
        // Otherwise both are GONE, and the text colour is still switched so the button state
        // matches.
        if (this.enableInvoice && has_invoice && (invoice_url.length() > 0)) {
            viewHolder.commandeFooterSeparatorView.setVisibility(View.VISIBLE);
            viewHolder.commandeFactureButton.setVisibility(View.VISIBLE);
            viewHolder.commandeFactureButton.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_half_gray));
        }
        else {
            viewHolder.commandeFooterSeparatorView.setVisibility(View.GONE);
            viewHolder.commandeFactureButton.setVisibility(View.GONE);
            viewHolder.commandeFactureButton.setTextColor(ContextCompat.getColor(this.context, R.color.ss_very_light_gray));
        }
        // endregion

        // region Charger le détail de la commande
        viewHolder.commandeProduitsLayout.setVisibility(SSJSONUtils.getBooleanValue(commande, "show_products") ? View.VISIBLE : View.GONE);
        // Tags the products layout with the row's current position. LoadProduitsTask compares this
        // tag with its own position before touching the views.
        viewHolder.commandeProduitsLayout.setTag(position);
        // The detail text is kept but made transparent while products are expanded, which matches
        // the alpha the toggle button sets.
        viewHolder.commandeDetailTextView.setAlpha(SSJSONUtils.getBooleanValue(commande, "show_products") ? 0 : 1);

        // A non-empty "detail" array, either sent with the order or cached earlier by
        // LoadProduitsTask, is drawn at once. Otherwise a task is started. Binding the same row
        // again before the cache is written starts another fetch.
        JSONArray detail = SSJSONUtils.getJSONArray(commande, "detail");
        if (detail != null && detail.length() > 0) {
            this.loadProducts(detail, viewHolder.commandeLayout, viewHolder.commandeScrollView,viewHolder.commandeProduitsLayout, viewHolder.commandeQuantiteTextView,viewHolder.commandeDetailButton,viewHolder.commandeDetailSeparatorView,viewHolder.commandeDetailTextView,viewHolder.commandeRepasserLayout);
        }
        else {
            // The task gets the order object, its id and position, and every view it will update.
            // onPostExecute caches the fetched lines in the order and redraws only if the row
            // still shows this position.
            LoadProduitsTask loadProduitsTask = new LoadProduitsTask();
            loadProduitsTask.setCommande(commande);
            loadProduitsTask.setIdOrderParam(id_order);
            loadProduitsTask.setPosition(position);
            loadProduitsTask.setCommandeLayout(viewHolder.commandeLayout);
            loadProduitsTask.setCommandeDetailButton(viewHolder.commandeDetailButton);
            loadProduitsTask.setCommandeDetailSeparatorView(viewHolder.commandeDetailSeparatorView);
            loadProduitsTask.setCommandeDetailTextView(viewHolder.commandeDetailTextView);
            loadProduitsTask.setCommandeScrollView(viewHolder.commandeScrollView);
            loadProduitsTask.setCommandeRepasserLayout(viewHolder.commandeRepasserLayout);
            loadProduitsTask.setCommandePrixTextView(viewHolder.commandePrixTextView);
            loadProduitsTask.setCommandeQuantiteTextView(viewHolder.commandeQuantiteTextView);
            loadProduitsTask.setProduitsLayout(viewHolder.commandeProduitsLayout);
            loadProduitsTask.startTask();
        }
        // endregion

        // region Bouton repasser
        viewHolder.commandeRepasserButton.setTag(commande);
        // Reads the order from the button's tag, which is reset on each bind, so a recycled row
        // passes the order it shows now. Nothing happens while no listener is set.
        viewHolder.commandeRepasserButton.setOnClickListener(view ->{
            if(onCommandeAdapterListener != null){
                JSONObject commande1 = (JSONObject) view.getTag();
                onCommandeAdapterListener.repasserCommande(this,commande1);
            }
        });
        // endregion
    }

    // endregion

    private void loadProducts(JSONArray detail, LinearLayout commandeLayout,HorizontalScrollView commandeScrollView,LinearLayout produitsLayout, TextView commandeQuantiteTextView,Button commandeDetailButton,View commandeDetailSeparatorView,TextView commandeDetailTextView, RelativeLayout commandeRepasserLayout){
        // Runs after the current layout pass, so commandeLayout.getWidth() used for the margins is
        // already measured. It fills produitsLayout with one SSProduitView per line and puts the
        // summed quantities in the badge. An empty array hides the detail button and reorder area
        // and shows the detail text instead.
        produitsLayout.post(() -> {
            // Adds the raw "quantity" of every line. For example, lines with quantities 2, 1 and 3
            // show 6 in the badge.
            int totalPieces = 0;
            try {
                for (int j = 0; j < detail.length(); j++) {
                    JSONObject detail1 = detail.getJSONObject(j);
                    totalPieces = totalPieces + SSJSONUtils.getIntValue(detail1, "quantity");
                }
                // The layout may come from a recycled row that still holds another order's tiles,
                // so it is emptied before tiles are added.
                produitsLayout.removeAllViews();

                if (detail.length() > 0) {
                    commandeQuantiteTextView.setText(String.valueOf(totalPieces));
                    for (int x = 0; x <= detail.length() - 1; x++) {
                        JSONObject detailObject = detail.getJSONObject(x);
                            if (detailObject != null) {
                                SSProduitView view = new SSProduitView(this.context);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(this.context, 200), LinearLayout.LayoutParams.MATCH_PARENT);
                                // Every tile is 200 dp wide. A single tile gets a left margin of
                                // half the free width, which centres it. With exactly two tiles,
                                // the last one gets that amount as a right margin. For example, if
                                // commandeLayout is 1080 px wide and 200 dp gives 600 px, the
                                // margin is (1080 − 600) / 2 = 240 px.
                                layoutParams.setMargins(((detail.length() == 1) ? (commandeLayout.getWidth() - SSUtils.getValueInDP(this.context, 200)) / 2 : 0), 0, ((detail.length() == 2) && (x == detail.length() - 1)) ? (commandeLayout.getWidth() - SSUtils.getValueInDP(this.context, 200)) / 2 : 0, 0);
                                view.setLayoutParams(layoutParams);
                                // The line object goes in the tile's tag so the click handler can
                                // read its id_product.
                                view.setTag(detailObject);
                                view.setImageHeight(SSUtils.getValueInDP(this.context, 80));
                                view.setImageMarginTop(SSUtils.getValueInDP(this.context, 0));
                                view.setQuantiteMarginTop(SSUtils.getValueInDP(this.context, 0));
                                view.showMacaron(false);
                                view.loadProduit(detailObject);
                                // Looks the product up in the local carte for the current day,
                                // hour and date. If it is found and a listener is set, the
                                // listener gets it. If the product is unavailable at this time, or
                                // no listener is set, an alert with a single OK button is shown.
                                view.setOnClickListener(view1 -> {
                                    JSONObject produitJSONObject = (JSONObject) view1.getTag();

                                    int jour = SSGeolocation.shared().currentJour(this.context);
                                    int heure = SSGeolocation.shared().currentHeure(this.context);
                                    Date date = SSGeolocation.shared().currentDate(this.context);
                                    int id_produit1 = SSJSONUtils.getIntValue(produitJSONObject, "id_product");
                                    SSProduit produit = SSCarteDAO.produit(this.context, id_produit1, jour, heure, date);
                                    if (produit != null && onCommandeAdapterListener != null) {
                                        onCommandeAdapterListener.selectProduit(this, produit);
                                    }
                                    else {
                                        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
                                        alertDialog.setTitle(this.context.getString(R.string.action_impossible));
                                        alertDialog.setMessage(this.context.getString(R.string.ce_produit_n_est_pas_disponible_pour_cet_horaire));
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.context.getString(R.string.ok), (dialog, which) -> {
                                        });
                                        alertDialog.show();
                                    }
                                });
                            produitsLayout.addView(view);
                        }
                    }
                    // Posted a second time so the scroll runs after the new tiles are laid out.
                    // With two or more tiles, it scrolls to half of (width − 140 dp). For example,
                    // (1080 − 420) / 2 = 330 px.
                    produitsLayout.post(() -> {
                        if (detail.length() >= 2) {
                            commandeScrollView.scrollTo((commandeLayout.getWidth() - SSUtils.getValueInDP(this.context, 140)) / 2, 0);
                        }
                    });
                }
                else {
                    commandeDetailButton.setVisibility(View.INVISIBLE);
                    commandeRepasserLayout.setVisibility(View.GONE);
                    commandeDetailSeparatorView.setVisibility(View.VISIBLE);
                    commandeDetailTextView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                SSUtils.log("SSEncoursAdapter", "Error loadProducts : " + ex.getMessage());
            }
        });

    }

    // region AsyncTask
    private class LoadProduitsTask extends SSAsyncTask {
        /**
         * The order object shared with the adapter's list; onPostExecute writes the fetched
         * "detail" and "total_piece" into it.
         */
        private JSONObject commande;
        private LinearLayout commandeLayout;
        private Button commandeDetailButton;
        private TextView commandeDetailTextView;
        private View commandeDetailSeparatorView;
        /**
         * The position the row had when the task started; it is compared with the products
         * layout's tag to detect recycling.
         */
        private int position;
        private String idOrderParam;
        /**
         * Stays null unless the web service returns an order with a non-empty id_order and a
         * detail array. In that case it holds the rebuilt lines.
         */
        private JSONArray detail;
        private HorizontalScrollView commandeScrollView;
        private LinearLayout produitsLayout;
        /**
         * Pieces for the order: a line whose product is found counts product quantity × line
         * quantity, and other lines count their raw quantity. For example, a product of quantity 6
         * ordered twice adds 12.
         */
        private int totalPieces;
        /**
         * Taken from the fetched order, preferring total_paid_real over total_paid. It stays null
         * when the fetch fails, and parsing null in onPostExecute then blanks the price.
         */
        private String totalPrix;
        private RelativeLayout commandeRepasserLayout;
        private TextView commandePrixTextView;
        private TextView commandeQuantiteTextView;

        /**
         * Each setter must be called before startTask, because onPostExecute uses these views
         * without null checks beyond the surrounding catch.
         */
        @SuppressWarnings("unused")
        private void setCommande(JSONObject commande) {
            this.commande = commande;
        }
        @SuppressWarnings("unused")
        private void setIdOrderParam(String idOrderParam) {
            this.idOrderParam = idOrderParam;
        }
        @SuppressWarnings("unused")
        private void setPosition(int position) {
            this.position = position;
        }
        @SuppressWarnings("unused")
        private void setCommandeLayout(LinearLayout commandeLayout) {this.commandeLayout = commandeLayout;}
        @SuppressWarnings("unused")
        public void setCommandeDetailButton(Button commandeDetailButton) {this.commandeDetailButton = commandeDetailButton;}
        @SuppressWarnings("unused")
        public void setCommandeDetailSeparatorView(View commandeDetailSeparatorView) {this.commandeDetailSeparatorView = commandeDetailSeparatorView;}
        public void setCommandeDetailTextView(TextView commandeDetailTextView) {this.commandeDetailTextView = commandeDetailTextView;}
        public void setCommandeRepasserLayout(RelativeLayout commandeRepasserLayout) {this.commandeRepasserLayout = commandeRepasserLayout;}
        public void setCommandePrixTextView(TextView commandePrixTextView) {this.commandePrixTextView = commandePrixTextView;}
        public void setCommandeQuantiteTextView(TextView commandeQuantiteTextView) {this.commandeQuantiteTextView = commandeQuantiteTextView;}
        @SuppressWarnings("unused")
        private void setCommandeScrollView(HorizontalScrollView commandeScrollView) {this.commandeScrollView = commandeScrollView;}
        @SuppressWarnings("unused")
        private void setProduitsLayout(LinearLayout produitsLayout) {this.produitsLayout = produitsLayout;}

        /**
         * Runs off the main thread. It fetches the order, collects every non-empty id_product, and
         * loads the matching carte products in one call, keyed by the id string. It then rebuilds
         * the line array. Lines with a known product get its name, list picture URL and macaron
         * name. Other lines use product_name, plus the first picture whose types include
         * "productCover". Any exception ends the work early, and the lines rebuilt so far stay in
         * detail.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                //------ On récupère les détails de la commande dans le web service----------
                JSONObject commandeDetail = SSWebServices.order(context,idOrderParam);
                if(commandeDetail != null){
                    String id_order = SSJSONUtils.getStringValue(commandeDetail, "id_order");
                    if (id_order != null && id_order.length() > 0){
                        totalPrix = SSJSONUtils.getStringValue(commandeDetail,"total_paid_real");
                        if(totalPrix.length() == 0) {
                            totalPrix = SSJSONUtils.getStringValue(commandeDetail,"total_paid");
                        }
                        JSONArray details = SSJSONUtils.getJSONArray(commandeDetail, "detail");
                        if (details != null) {
                            JSONArray listeIdProduit = new JSONArray();
                            for(int j = 0 ; j < details.length() ; j++ ) {
                                JSONObject detail1 = details.getJSONObject(j);
                                String id_product = SSJSONUtils.getStringValue(detail1, "id_product");
                                if(id_product.length()>0){
                                    listeIdProduit.put(id_product);
                                }
                            }
                            //----Je parcours la liste de mes produits pour compléter les informations dont j'ai besoin pour les adapter des produits--
                            detail = new JSONArray();
                            totalPieces = 0;
                            HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(context,listeIdProduit);
                            for(int j = 0 ; j < details.length() ; j++ ) {
                                JSONObject detail1 = details.getJSONObject(j);
                                String id_product = SSJSONUtils.getStringValue(detail1, "id_product");
                                SSProduit produit = produits.get(id_product);
                                if(produit != null){
                                    SSJSONUtils.setValue(detail1, "nom", produit.getNom());
                                    SSJSONUtils.setValue(detail1, "picture", produit.pictureURL(context, SSPictureType.produitListe));
                                    SSJSONUtils.setValue(detail1, "macaron", produit.getMacaron().getNom());
                                    detail.put(detail1);

                                    String quantityStr = SSJSONUtils.getStringValue(detail1, "quantity");
                                    int quantity = 0;
                                    try {
                                        quantity = Integer.parseInt(quantityStr);
                                    }
                                    catch (Exception ignored) {}
                                    totalPieces = totalPieces + (produit.getQuantity() * quantity);

                                }else{
                                    String id_product1 = SSJSONUtils.getStringValue(detail1, "product_name");
                                    detail1.put("nom", id_product1);
                                    JSONArray pictures = SSJSONUtils.getJSONArray(detail1, "pictures");
                                    if(pictures != null){
                                        for(int k = 0 ; k < pictures.length() ; k++ ) {
                                            JSONObject picture = pictures.getJSONObject(k);
                                            String id_object_picture = SSJSONUtils.getStringValue(picture,"id_object_picture");
                                            JSONArray types = SSJSONUtils.getJSONArray(picture,"types");
                                            if(id_object_picture.length()>0 && types != null && types.toString().contains("\"productCover\"")){
                                                // A temporary SSProduit is built only to obtain the
                                                // list picture URL for that picture id. An id that
                                                // cannot be parsed falls back to 0.
                                                SSProduit produit1 = new SSProduit();
                                                int id_object_picture1 = 0;
                                                try {
                                                    id_object_picture1 = Integer.parseInt(id_object_picture);
                                                }catch (Exception ignored){
                                                }
                                                produit1.setPicture(id_object_picture1);
                                                SSJSONUtils.setValue(detail1, "picture", produit1.pictureURL(context, SSPictureType.produitListe));
                                                break;
                                            }
                                        }
                                    }
                                    detail.put(detail1);
                                    String quantiteStr = SSJSONUtils.getStringValue(detail1,"quantity");
                                    if(quantiteStr.length()>0) {
                                        // Unlike the known-product branch, a non-numeric quantity
                                        // here throws. The outer catch then stops the loop, and
                                        // the remaining lines are dropped.
                                        int quantite = Integer.parseInt(quantiteStr);
                                        totalPieces = totalPieces + quantite;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                return super.doInBackground(voids);
            }
            return super.doInBackground(voids);
        }

        /**
         * Runs on the main thread. The fetched lines are always cached in the order, whether or
         * not the row was recycled, so the next bind draws them without fetching. The views are
         * updated only when the products layout's tag still equals this task's position; otherwise
         * the row now shows another order.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                SSJSONUtils.setValue(commande, "detail", detail);
                SSJSONUtils.setValue(commande, "total_piece", String.valueOf(totalPieces));

                int positionProduitsLayout = (int) produitsLayout.getTag();
                if(position == positionProduitsLayout) {
                    try {
                        double price = Double.parseDouble(totalPrix);
                        if (price > 0) {
                            commandePrixTextView.setText(SSFormatters.prix(price));
                        }
                        else {
                            commandePrixTextView.setText("");
                        }
                    }
                    catch(Exception ex) {
                        commandePrixTextView.setText("");
                    }
                    if (detail != null) {
                        // A null detail, from a failed fetch, leaves the strip untouched. A
                        // non-null but empty array goes to loadProducts, which switches the row to
                        // its no-detail look.
                        loadProducts(detail, commandeLayout, commandeScrollView, produitsLayout, commandeQuantiteTextView, commandeDetailButton, commandeDetailSeparatorView, commandeDetailTextView,commandeRepasserLayout);
                    }
                }
            } catch (Exception ex) {
                SSUtils.log("SSEncoursAdapter", "Error LoadProduitsTask : " + ex.getMessage());
            }
        }
    }
    // endregion

    // region ViewHolder
    @SuppressWarnings("unused")
    protected static class ViewHolder {
        private final LinearLayout commandeLayout;
        private final RelativeLayout commandeContentLayout;
        private final ImageView commandeBackgroundImageView;
        private final TextView commandePictoTextView;
        private final TextView commandeNumeroTextView;
        private final TextView commandeDateTextView;
        private final Button commandeDetailButton;
        private final View commandeDetailSeparatorView;
        private final TextView commandeDetailTextView;
        private final HorizontalScrollView commandeScrollView;
        private final LinearLayout commandeProduitsLayout;
        private final RelativeLayout commandeRepasserLayout;
        private final Button commandeRepasserButton;
        private final TextView commandeQuantiteTextView;
        private final TextView commandePrixTextView;
        private final Button commandeAideButton;
        private final View commandeFooterSeparatorView;
        private final Button commandeFactureButton;

        /**
         * Looks up every child view once at inflation, so rebinding a recycled row needs no
         * findViewById calls. Each id must exist in adapter_commande, because the fields are used
         * without null checks.
         */
        public ViewHolder(View convertView) {
            this.commandeLayout = convertView.findViewById(R.id.commandeLayout);
            this.commandeContentLayout = convertView.findViewById(R.id.commandeContentLayout);
            this.commandeBackgroundImageView = convertView.findViewById(R.id.commandeBackgroundImageView);
            this.commandePictoTextView = convertView.findViewById(R.id.commandePictoTextView);
            this.commandeNumeroTextView = convertView.findViewById(R.id.commandeNumeroTextView);
            this.commandeDateTextView = convertView.findViewById(R.id.commandeDateTextView);
            this.commandeDetailButton = convertView.findViewById(R.id.commandeDetailButton);
            this.commandeDetailSeparatorView = convertView.findViewById(R.id.commandeDetailSeparatorView);
            this.commandeDetailTextView = convertView.findViewById(R.id.commandeDetailTextView);
            this.commandeScrollView = convertView.findViewById(R.id.commandeScrollView);
            this.commandeProduitsLayout = convertView.findViewById(R.id.commandeProduitsLayout);
            this.commandeRepasserLayout = convertView.findViewById(R.id.commandeRepasserLayout);
            this.commandeRepasserButton = convertView.findViewById(R.id.commandeRepasserButton);
            this.commandeQuantiteTextView = convertView.findViewById(R.id.commandeQuantiteTextView);
            this.commandePrixTextView = convertView.findViewById(R.id.commandePrixTextView);
            this.commandeAideButton = convertView.findViewById(R.id.commandeAideButton);
            this.commandeFooterSeparatorView = convertView.findViewById(R.id.commandeFooterSeparatorView);
            this.commandeFactureButton = convertView.findViewById(R.id.commandeFactureButton);
        }
    }
    // endregion

}
