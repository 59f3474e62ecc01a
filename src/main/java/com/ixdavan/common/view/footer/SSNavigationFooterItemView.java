/*
 * Single footer tab with an icon and a title, both tinted a highlight colour when selected and
 * white otherwise. The constructors that take attributes read the icon and title from the
 * SSNavigationFooterItemView styleable into typedArray, call construct to inflate
 * view_navigation_footer_item and apply them, then recycle the array. The one-argument constructor
 * leaves typedArray null, so construct skips that step. The title size depends on whether the
 * hosting activity has a small screen.
 */
package com.ixdavan.common.view.footer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSNavigationFooterItemView extends LinearLayout {

    private final Context context;
    /**
     * This array is valid only during construction. It is recycled as soon as construct returns
     * and must not be read afterwards.
     */
    private TypedArray typedArray;

    private boolean selected = false;

    private ImageView navigationFooterItemImageView;
    private TextView navigationFooterItemTitleTextView;

    public SSNavigationFooterItemView(Context context) {

        super(context);

        this.context = context;

        construct();

    }

    public SSNavigationFooterItemView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;
        this.typedArray = context.obtainStyledAttributes(attrs, R.styleable.SSNavigationFooterItemView);

        construct();
        this.typedArray.recycle();

    }

    public SSNavigationFooterItemView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        this.context = context;
        this.typedArray = context.obtainStyledAttributes(attrs, R.styleable.SSNavigationFooterItemView);

        construct();
        this.typedArray.recycle();

    }

    private void construct() {

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {

            return;

        }

        View view = mInflater.inflate(R.layout.view_navigation_footer_item, this, true);

        this.navigationFooterItemImageView = ((ImageView) view.findViewById(R.id.navigationFooterItemImageView));
        this.navigationFooterItemTitleTextView = ((TextView) view.findViewById(R.id.navigationFooterItemTitleTextView));

        if (typedArray != null) {

            // If the image attribute is missing, android.R.color.white is used as the resource.
            setPictoResource(typedArray.getResourceId(R.styleable.SSNavigationFooterItemView_navigation_footer_item_image, android.R.color.white));
            setTitle(typedArray.getString(R.styleable.SSNavigationFooterItemView_navigation_footer_item_title));

        }

        // The title is 9 sp on small screens and 10 sp otherwise. The cast requires an Activity
        // context, otherwise a ClassCastException is thrown.
        this.navigationFooterItemTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SSUtils.isSmallScreen((Activity) this.context) ? 9 : 10);

    }

    public void setPictoResource(int pictoResource) {

        this.navigationFooterItemImageView.setImageResource(pictoResource);

    }

    public void setTitle(String title) {

        this.navigationFooterItemTitleTextView.setText(title);

    }

    public boolean isSelected() {

        return this.selected;

    }

    /**
     * This overrides View.setSelected without calling super, so only this flag and the colours
     * change. The icon gets a colour filter of ss_color_light when selected and plain white when
     * not.
     */
    public void setSelected(boolean selected) {

        this.selected = selected;

        if (this.selected) {

            this.navigationFooterItemImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.ss_color_light));
            this.navigationFooterItemTitleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_light));

        } else {

            this.navigationFooterItemImageView.setColorFilter(Color.WHITE);
            this.navigationFooterItemTitleTextView.setTextColor(Color.WHITE);

        }

    }

    /**
     * Sets the icon and title together, with the same effect as calling setPictoResource and then
     * setTitle.
     */
    public void load(int imageResource, String title) {

        this.navigationFooterItemImageView.setImageResource(imageResource);
        this.navigationFooterItemTitleTextView.setText(title);

    }

}
