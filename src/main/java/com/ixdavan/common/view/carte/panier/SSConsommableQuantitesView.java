/*
 * Builds a list of SSConsommableQuantiteView rows, one per consommable given to the list
 * constructor, each followed by a thin separator. Every row's quantity tap is relayed to one
 * listener together with the consommable that row shows. construct inflates the layout, wires the
 * close and validate buttons and calls reloadDatas, which also decides from configuration whether
 * the baguettes notice appears. Rows are loaded but given no count here, so callers reach them
 * through getConsommableQuantiteViews to set quantities and supplements. The context must be a
 * BaseActivity, since its window is changed and both buttons ask it to hide the popup.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSConsommableQuantitesView extends LinearLayout {

    // Constructeurs
    public SSConsommableQuantitesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }
    public SSConsommableQuantitesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }
    /**
     * The list is stored before construct() so reloadDatas can build rows from it; the XML
     * constructors keep the empty default list and build no rows.
     */
    public SSConsommableQuantitesView(Context context, List<SSConsommable> consommables) {
        super(context);
        this.context = context;
        this.consommables = consommables;
        this.construct();
    }

    private final Context context;
    private List<SSConsommable> consommables = new ArrayList<>();
    /**
     * Rows in the same order as consommables, cleared and refilled by each reloadDatas.
     */
    private final List<SSConsommableQuantiteView> consommableQuantiteViews = new ArrayList<>();
    private TextView consommableQuantitesBaguettesTextView;
    private LinearLayout consommableQuantitesContentLayout;
    private TextView consommableQuantitesSaucesTextView;

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<SSConsommableQuantiteView> getConsommableQuantiteViews() { return this.consommableQuantiteViews; }

    // Observers
    @Nullable
    private OnConsommableQuantitesViewListener onConsommableQuantitesViewListener;
    /**
     * Unlike the row's own listener, this one also receives the consommable the tapped row was
     * built for.
     */
    public interface OnConsommableQuantitesViewListener {
        void quantiteAction(SSConsommableQuantiteView view, SSConsommable consommable, int diff);
    }

    public void setOnConsommableQuantitesViewListener(@Nullable OnConsommableQuantitesViewListener onConsommableQuantitesViewListener){
        this.onConsommableQuantitesViewListener = onConsommableQuantitesViewListener;
    }

    private void construct() {
        // Construction de la vue
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is inflated, no buttons are wired and reloadDatas is never
        // called.
        if (mInflater == null) return;
        // After inflating, the window's soft-input mode is set to adjust-resize; the cast requires
        // the context to be a BaseActivity.
        View view = mInflater.inflate(R.layout.view_consommable_quantites, this, true);
        ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ImageButton consommableQuantitesCloseButton = view.findViewById(R.id.consommableQuantitesCloseButton);
        this.consommableQuantitesBaguettesTextView = view.findViewById(R.id.consommableQuantitesBaguettesTextView);
        this.consommableQuantitesContentLayout = view.findViewById(R.id.consommableQuantitesContentLayout);
        this.consommableQuantitesSaucesTextView = view.findViewById(R.id.consommableQuantitesSaucesTextView);
        Button consommableQuantitesValiderButton = view.findViewById(R.id.consommableQuantitesValiderButton);

        // Action
        consommableQuantitesCloseButton.setOnClickListener(v -> this.closeAction());
        // Close and validate both only hide the popup; quantity changes were already sent to the
        // listener as each tap happened.
        consommableQuantitesValiderButton.setOnClickListener(v -> this.validerAction());

        // Mise en place des informations
        this.reloadDatas();
    }

    private void reloadDatas() {
        // The baguettes notice starts hidden and is shown only when the warn flag is on, the
        // configured product id matches a consommable, and that product is not unavailable.
        this.consommableQuantitesBaguettesTextView.setVisibility(GONE);
        boolean warn = false;
        String warnString = SSSetupDAO.configuration(this.context, "_BAGUETTES_REUTILISABLES_WARN_");
        // The flag is matched after trimming and lowercasing, so " True " counts as on, while
        // "yes" or "2" does not.
        if (warnString.trim().toLowerCase().contentEquals("1") || warnString.trim().toLowerCase().contentEquals("true")) warn = true;

        // The configured value must parse as an integer product id; "42" with a consommable whose
        // id is 42 shows the notice.
        String s = SSSetupDAO.configuration(this.context, "_BAGUETTES_REUTILISABLES_");
        try {
            // A parse failure is only logged: the notice stays hidden, and the rows are still
            // built because the catch ends before the filling step.
            int idBaguette = Integer.parseInt(s);
            for (SSConsommable consommable : consommables) {
                if (consommable.getIdProduit() == idBaguette) {
                    if (warn) {
                        boolean rupture = SSGeolocation.shared().getUnavailableProducts().contains(consommable.getIdProduit());
                        if (!rupture) this.consommableQuantitesBaguettesTextView.setVisibility(VISIBLE);
                    }
                    // Only the first consommable with the matching id is checked.
                    break;
                }
            }
        } catch (Exception ex) {
            SSUtils.log("SSConsommableQuantiteView", "Error reloadDatas : " + ex.getMessage());
        }

        // Remplissage des consommables
        this.consommableQuantiteViews.clear();
        this.consommableQuantitesContentLayout.removeAllViews();
        for (SSConsommable consommable : this.consommables) {
            // Création des views
            final SSConsommableQuantiteView consommableQuantiteView = new SSConsommableQuantiteView(this.context);
            // Each row fills the width and is 70dp tall.
            LinearLayout.LayoutParams consommableQuantiteViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.context, 70));
            consommableQuantiteView.setLayoutParams(consommableQuantiteViewLayoutParams);
            consommableQuantiteView.loadConsommable(consommable);
            // The lambda captures this iteration's consommable, so the outer listener gets the
            // item each row was built for; the outer listener is read when the tap happens, so it
            // can be set after construction.
            consommableQuantiteView.setOnConsommableQuantiteViewListener((view1, diff) -> {
                if (onConsommableQuantitesViewListener != null) onConsommableQuantitesViewListener.quantiteAction(view1, consommable, diff);
            });
            this.consommableQuantitesContentLayout.addView(consommableQuantiteView);
            this.consommableQuantiteViews.add(consommableQuantiteView);

            // Création du séparateur
            View separatorView = new View(this.context);
            // The separator is 0.5dp high with 20dp side margins, in ss_color_light at 0.3 alpha,
            // and it follows every row, the last one included.
            LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.context, 0.5f));
            separatorViewLayoutParams.setMargins(SSUtils.getValueInDP(this.context, 20), 0, SSUtils.getValueInDP(this.context, 20), 0);
            separatorView.setLayoutParams(separatorViewLayoutParams);
            separatorView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
            separatorView.setAlpha(0.3f);
            this.consommableQuantitesContentLayout.addView(separatorView);
        }
    }

    public void setSauceText(String sauceText) {
        this.consommableQuantitesSaucesTextView.setText(sauceText);
    }

    // Actions
    private void closeAction() {
        ((BaseActivity) this.context).hidePopupView();
    }
    /**
     * Does the same as closeAction: it only hides the popup through the activity.
     */
    public void validerAction() {
        ((BaseActivity) this.context).hidePopupView();
    }

}
