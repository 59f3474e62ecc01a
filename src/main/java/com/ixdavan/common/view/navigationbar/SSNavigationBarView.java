/*
 * Builds a navigation bar from the view_navigation_bar layout with two title modes. setTitle shows
 * plain text, while setComeInTitle and setMySushiTitle show a step header made of a previous-step
 * link, a status pictogram and a step label. The back area, the close button and the previous-step
 * link trigger onBackPressed, and the menu area triggers showMenuNavBar, each only when the
 * context is a BaseActivity. In any other context those clicks do nothing. Only the (Context,
 * AttributeSet) constructor inflates the layout, and the visibility methods overwrite one another,
 * so the last call decides.
 */
package com.ixdavan.common.view.navigationbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.commons.SSComeInStatus;

public class SSNavigationBarView extends RelativeLayout {

    private final Context context;
    private TextView titreNavBar;
    private TextView lastStepTextView;
    private LinearLayout titreComeInNavBarLayout;
    private ImageView titreComeInNavBarImageView;
    private TextView titreComeInNavBarTextView;
    private ImageView showMenu;
    private LinearLayout showMenuLayout;
    private ImageView backButton;
    private LinearLayout closeModale;

    /**
     * May stay null, which is why changeAction checks it before calling.
     */
    private OnNavigationBarViewListener onNavigationBarViewListener;

    public void setOnNavigationBarViewListener(OnNavigationBarViewListener onNavigationBarViewListener) {
        this.onNavigationBarViewListener = onNavigationBarViewListener;
    }


    /**
     * Inflates nothing, so every child-view field stays null.
     */
    public SSNavigationBarView(Context context) {
        super(context);
        this.context = context;
    }

    public SSNavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        construct();
    }

    /**
     * Throws AssertionError when there is no inflater, so a bar that is built always has its child
     * views.
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            throw new AssertionError();
        }
        mInflater.inflate(R.layout.view_navigation_bar, this, true);
        backButton = findViewById(R.id.backButton);
        titreNavBar = findViewById(R.id.titreNavBar);
        lastStepTextView = findViewById(R.id.lastStepTextView);
        titreComeInNavBarLayout = findViewById(R.id.titreComeInNavBarLayout);
        titreComeInNavBarImageView = findViewById(R.id.titreComeInNavBarImageView);
        titreComeInNavBarTextView = findViewById(R.id.titreComeInNavBarTextView);
        showMenu = findViewById(R.id.showMenu);
        showMenuLayout = findViewById(R.id.showMenuLayout);
        showMenuLayout.setOnClickListener(v -> {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showMenuNavBar();
            }
        });
        // Kept as a local because it is needed only to attach the back listener.
        LinearLayout layoutbackImage = findViewById(R.id.layoutbackImage);
        closeModale = findViewById(R.id.closeModale);
        showMenuLayout.setVisibility(VISIBLE);
        showMenu.setVisibility(VISIBLE);
        closeModale.setVisibility(GONE);
        closeModale.setOnClickListener(v -> {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onBackPressed();
            }
        });
        layoutbackImage.setOnClickListener(v -> {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onBackPressed();
            }
        });
        // The previous-step link acts as a second back control.
        lastStepTextView.setOnClickListener(v -> {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onBackPressed();
            }
        });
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
    public void hideClose(){
        closeModale.setVisibility(GONE);
        showMenuLayout.setVisibility(GONE);
        showMenu.setVisibility(GONE);
        showBack(true);

    }

    /**
     * Leaves the back button's visibility unchanged.
     */
    public void showMenu(){
        closeModale.setVisibility(GONE);
        showMenuLayout.setVisibility(VISIBLE);
        showMenu.setVisibility(VISIBLE);
    }

    public void hideMenu(){
        showMenuLayout.setVisibility(GONE);
        showMenu.setVisibility(GONE);
    }

    /**
     * Switches to plain-title mode by hiding the previous-step link and the step header.
     */
    public void setTitle(String title) {
        titreNavBar.setVisibility(VISIBLE);
        lastStepTextView.setVisibility(GONE);
        titreComeInNavBarLayout.setVisibility(GONE);
        titreNavBar.setText(title);
    }

    /**
     * Tints the status.picto() icon with ss_color_yellow. The previous-step link gets the
     * etape_precedente label and is shown only when displayBack is true. status must not be null.
     */
    public void setComeInTitle(SSComeInStatus status, String etape, boolean displayBack){
        titreNavBar.setVisibility(GONE);
        lastStepTextView.setText(context.getString(com.ixdavan.common.R.string.etape_precedente));
        lastStepTextView.setVisibility((displayBack) ? VISIBLE : GONE);
        titreComeInNavBarLayout.setVisibility(VISIBLE);
        titreComeInNavBarImageView.setImageDrawable(status.picto());
        titreComeInNavBarImageView.setColorFilter(ContextCompat.getColor(context, R.color.ss_color_yellow));
        titreComeInNavBarTextView.setText(etape);

    }

    /**
     * Fills the same header as setComeInTitle, but the icon and its tint come from status through
     * pictoMySushi and pictoTintColor. The link text is resolved through the context passed in,
     * not the field.
     */
    public void setMySushiTitle(Context context, SSComeInStatus status, String etape, boolean displayBack){
        titreNavBar.setVisibility(GONE);
        lastStepTextView.setText(context.getString(com.ixdavan.common.R.string.etape_precedente));
        lastStepTextView.setVisibility((displayBack) ? VISIBLE : GONE);
        titreComeInNavBarLayout.setVisibility(VISIBLE);
        titreComeInNavBarImageView.setImageDrawable(status.pictoMySushi());
        titreComeInNavBarImageView.setColorFilter(status.pictoTintColor());
        titreComeInNavBarTextView.setText(etape);
    }

    /**
     * Inflates nothing, so every child-view field stays null.
     */
    public SSNavigationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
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

    /**
     * Passes this bar to the registered listener and does nothing when no listener is set.
     */
    private void changeAction() {
        if (onNavigationBarViewListener != null) {
            onNavigationBarViewListener.change(this);
        }
    }

    public interface OnNavigationBarViewListener {
        void change(SSNavigationBarView navigationBarView);
    }
}
