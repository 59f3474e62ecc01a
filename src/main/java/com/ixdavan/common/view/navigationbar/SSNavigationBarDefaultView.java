/*
 * Builds a navigation bar from view_navigation_bar with a title, a back area, a menu icon and a
 * close button, whose visibility the public methods toggle. The back area and the close button
 * both call the host Activity's onBackPressed. Only the (Context, AttributeSet) constructor
 * inflates the layout and finds the child views. The other two constructors only store the
 * activity, so the setters need views built by that constructor. Each visibility method overwrites
 * what the earlier ones set, so the last call decides.
 */
package com.ixdavan.common.view.navigationbar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;

public class SSNavigationBarDefaultView extends RelativeLayout {

    private Activity activity;
    private TextView titreNavBar;
    private ImageView showMenu;
    private LinearLayout showMenuLayout;
    private ImageView backButton;
    private LinearLayout layoutbackImage;
    private LinearLayout closeModale;


    /**
     * This callback type is declared here, but the shown code in this class neither stores nor
     * calls one.
     */
    public interface OnNavigationBarViewListener {
        void change(SSNavigationBarDefaultView navigationBarView);
    }

    public SSNavigationBarDefaultView(Context context) {
        super(context);
        activity = (Activity) context;
    }

    public SSNavigationBarDefaultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Throws instead of leaving the child views null.
        if (mInflater == null) {
            throw new AssertionError();
        }
        mInflater.inflate(R.layout.view_navigation_bar, this, true);
        backButton = findViewById(R.id.backButton);
        titreNavBar = findViewById(R.id.titreNavBar);
        showMenu = findViewById(R.id.showMenu);
        showMenuLayout = findViewById(R.id.showMenuLayout);
        layoutbackImage = findViewById(R.id.layoutbackImage);
        closeModale = findViewById(R.id.closeModale);
        // Starts with the menu visible and the close button hidden. The back button keeps the
        // visibility set in the layout.
        showMenuLayout.setVisibility(VISIBLE);
        showMenu.setVisibility(VISIBLE);
        closeModale.setVisibility(GONE);
        closeModale.setOnClickListener(v -> activity.onBackPressed());
        layoutbackImage.setOnClickListener(v -> activity.onBackPressed());
    }

    /**
     * showBack(false) runs last and makes the menu visible again. The result is the close button
     * shown, the back button hidden, and the menu icon and its layout visible.
     */
    public void showClose() {
        closeModale.setVisibility(VISIBLE);
        showMenuLayout.setVisibility(GONE);
        showMenu.setVisibility(GONE);
        showBack(false);
    }

    /**
     * showBack(true) keeps the menu hidden. The result is the back button shown and the close
     * button and menu hidden.
     */
    public void hideClose() {
        closeModale.setVisibility(GONE);
        showMenuLayout.setVisibility(GONE);
        showMenu.setVisibility(GONE);
        showBack(true);

    }

    /**
     * Leaves the back button's visibility unchanged.
     */
    public void showMenu() {
        closeModale.setVisibility(GONE);
        showMenuLayout.setVisibility(VISIBLE);
        showMenu.setVisibility(VISIBLE);
    }

    public void hideMenu() {
        showMenuLayout.setVisibility(GONE);
        showMenu.setVisibility(GONE);
    }

    public void setTitle(String title) {
        titreNavBar.setText(title);
    }

    /**
     * Casts the context to BaseActivity rather than Activity and inflates no layout.
     */
    public SSNavigationBarDefaultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (BaseActivity) context;
    }

    /**
     * The back button and the menu are mutually exclusive: true shows back and hides the menu,
     * false does the reverse.
     */
    public void showBack(boolean b) {
        if (b) {
            backButton.setVisibility(VISIBLE);
            showMenuLayout.setVisibility(GONE);
            showMenu.setVisibility(GONE);
        } else {
            backButton.setVisibility(GONE);
            showMenuLayout.setVisibility(VISIBLE);
            showMenu.setVisibility(VISIBLE);
        }
    }

    /**
     * Unlike showBack, this keeps the menu hidden in both cases and toggles only the back button.
     */
    public void showModaleBack(boolean b) {
        showMenuLayout.setVisibility(GONE);
        showMenu.setVisibility(GONE);
        if (b) {
            backButton.setVisibility(VISIBLE);
        } else {
            backButton.setVisibility(GONE);
        }
    }

}
