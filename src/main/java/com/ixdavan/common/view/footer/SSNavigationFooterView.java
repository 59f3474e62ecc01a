/*
 * Bottom navigation bar with five tabs and a numeric badge on the commandes tab. construct
 * inflates view_navigation_footer, looks up the five SSNavigationFooterItemView tabs and the
 * badge, and routes each tab's click to its matching action method. Each action first makes its
 * tab the only selected one through deselectItems and then tells the optional listener, so the
 * listener sees the new selection already drawn. The select methods change the highlight without
 * notifying anyone, and updateLanguage reloads every title from resources.
 */
package com.ixdavan.common.view.footer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSNavigationFooterView extends LinearLayout {

    private final Context context;

    private SSNavigationFooterItemView navigationFooterActualitesItemView;
    private SSNavigationFooterItemView navigationFooterShopItemView;
    private SSNavigationFooterItemView navigationFooterCarteItemView;
    private SSNavigationFooterItemView navigationFooterCompteItemView;
    private SSNavigationFooterItemView navigationFooterCommandesItemView;
    private TextView navigationFooterCommandesBadgeTextView;

    /**
     * The listener is optional: every action checks it for null, so tabs still switch highlight
     * without one.
     */
    private OnNavigationFooterViewListener onNavigationFooterViewListener;

    public void setOnNavigationFooterViewListener(OnNavigationFooterViewListener onNavigationFooterViewListener) {

        this.onNavigationFooterViewListener = onNavigationFooterViewListener;

    }

    public SSNavigationFooterView(Context context) {

        super(context);

        this.context = context;

        construct();

    }

    public SSNavigationFooterView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        construct();

    }

    public SSNavigationFooterView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        this.context = context;

        construct();

    }

    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {

            return;

        }

        View view = mInflater.inflate(R.layout.view_navigation_footer, this, true);

        this.navigationFooterActualitesItemView = view.findViewById(R.id.navigationFooterActualitesItemView);
        this.navigationFooterShopItemView = view.findViewById(R.id.navigationFooterShopItemView);
        this.navigationFooterCarteItemView = view.findViewById(R.id.navigationFooterCarteItemView);
        this.navigationFooterCompteItemView = view.findViewById(R.id.navigationFooterCompteItemView);
        this.navigationFooterCommandesItemView = view.findViewById(R.id.navigationFooterCommandesItemView);
        this.navigationFooterCommandesBadgeTextView = view.findViewById(R.id.navigationFooterCommandesBadgeTextView);

        this.navigationFooterActualitesItemView.setOnClickListener(v -> actualitesAction());
        this.navigationFooterShopItemView.setOnClickListener(v -> shopAction());
        this.navigationFooterCarteItemView.setOnClickListener(v -> carteAction());
        this.navigationFooterCompteItemView.setOnClickListener(v -> compteAction());
        this.navigationFooterCommandesItemView.setOnClickListener(v -> commandesAction());

        // The badge background is built in code as a fill of ss_color_light, with a corner radius
        // of 10 passed through SSUtils.getValueInDP.
        GradientDrawable navigationFooterCommandesBadgeTextViewBackgroundDrawable = new GradientDrawable();
        navigationFooterCommandesBadgeTextViewBackgroundDrawable.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        navigationFooterCommandesBadgeTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 10));

        this.navigationFooterCommandesBadgeTextView.setBackground(navigationFooterCommandesBadgeTextViewBackgroundDrawable);

    }

    /**
     * Titles are re-resolved through this view's context, replacing any titles the tabs took from
     * their XML attributes.
     */
    public void updateLanguage() {

        this.navigationFooterActualitesItemView.setTitle(this.context.getString(R.string.actualites));
        this.navigationFooterShopItemView.setTitle(this.context.getString(R.string.shops));
        this.navigationFooterCarteItemView.setTitle(this.context.getString(R.string.carte));
        this.navigationFooterCompteItemView.setTitle(this.context.getString(R.string.compte));
        this.navigationFooterCommandesItemView.setTitle(this.context.getString(R.string.commandes));

    }

    /**
     * All five tabs are cleared so that the following setSelected(true) leaves exactly one
     * highlighted, and each select method depends on this order.
     */
    private void deselectItems() {

        this.navigationFooterActualitesItemView.setSelected(false);
        this.navigationFooterShopItemView.setSelected(false);
        this.navigationFooterCarteItemView.setSelected(false);
        this.navigationFooterCompteItemView.setSelected(false);
        this.navigationFooterCommandesItemView.setSelected(false);

    }

    /**
     * Only the highlight changes here and the listener is not notified, unlike actualitesAction.
     * The same is true of the other select methods below.
     */
    public void selectActualites() {

        deselectItems();
        this.navigationFooterActualitesItemView.setSelected(true);

    }

    public void selectShop() {

        deselectItems();
        this.navigationFooterShopItemView.setSelected(true);

    }

    public void selectCarte() {

        deselectItems();
        this.navigationFooterCarteItemView.setSelected(true);

    }

    public void selectCompte() {

        deselectItems();
        this.navigationFooterCompteItemView.setSelected(true);

    }

    public void selectCommandes() {

        deselectItems();
        this.navigationFooterCommandesItemView.setSelected(true);

    }

    /**
     * The count is shown for any positive value, and the badge is hidden with GONE for zero or
     * negatives so it takes no layout space; for example, 3 shows "3" and 0 hides it.
     */
    public void setCommandeBadgeValue(int value) {

        if (value > 0) {

            this.navigationFooterCommandesBadgeTextView.setVisibility(VISIBLE);
            this.navigationFooterCommandesBadgeTextView.setText(String.valueOf(value));

        } else {

            this.navigationFooterCommandesBadgeTextView.setVisibility(GONE);

        }

    }

    /**
     * Click handler for the actualites tab, which can also be called directly to act like a tap.
     * The selection is drawn before the listener is called.
     */
    public void actualitesAction() {

        selectActualites();

        if (this.onNavigationFooterViewListener != null) {

            this.onNavigationFooterViewListener.selectActualites(this);

        }

    }

    /**
     * Follows the same pattern as actualitesAction, for the shop tab.
     */
    public void shopAction() {

        selectShop();

        if (this.onNavigationFooterViewListener != null) {

            this.onNavigationFooterViewListener.selectShop(this);

        }

    }

    public void carteAction() {

        selectCarte();

        if (this.onNavigationFooterViewListener != null) {

            this.onNavigationFooterViewListener.selectCarte(this);

        }

    }

    public void compteAction() {

        selectCompte();

        if (this.onNavigationFooterViewListener != null) {

            this.onNavigationFooterViewListener.selectCompte(this);

        }

    }

    /**
     * The badge is separate from the tab, so selecting commandes leaves the badge count unchanged.
     */
    public void commandesAction() {

        selectCommandes();

        if (this.onNavigationFooterViewListener != null) {

            this.onNavigationFooterViewListener.selectCommandes(this);

        }

    }

    /**
     * Each tab has its own callback, which always fires after that tab has been marked selected.
     * The footer passes itself so that one listener can serve several footers.
     */
    public interface OnNavigationFooterViewListener {

        void selectActualites(SSNavigationFooterView navigationFooterView);

        void selectShop(SSNavigationFooterView navigationFooterView);

        void selectCarte(SSNavigationFooterView navigationFooterView);

        void selectCompte(SSNavigationFooterView navigationFooterView);

        void selectCommandes(SSNavigationFooterView navigationFooterView);

    }

}
