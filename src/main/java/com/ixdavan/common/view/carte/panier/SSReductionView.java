/*
 * Lets the user apply a discount code to the cart. The code is either typed, forced to uppercase,
 * or passed to the constructor and submitted automatically 200 ms later. validerAction rejects an
 * empty field and otherwise runs ValiderTask, which calls SSWebServices.discount. If the discount
 * matching the entered code has force_cart_apear "1", the listener first gets the free-product
 * list. It then gets loadCart, an SSBusMessage with code 1 is posted, and onPostExecute closes the
 * popup or shows the error text.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

public class SSReductionView extends LinearLayout {

    private EditText reductionEditText;
    private final Context context;
    /**
     * Set only by the two-argument constructor; the AttributeSet constructors leave it null, so
     * nothing is submitted automatically.
     */
    private String code;
    private OnReductionViewListener onReductionViewListener;

    public void setOnReductionViewListener(OnReductionViewListener listener) { onReductionViewListener=listener;}

    public interface OnReductionViewListener {
        /**
         * synchronise le panier
         */
        void loadCart(SSReductionView v, JSONObject result);
        /**
         * Receives the favorite_product_offored_category array, and is called before loadCart for
         * the same result.
         */
        void selectFreeProduct(SSReductionView v, JSONArray result);
    }

    public SSReductionView(Context c,String code) {

        super(c);
        this.context=c;
        this.code = code;
        construct();
    }
    public SSReductionView(Context c) {

        super(c);
        this.context=c;
        this.code = null;
        construct();
    }
    public SSReductionView(Context c, AttributeSet a) {

        super(c,a);
        this.context=c;
        construct();
    }
    public SSReductionView(Context c, AttributeSet a, int d) {

        super(c,a,d);
        this.context=c;
        construct();
    }

    /**
     * Besides inflating, sets the activity window to ADJUST_RESIZE so the window resizes when the
     * keyboard opens.
     */
    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mInflater == null) {return;}
        View view = mInflater.inflate(R.layout.view_reduction, this,true);
        
        ((BaseActivity) context).getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        reductionEditText = view.findViewById(R.id.reductionEditText);
        Button reductionValiderButton = view.findViewById(R.id.reductionValiderButton);

        reductionEditText.setFilters(new InputFilter[]{ new InputFilter.AllCaps()});
        reductionValiderButton.setOnClickListener((View v) -> validerAction());

        // tracking : ouverture d'écran panier/réduction
        SSTracking.trackScreen(context,"panier","réduction",true);

        // The preset code is filled in and validated 200 ms later through a Handler, as if the
        // button had been tapped.
        if (code!=null && code.length()>0) {
            new Handler().postDelayed(() -> {
                reductionEditText.setText(code);
                validerAction();
            }, 200);
        }
    }

    /**
     * Only fills the field; validation still requires validerAction.
     */
    public void setDiscountToken(String discountToken) {
        reductionEditText.setText(discountToken);
    }

    /**
     * Hides the keyboard, then refuses empty input with an alert and an error event without any
     * request; otherwise tracks the code and shows the loader.
     */
    public void validerAction() {

        SSUtils.hideKeyboard(context,reductionEditText);
        if(reductionEditText.getText().toString().length()==0) {
            ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible),context.getString(R.string.vous_devez_saisir_un_bon_de_reduction_valide),context.getString(R.string.ok),null);
            SSTracking.trackEvent(context,"erreur",context.getString(R.string.action_impossible),context.getString(R.string.vous_devez_saisir_un_bon_de_reduction_valide),"panier/réduction");
            return;
        }
        SSTracking.trackEvent(context,"commander","promotion",reductionEditText.getText().toString(),"panier/réduction");

        ((BaseActivity) context).showLoader(true);

        ValiderTask validerTask = new ValiderTask();
        validerTask.setReduction(reductionEditText.getText().toString());
        validerTask.startTask();
    }

    /**
     * An empty error string after the background step means success; anything else is shown as the
     * dialog message.
     */
    private class ValiderTask extends SSAsyncTask {

        private String reduction = "";
        private String error = "";

        private void setReduction(String reduction) {this.reduction = reduction;}

        protected Void doInBackground(Void... nothing) {

            try {

                JSONObject result = SSWebServices.discount(context,reduction);

                if (result != null) {

                    // A non-empty server error ends the work here, with no listener calls and no
                    // bus message.
                    error = SSJSONUtils.getStringValue(result,"error");
                    if (error.length()>0) {return null;}

                    // recherche du flag force_cart_apear
                    JSONArray discounts = SSJSONUtils.getJSONArray(result,"discounts");
                    if (discounts!=null) {

                        for (int i=0; i<discounts.length(); i++) {

                            JSONObject discount = discounts.getJSONObject(i);

                            String name = SSJSONUtils.getStringValue(discount,"name");
                            // The discount name must equal the entered text exactly, and only the
                            // first match is examined because of the break.
                            if (name.contentEquals(reduction)) {

                                String forceCartApear = SSJSONUtils.getStringValue(discount,"force_cart_apear");
                                if (forceCartApear.contentEquals("1")) {

                                    JSONArray favoriteProductOfforedCategory = SSJSONUtils.getJSONArray(result,"favorite_product_offored_category");
                                    if (favoriteProductOfforedCategory!=null) {
                                        if (onReductionViewListener!=null) {onReductionViewListener.selectFreeProduct(SSReductionView.this,favoriteProductOfforedCategory);}
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // Runs for every non-error result, whether or not a free product was offered.
                    if (onReductionViewListener!=null) {onReductionViewListener.loadCart(SSReductionView.this,result);}

                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(new SSBusMessage(1,result));
                    return null;
                }
            }
            catch (Exception ignore) {}

            // Reached on a null result or any exception, so a failure always yields a message for
            // onPostExecute.
            error = context.getString(R.string.veuillez_reessayer_ulterieurement);
            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            ((BaseActivity) context).showLoader(false);
            // Closes the popup only when no error text was set.
            if (error.length()>0) {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible),error,context.getString(R.string.ok),null);
                SSTracking.trackEvent(context,"erreur",context.getString(R.string.action_impossible),error,"panier/réduction");
            }
            else {
                ((BaseActivity) context).hidePopupView();
            }
        }
    }
}
