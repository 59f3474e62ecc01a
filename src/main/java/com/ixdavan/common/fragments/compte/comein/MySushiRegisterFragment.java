/*
 * Asks the signed-in customer to join the loyalty programme, showing a configured title and up to
 * three benefit lines. Validate sets comein to "1" and close sets it to "0". Both then run
 * ValidateTask, which fetches the customer, writes comein into that JSON and sends it through
 * SSWebServices.current. If the choice was "1", success replaces this screen with
 * MySushiRegisterConfirmationFragment and passes on the listener and cart flag. If it was "0",
 * success finishes the flow directly, either through the listener and back navigation or by
 * showing the account screen. The comein field is set on the UI thread before the task starts and
 * is read by both halves of the task.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.connexion.SSCompteInscriptionFragment;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class MySushiRegisterFragment extends SSFragmentParent {

    // Variables

    private boolean fromCart =                                                                      false;
    /**
     * Not used by this screen itself; it is forwarded to the confirmation screen or called on the
     * cart path when the customer declines.
     */
    private SSCompteInscriptionFragment.OnCompteInscriptionFragmentListener onCompteInscriptionFragmentListener;
    /**
     * Holds "0" or "1". It is overwritten by each action just before its task starts, so the task
     * sends the choice of the latest tap.
     */
    private String comein =                                                                         "0";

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
        return R.layout.fragment_my_sushi_register;
    }

    @Override
    protected String getNavigationBarTitle() {
        return null;
    }

    // Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_sushi_register, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a view nothing is bound, and the close, validate and more buttons stay inert.
        if (getView() == null) {
            return;
        }

        ImageButton mySushiRegisterCloseImageButton =                           getView().findViewById(R.id.mySushiRegisterCloseImageButton);
        TextView mySushiRegisterTitleTextView =                                 getView().findViewById(R.id.mySushiRegisterTitleTextView);
        TextView mySushiRegisterItem1TextView =                                 getView().findViewById(R.id.mySushiRegisterItem1TextView);
        TextView mySushiRegisterItem2TextView =                                 getView().findViewById(R.id.mySushiRegisterItem2TextView);
        TextView mySushiRegisterItem3TextView =                                 getView().findViewById(R.id.mySushiRegisterItem3TextView);
        Button mySushiRegisterValidateButton =                                  getView().findViewById(R.id.mySushiRegisterValidateButton);
        Button mySushiRegisterMoreButton =                                      getView().findViewById(R.id.mySushiRegisterMoreButton);

        // Action

        mySushiRegisterCloseImageButton.setOnClickListener(v -> {
            closeAction();
        });

        // Information

        mySushiRegisterTitleTextView.setText(SSSetupDAO.configuration(activity,                 "_OPTIN_MY_SUSHI_SHOP_TITLE_TEXT_"));

        String texts =                                                                          SSSetupDAO.configuration(activity, "_OPTIN_MY_SUSHI_SHOP_LIST_TEXT_");

        if(texts != null && texts.isEmpty() == false) {
            // Pattern.quote makes the newline a literal separator. For "A\nB\nC\nD", four items
            // come back and only A, B and C are shown. For "A\nB", the third view keeps its layout
            // text. Trailing empty items are dropped by split, so "A\n\n" yields just ["A"].
            String[] textsArray =                                                               texts.split(Pattern.quote("\n"));

            // Each index is guarded on its own, so a configuration with fewer lines fills only the
            // first views.
            if(textsArray.length > 0) {
                mySushiRegisterItem1TextView.setText(textsArray[0]);
            }

            if(textsArray.length > 1) {
                mySushiRegisterItem2TextView.setText(textsArray[1]);
            }

            if(textsArray.length > 2) {
                mySushiRegisterItem3TextView.setText(textsArray[2]);
            }
        }

        // Validate button

        SSUtils.setCustomBackground(mySushiRegisterValidateButton,                              ContextCompat.getColor(activity, R.color.btn_color_default), SSUtils.getValueInDP(activity, 24));

        // Validate is the only action that records "1", and so the only one that leads to the
        // confirmation screen.
        mySushiRegisterValidateButton.setOnClickListener(v -> {
            validateAction();
        });

        // More

        mySushiRegisterMoreButton.setOnClickListener(v -> {
            moreAction();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(false);
        activity.showFooter(false);

        // The screen name here is "register", while the confirmation screen tracks
        // "register_confirmation".
        SSTracking.trackScreen(activity, "compte", "fidélité", "register");
    }

    // Actions

    private void closeAction() {
        // Closing is not a plain dismissal: it still sends comein "0" to the server before
        // leaving.
        comein =                                                                                "0";

        activity.showLoader(true);

        new ValidateTask().startTask();
    }

    private void validateAction() {
        comein =                                                                                "1";

        // The loader stays visible until onPostExecute, which hides it in every case.
        activity.showLoader(true);

        new ValidateTask().startTask();
    }

    private void moreAction() {
        try {
            // Opens the same landing URL as the confirmation screen. If parsing fails or no app
            // can open it, the exception is dropped silently.
            String urlString = SSSetupDAO.configuration(activity, "_OPTIN_MY_SUSHI_SHOP_LANDING_URL_");

            Intent browserIntent =                          new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(browserIntent);
        } catch (Exception ignored) {

        }
    }

    // AsyncTask

    private class ValidateTask extends SSAsyncTask {

        // Variables

        private boolean taskResult =                                                            false;
        /**
         * Kept after the task so that the cart listener receives the customer that was fetched
         * first, not the response from current.
         */
        private JSONObject customer;

        // SSAsyncTask

        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer =                                                                      SSWebServices.customer(activity);

                if(customer != null) {
                    // The customer must have a non-empty id_customer before anything is sent.
                    // Otherwise the task ends with taskResult false and an alert.
                    String idCustomer =                                                         SSJSONUtils.getStringValue(customer, "id_customer");

                    if(idCustomer.isEmpty() == false) {
                        // The choice travels as a field on the fetched customer JSON, which is
                        // then sent whole to current.
                        SSJSONUtils.setValue(customer, "comein", comein);

                        // The response must carry a non-empty id_customer too. A null response or
                        // an empty id counts as failure, just like an exception.
                        JSONObject current =                                                    SSWebServices.current(activity, customer);

                        if(current != null) {
                            String idCustomerCurrent =                                          SSJSONUtils.getStringValue(current, "id_customer");

                            if(idCustomerCurrent.isEmpty() == false) {
                                taskResult =                                                    true;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            if(taskResult) {
                // contentEquals compares the text, so the "1" written by validateAction matches
                // even though it is a separate String reference.
                if(comein.contentEquals("1")) {
                    MySushiRegisterConfirmationFragment mySushiRegisterConfirmationFragment =   new MySushiRegisterConfirmationFragment();
                    // The listener and cart flag are passed on so that the confirmation screen can
                    // finish the flow the same way this one would.
                    mySushiRegisterConfirmationFragment.setOnCompteInscriptionFragmentListener(onCompteInscriptionFragmentListener);
                    mySushiRegisterConfirmationFragment.setFromCart(fromCart);

                    // This screen is backed out of before the confirmation is pushed, so the stack
                    // does not keep this form under it.
                    activity.back(false);
                    activity.addFragmentToBackStack(mySushiRegisterConfirmationFragment, true);
                } else {
                    // When the customer declines, the flow ends here without a confirmation: the
                    // cart flow hands back the customer and returns, and the other flow opens the
                    // account.
                    if(fromCart) {
                        if(onCompteInscriptionFragmentListener != null) {
                            onCompteInscriptionFragmentListener.success(customer);
                        }

                        activity.back(true);
                    } else {
                        // Compte

                        activity.showCompte();
                    }
                }
            } else {
                // On any failure, the user stays on this form and can press either button again to
                // retry with a fresh comein value.
                activity.showAlertDialog(                                                       getString(R.string.recuperation_des_donnees_impossible),
                                        getString(R.string.veuillez_reessayer_ulterieurement),
                                        getString(R.string.ok),
                                        null);

                SSTracking.trackEvent(activity, "erreur",                                       getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "mysushi/register");
            }
        }
    }
}
