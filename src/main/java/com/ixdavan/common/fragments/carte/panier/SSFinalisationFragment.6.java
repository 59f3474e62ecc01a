package com.ixdavan.common.fragments.carte.panier;

import android.os.Bundle;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the customer and Edenred state for this screen; its background tasks call SSWebServices
 * and publish results through EventBus messages.
 */
public class SSFinalisationFragment extends SSFragmentParent {
    private JSONObject customer;
    /**
     * Starts as an empty object rather than null until one of the Edenred tasks replaces it.
     */
    private JSONObject edenredCustomer = new JSONObject();
    /**
     * Empty until a token is obtained.
     */
    private String reCaptchaToken = "";

    // - Inner classes

    private class LivraisonSansContactTask extends SSAsyncTask {
        private String livraisonSansContactId;
        private boolean remove = false;
        private boolean taskResult = false;

        private void setLivraisonSansContactId(String livraisonSansContactId) {
            this.livraisonSansContactId = livraisonSansContactId;
        }

        public void setRemove(boolean remove) {
            this.remove = remove;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception leaves taskResult false, which shows the retry alert.
            try {
                JSONObject product = new JSONObject();
                SSJSONUtils.setValue(product, "id_product", livraisonSansContactId);
                if (remove) {
                    // On removal the same id is sent as both id_product and id_cart_product, with
                    // zeroed prices, no discount and an empty accompagnements array.
                    SSJSONUtils.setValue(product, "id_cart_product", livraisonSansContactId);
                    SSJSONUtils.setValue(product, "id_cart_discount", 0);
                    SSJSONUtils.setValue(product, "total_price_ttc", "0");
                    SSJSONUtils.setValue(product, "total_cart_price_ht_without_accompagnements", "0");
                    SSJSONUtils.setValue(product, "total_cart_price_ttc_without_accompagnements", "0");
                    SSJSONUtils.setValue(product, "price_ttc", "0.00");
                    SSJSONUtils.setValue(product, "is_product_express", false);
                    SSJSONUtils.setValue(product, "total_price_ht", "0");
                    SSJSONUtils.setValue(product, "accompagnements", new JSONArray());
                } else {
                    SSJSONUtils.setValue(product, "quantity", 1);
                }

                JSONObject cartJSON;
                if (remove) {
                    cartJSON = SSWebServices.cartDelete(activity, product);
                } else {
                    cartJSON = SSWebServices.cartAdd(activity, product);
                }

                if (cartJSON != null) {
                    EventBus bus = EventBus.getDefault();
                    // Code 1 carries cart JSON; the other tasks in this class use the same code
                    // after changing the cart.
                    bus.post(new SSBusMessage(1, cartJSON));
                    taskResult = true;
                } else {
                    taskResult = false;
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (taskResult) {
                // Only on success: the switch goes on after an add and off after a removal, and a
                // failure leaves it unchanged.
                setLivraisonSansContactSwitchOn(!remove);

                Bundle parameters = new Bundle();
                parameters.putString("product_ID", livraisonSansContactId);
                SSTracking.trackAdjust(activity, "Add-To-Cart", parameters);
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }

    private class GetAdresseForMapTask extends SSAsyncTask {
        private double lat = 0, lng = 0;
        private String placeId;
        private JSONObject adresse;
        private OnGetAdresseForMapTaskListener onGetAdresseForMapTaskListener;

        private void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        private void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        private void setOnGetAdresseForMapTaskListener(OnGetAdresseForMapTaskListener onGetAdresseForMapTaskListener) {
            this.onGetAdresseForMapTaskListener = onGetAdresseForMapTaskListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Fallback order is description, then formatted_address, then formated_address;
                // both spellings are checked, and an empty string is sent when none is present.
                String description = "";
                String descriptionString = SSJSONUtils.getStringValue(adresse, "description");
                String formattedAddress = SSJSONUtils.getStringValue(adresse, "formatted_address");
                String formatedAddress = SSJSONUtils.getStringValue(adresse, "formated_address");
                if (descriptionString.length() > 0) {
                    description = descriptionString;
                } else if (formattedAddress.length() > 0) {
                    description = formattedAddress;
                } else if (formatedAddress.length() > 0) {
                    description = formatedAddress;
                }

                JSONObject details = SSWebServices.place(activity, placeId, description);
                if (details != null) {
                    lat = SSJSONUtils.getDoubleValue(details, "lat");
                    lng = SSJSONUtils.getDoubleValue(details, "lng");
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A coordinate of exactly zero is treated as "no result", so a failed lookup and a
            // point on the equator or prime meridian both end here without redrawing markers or
            // calling the listener.
            if (lat != 0 && lng != 0) {
                SSShop shop = new SSShop();
                shop.setLatitude(lat);
                shop.setLongitude(lng);
                reloadShopMarkers(shop, true);
                if (onGetAdresseForMapTaskListener != null) {
                    onGetAdresseForMapTaskListener.success(this, adresse, lat, lng);
                }
            }
        }
    }

    /**
     * Called only when both coordinates came back non-zero.
     */
    private interface OnGetAdresseForMapTaskListener {
        void success(GetAdresseForMapTask task, JSONObject adresse, double lat, double lng);
    }

    private class EdenredTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Replaces the initial empty object with whatever the call returns; an exception
                // leaves the field unchanged.
                edenredCustomer = SSWebServices.edenred(activity);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the view is gone the fetched state is kept but not drawn.
            if (getView() == null) {
                return;
            }

            reloadGreyView();
        }
    }

    private class TicketDisconnectTask extends SSAsyncTask {
        private JSONObject edenred;
        private boolean taskResult = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject logout = SSWebServices.logoutEdenred(activity);
                // Logout counts only when status is exactly "success"; the Edenred state is then
                // fetched again.
                if ((logout != null) && (SSJSONUtils.getStringValue(logout, "status").contentEquals("success"))) {
                    edenred = SSWebServices.edenred(activity);
                    taskResult = true;
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (getView() == null) {
                return;
            }
            activity.showLoader(false);

            // Assigned even when logout failed, in which case edenred is still null and replaces
            // the previous Edenred state.
            edenredCustomer = edenred;
            reloadGreyView();

            if (taskResult) {
                // After a successful logout the connection flow starts again.
                ticketConnectAction();
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }

    private class UpdateStockoutProductTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Nothing is fetched without a current address, since its id_store selects the
                // stockout list.
                JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                if (currentAdresse != null) {
                    String idStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");
                    JSONObject stockout = SSWebServices.stockoutproduct(activity, idStore);
                    if (stockout != null) {
                        JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                        if (products != null) {
                            // The list is cleared only once a products array has arrived, so a
                            // failed or empty response keeps the previous unavailable products.
                            SSGeolocation.shared().getUnavailableProducts().clear();
                            for (int i = 0; i < products.length(); i++) {
                                String product = SSJSONUtils.getStringValue(products, i);
                                // An entry that does not parse as an integer is logged and
                                // skipped; the remaining entries are still added.
                                try {
                                    int idProduit = Integer.parseInt(product);
                                    SSGeolocation.shared().getUnavailableProducts().add(idProduit);
                                } catch (Exception e) {
                                    SSUtils.log("SSFinalisationFragment", "Error UpdateStockoutProductTask : " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class UpdateProfilTask extends SSAsyncTask {
        private JSONObject informations;
        private boolean mustValidateCommand = false;
        private JSONObject createdAddress;
        private boolean taskResult = false;

        private void setInformations(JSONObject informations) {
            this.informations = informations;
        }

        public void setMustValidateCommand(boolean mustValidateCommand) {
            this.mustValidateCommand = mustValidateCommand;
        }

        public void setCreatedAddress(JSONObject createdAddress) {
            this.createdAddress = createdAddress;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // When the order is being validated, a newly created address becomes the primary
                // address sent with the update.
                if (mustValidateCommand) {
                    if (createdAddress != null) {
                        SSJSONUtils.setValue(informations, "id_address_primary", SSJSONUtils.getStringValue(createdAddress, "id_address"));
                    }
                }
                JSONObject current = SSWebServices.current(activity, informations);
                if (current != null) {
                    String idCustomer = SSJSONUtils.getStringValue(current, "id_customer");
                    // Success needs a non-empty id_customer in both responses, and the customer
                    // field is replaced only then.
                    if (idCustomer.length() > 0) {
                        JSONObject updateCustomer = SSWebServices.customer(activity);
                        if (updateCustomer != null) {
                            String updateIdCustomer = SSJSONUtils.getStringValue(updateCustomer, "id_customer");
                            if (updateIdCustomer.length() > 0) {
                                customer = updateCustomer;
                                taskResult = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (getView() == null) {
                return;
            }
            activity.showLoader(false);

            // A failure ends silently here, with the loader already hidden.
            if (taskResult) {
                // Code 3 carries the refreshed customer; the order is then resumed only if
                // validation was requested.
                EventBus.getDefault().post(new SSBusMessage(3, customer));
                if (mustValidateCommand) {
                    commanderAction();
                }
            }
        }
    }

    private class FavoriteProductMissingTask extends SSAsyncTask {
        private boolean cancel = false;
        private String error = "";
        private String name;
        private JSONObject discountRemove;

        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject cart = SSWebServices.cart(activity);
                if (cart != null) {
                    JSONArray discounts = SSJSONUtils.getJSONArray(cart, "discounts");
                    // Only the first discount of the cart is considered.
                    if (discounts != null && discounts.length() > 0) {
                        JSONObject discount = SSJSONUtils.getJSONObject(discounts, 0);
                        if (discount != null) {
                            name = SSJSONUtils.getStringValue(discount, "name");
                            int idDiscount = SSJSONUtils.getIntValue(discount, "id_cart_discount");
                            // Removal needs both a non-empty name and a positive id_cart_discount.
                            if (name.length() > 0 && idDiscount > 0) {
                                discountRemove = SSWebServices.discountRemove(activity, idDiscount);
                                if (discountRemove != null) {
                                    error = SSJSONUtils.getStringValue(discountRemove, "error");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (getView() == null) {
                return;
            }
            activity.showLoader(false);

            // An empty error is also the state when no discount was found or the removal call
            // returned nothing, so this branch runs in those cases too.
            if (error.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), error, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), error, "panier/total");
            } else {
                {
                    EventBus bus = EventBus.getDefault();
                    bus.post(new SSBusMessage(1, discountRemove));
                }

                // Returns to the cart first, so the history check below sees the cart fragment on
                // top.
                activity.backToFragment(SSPanierFragment.class.getName(), true);
                // Unless cancelled, the removed discount is applied again by name on the cart
                // fragment now on top of the history.
                if (!cancel) {
                    if (activity.historyFragment != null && activity.historyFragment.size() > 0 && activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSPanierFragment) {
                        SSPanierFragment panierFragment = (SSPanierFragment) activity.historyFragment.get(activity.historyFragment.size() - 1);
                        panierFragment.reductionAction(null, name);
                    }
                }
            }
        }
    }

    private class StockoutProductTask extends SSAsyncTask {
        private JSONArray stockoutProducts;

        private void setStockoutProducts(JSONArray stockoutProducts) {
            this.stockoutProducts = stockoutProducts;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject cart = SSWebServices.cart(activity);
                if (cart != null) {
                    JSONArray indisponibles = SSJSONUtils.getJSONArray(cart, "unavailable_products");
                    if ((indisponibles != null) && (stockoutProducts != null)) {
                        for (int i = 0; i < stockoutProducts.length(); i++) {
                            int stockoutProduct = SSJSONUtils.getIntValue(stockoutProducts, i);
                            for (int j = 0; j < indisponibles.length(); j++) {
                                JSONObject produit = SSJSONUtils.getJSONObject(indisponibles, j);
                                if (produit != null) {
                                    int idProduct = SSJSONUtils.getIntValue(produit, "id_product");
                                    if (idProduct == stockoutProduct) {
                                        // The product object from the cart response is modified in
                                        // place, losing quantity and deposit, before it is sent
                                        // for deletion.
                                        produit.remove("quantity");
                                        produit.remove("deposit");
                                        // Every unavailable cart line matching a stockout id is
                                        // deleted, and each successful delete posts its own cart
                                        // message.
                                        JSONObject cartDelete = SSWebServices.cartDelete(activity, produit);
                                        if (cartDelete != null) {
                                            JSONObject cleanCart = cartDelete;
                                            EventBus bus = EventBus.getDefault();
                                            bus.post(new SSBusMessage(1, cleanCart));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (getView() == null) {
                return;
            }
            activity.showLoader(false);
        }
    }

    private class CommanderTask extends SSAsyncTask {
        /**
         * The reCaptchaToken field here shadows the outer field of the same name, so
         * setReCaptchaToken fills only this task's copy.
         */
        private String telephone, data, fiscal, userAgent, reCaptchaToken;
        /**
         * Status starts at -1 and the message fields start empty, so an unset result reads as -1
         * or an empty string.
         */
        private int status = -1;
        private int needCvc = 0;
        private String statusHtmlString = "";
        private JSONObject form = null;
        private String ogoneUrl = "";
        private String crossSellingError = "";
        private String crossSellingIdCartProduct = "";
        private String stockoutProductError = "";
        private JSONArray stockoutProducts = null;
        private String favoriteProductMissingError = "";
        private String acceptSmsConfirmationCodeMessage = "";
        private String smsConfirmationMessage = "";
        private int codeSize = 0;
        private String errorMessage = "";

        private void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        private void setData(String data) {
            this.data = data;
        }

        private void setFiscal(String fiscal) {
            this.fiscal = fiscal;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }
    }
}
