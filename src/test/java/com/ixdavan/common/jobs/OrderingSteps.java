package com.ixdavan.common.jobs;

import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.contrarywind.view.WheelView;
import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.panier.SSAccompagnementFragment;
import com.ixdavan.common.fragments.carte.panier.SSFinalisationFragment;
import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.fragments.menu.consentement.SSConsentementFragment;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/** The user's steps shared by the delivery, checkout and payment job tests. */
final class OrderingSteps {

    private OrderingSteps() {
    }

    /**
     * The app keeps its session flag and its location singleton in statics, which outlive a test in
     * Robolectric's sandbox: a new run starts from a fresh process's values.
     */
    static void forgetEarlierRuns() throws Exception {
        SSWebServices.customerConnected = false;
        Field geolocation = SSGeolocation.class.getDeclaredField("geolocation");
        geolocation.setAccessible(true);
        geolocation.set(null, null);
    }

    static View shown(BaseActivity activity, int id) {
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> AppHost.shown(activity.getWindow().getDecorView(), id) != null);
        return AppHost.shown(activity.getWindow().getDecorView(), id);
    }

    static void click(BaseActivity activity, int id) {
        shown(activity, id).performClick();
    }

    static void type(BaseActivity activity, int id, String text) {
        ((EditText) shown(activity, id)).setText(text);
    }

    /** test@example.com signs in on the opening screen, then goes on to the carte. */
    static BaseActivity launchSignedIn() throws Exception {
        AppHost.chooseFrance();
        BaseActivity activity = AppHost.launch(null).get();
        AppHost.waitFor("the login screen", () -> {
            if (AppHost.top(activity) instanceof SSConsentementFragment) activity.findViewById(R.id.consentementAccepterButton).performClick();
            return AppHost.top(activity) instanceof SSOuvertureCompteConnexion;
        });
        type(activity, R.id.emailEditText, "test@example.com");
        type(activity, R.id.mdpEditText, "password1");
        click(activity, R.id.connexionButton);
        AppHost.waitFor("the sign-in", () -> !(AppHost.top(activity) instanceof SSOuvertureCompteConnexion));
        AppHost.toCarte(activity);
        return activity;
    }

    /** Puts a product in the server's cart, as the carte's add button does. */
    static void addToCart(BaseActivity activity, String idProduct, int quantity) throws Exception {
        SSWebServices.cartAdd(activity, new JSONObject().put("id_product", idProduct).put("quantity", quantity));
    }

    private static ViewGroup shopStrip(BaseActivity activity) {
        return activity.findViewById(R.id.livraisonShopsContentLayout);
    }

    private static void openDelivery(BaseActivity activity) {
        click(activity, R.id.carteLivraisonLayout);
        AppHost.waitFor("the delivery screen", () -> shopStrip(activity) != null && shopStrip(activity).getChildCount() > 0);
        AppHost.settle();
    }

    /**
     * On the delivery screen: takeaway at the shop typed (or delivery to the first saved address when
     * null), which a tap validates at once, then the shop's first hour some days on.
     */
    static void chooseLaterSlot(BaseActivity activity, String shop, int days) {
        openDelivery(activity);
        if (shop != null) {
            click(activity, R.id.livraisonShopLayout);
            type(activity, R.id.livraisonChooseShopEditText, shop);
            shopStrip(activity).getChildAt(0).performClick();
        } else {
            click(activity, R.id.livraisonLivraisonLayout);
            ListView adresses = activity.findViewById(R.id.livraisonAdressesListView);
            adresses.performItemClick(adresses.getChildAt(1), 1, 0);
        }
        AppHost.waitForScreen(activity, SSCarteFragment.class);
        openDelivery(activity);
        if (shop == null) {
            ListView adresses = activity.findViewById(R.id.livraisonAdressesListView);
            AppHost.waitFor("the cart's address", () -> ((JSONObject) adresses.getItemAtPosition(1)).optBoolean("selected"));
        }
        click(activity, R.id.livraisonHoraireLayout);
        WheelView wheel = (WheelView) shown(activity, R.id.dateHeureJourWheelView);
        // The user drags the day wheel to the day (row 0 is today); the hour wheel then starts on the shop's first slot.
        float rows = (days - wheel.getCurrentItem()) * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, activity.getResources().getDisplayMetrics()) * 2.2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, rows + 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        click(activity, R.id.dateHeureValiderButton);
        click(activity, R.id.livraisonValidateButton);
        AppHost.waitForScreen(activity, SSCarteFragment.class);
    }

    /** Waits, as a user does, for the screen's data and its spinner to go. */
    static void loaded(BaseActivity activity) {
        AppHost.settle();
        AppHost.waitFor("the spinner to go", () -> activity.findViewById(R.id.loaderAnimationLayout).getVisibility() != View.VISIBLE);
    }

    /** From the carte: the cart, its order button, the extras' order button, then the payment screen. */
    static void checkout(BaseActivity activity) {
        click(activity, R.id.cartLayout);
        AppHost.waitForScreen(activity, SSPanierFragment.class);
        loaded(activity);
        click(activity, R.id.panierOrderLayout);
        AppHost.waitForScreen(activity, SSAccompagnementFragment.class);
        loaded(activity);
        click(activity, R.id.accompagnementOrderLayout);
        AppHost.waitForScreen(activity, SSFinalisationFragment.class);
        loaded(activity);
    }

    /** The first view under root whose tag passes the test. */
    static View tagged(View root, Predicate<Object> test) {
        if (test.test(root.getTag())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tagged(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** Opens the payment modes and taps the one of this provider. */
    static void chooseMode(BaseActivity activity, String provider) {
        click(activity, R.id.finalisationModeLayout);
        Predicate<Object> mode = tag -> tag instanceof SSPaiement && ((SSPaiement) tag).getProvider().equals(provider);
        AppHost.waitFor(provider, () -> tagged(activity.getWindow().getDecorView(), mode) != null);
        tagged(activity.getWindow().getDecorView(), mode).performClick();
    }
}
