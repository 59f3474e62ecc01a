/*
 * Shows the loyalty sign-up success screen, with its title, illustration and landing URL all read
 * from SSSetupDAO configuration keys. The close and continue buttons both start LoadDatasTask,
 * which fetches the customer from SSWebServices off the UI thread. On success, the task either
 * hands the customer to the listener and goes back (cart flow) or reloads the customer and opens
 * the account screen. setFromCart and the listener setter are read only in onPostExecute, so they
 * must be called before the task finishes; MySushiRegisterFragment calls them before adding this
 * screen.
 */
package com.ixdavan.common.fragments.compte.comein;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.connexion.SSCompteInscriptionFragment;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSImageUtils;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class MySushiRegisterConfirmationFragment extends SSFragmentParent {

    // Variables

    private boolean fromCart =                                                                      false;
    /**
     * Receives the fetched customer only on the cart path; if it is null, that path just navigates
     * back.
     */
    private SSCompteInscriptionFragment.OnCompteInscriptionFragmentListener onCompteInscriptionFragmentListener;

    // Setters

    public void setFromCart(boolean fromCart) {
        this.fromCart = fromCart;
    }

    public void setOnCompteInscriptionFragmentListener(SSCompteInscriptionFragment.OnCompteInscriptionFragmentListener onCompteInscriptionFragmentListener) {
        this.onCompteInscriptionFragmentListener = onCompteInscriptionFragmentListener;
    }

    // SSFragmentParent

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_my_sushi_register_confirmation;
    }

    @Override
    protected String getNavigationBarTitle() {
        return null;
    }

    // Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getViewLayout reports, so both lookups stay consistent.
        return inflater.inflate(R.layout.fragment_my_sushi_register_confirmation, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Nothing is wired when the view is not created yet, so calling construct too early leaves
        // every button without a listener.
        if (getView() == null) {
            return;
        }

        ImageButton mySushiRegisterCloseImageButton =                           getView().findViewById(R.id.mySushiRegisterCloseImageButton);
        TextView mySushiRegisterTitleTextView =                                 getView().findViewById(R.id.mySushiRegisterTitleTextView);
        ImageView mySushiRegisterIllustrationImageView =                        getView().findViewById(R.id.mySushiRegisterIllustrationImageView);
        Button mySushiRegisterContinueButton =                                  getView().findViewById(R.id.mySushiRegisterContinueButton);
        Button mySushiRegisterMoreButton =                                      getView().findViewById(R.id.mySushiRegisterMoreButton);

        // Action

        mySushiRegisterCloseImageButton.setOnClickListener(v -> {
            closeAction();
        });

        // Texte

        mySushiRegisterTitleTextView.setText(SSSetupDAO.configuration(activity,                 "_OPTIN_MY_SUSHI_SHOP_SUCCESS_TITLE_TEXT_"));

        // Illustration

        String illustrationIdPicture =                                                          SSSetupDAO.configuration(activity, "_OPTIN_MY_SUSHI_SHOP_SUCCESS_ID_PICTURE_");

        // The illustration is loaded only when the configuration holds a non-empty picture id;
        // otherwise the image view keeps whatever the layout gives it.
        if(illustrationIdPicture != null && illustrationIdPicture.isEmpty() == false) {
            // Requests a 320 by 240 rendition of the configured picture.
            String illustrationImageUrl =                                                       SSImageUtils.getImageUrl(activity, illustrationIdPicture, 320, 240);

            // An empty URL clears the image instead of leaving a stale drawable.
            if(illustrationImageUrl.isEmpty() == false) {
                Glide.with(activity)
                        .load(illustrationImageUrl)
                        .fitCenter()
                        .into(mySushiRegisterIllustrationImageView);
            } else {
                mySushiRegisterIllustrationImageView.setImageDrawable(null);
            }
        }

        // Continue button

        SSUtils.setCustomBackground(mySushiRegisterContinueButton,                              ContextCompat.getColor(activity, R.color.btn_color_default), SSUtils.getValueInDP(activity, 24));

        // Continue and close run the same task, so both end the same way once the customer has
        // been fetched.
        mySushiRegisterContinueButton.setOnClickListener(v -> {
            continueAction();
        });

        // More

        mySushiRegisterMoreButton.setOnClickListener(v -> {
            moreAction();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden on every resume, because other screens can show the bar and footer again while
        // this one sits in the back stack.
        activity.showNavigationBar(false);
        activity.showFooter(false);

        SSTracking.trackScreen(activity, "compte", "fidélité", "register_confirmation");
    }

    // Actions

    private void closeAction() {
        // The loader stays up until onPostExecute hides it, on success and on failure alike.
        activity.showLoader(true);

        new LoadDatasTask().startTask();
    }

    private void continueAction() {
        activity.showLoader(true);

        new LoadDatasTask().startTask();
    }

    private void moreAction() {
        try {
            // Any exception from a bad or missing URL, or from no app handling ACTION_VIEW, is
            // swallowed, so the tap then does nothing.
            String urlString = SSSetupDAO.configuration(activity, "_OPTIN_MY_SUSHI_SHOP_LANDING_URL_");

            Intent browserIntent =                          new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(browserIntent);
        } catch (Exception ignored) {

        }
    }

    // AsyncTask

    private class LoadDatasTask extends SSAsyncTask {

        // Variables

        private boolean taskResult =                                                            false;
        /**
         * Written in doInBackground and read in onPostExecute; it stays null if the web call
         * throws.
         */
        private JSONObject customer;

        // SSAsyncTask

        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer =                                                                      SSWebServices.customer(activity);

                if(customer != null) {
                    String idCustomer =                                                         SSJSONUtils.getStringValue(customer, "id_customer");

                    // Success needs a non-empty id_customer. A customer object without one, or any
                    // exception, leaves taskResult false.
                    if(idCustomer.isEmpty() == false) {
                        taskResult =                                                            true;
                    }
                }
            } catch (Exception ignored) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Hidden before branching, so neither navigation nor the alert runs with the loader
            // still visible.
            activity.showLoader(false);

            // The null check is redundant with taskResult but keeps the listener from ever
            // receiving null.
            if(taskResult && customer != null) {
                // The cart flow returns to where sign-up started and passes the customer upward.
                // The other flow reloads the customer and opens the account screen.
                if(fromCart) {
                    if(onCompteInscriptionFragmentListener != null) {
                        onCompteInscriptionFragmentListener.success(customer);
                    }

                    activity.back(true);
                } else {
                    // Reload

                    activity.reloadCustomer(customer);

                    // Compte

                    activity.showCompte();
                }
            } else {
                // Failure keeps the user on this screen, so pressing close or continue again
                // retries the fetch.
                activity.showAlertDialog(                                                       getString(R.string.recuperation_des_donnees_impossible),
                                        getString(R.string.veuillez_reessayer_ulterieurement),
                                        getString(R.string.ok),
                                        null);

                // The failure is tracked with the same event labels as the registration form,
                // under the mysushi/register path.
                SSTracking.trackEvent(activity, "erreur",                                       getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "mysushi/register");
            }
        }
    }
}
