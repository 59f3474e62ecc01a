/*
 * Shows an HTML description inside an inflated layout and turns a click into opening the first
 * link it contains. Only the two-argument constructor stores a description before construct
 * inflates view_description, so only that path renders text; the attribute constructors leave it
 * null. clickAction reads the links that Html.fromHtml turned into spans, sends PDF links to an
 * external viewer and wraps any other link in a custom-scheme URI.
 */
package com.ixdavan.common.view.carte;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;

import java.net.URLEncoder;

/**
 * SSDescriptionView
 */

public class SSDescriptionView extends RelativeLayout {

    private String description;
    private TextView descriptionLabel;

    /**
     * Every constructor casts its context to BaseActivity, so this view needs a BaseActivity
     * context or construction throws ClassCastException.
     */
    private final BaseActivity activity;

    /**
     * SSDescriptionView Constructors
     * @param context Context
     * @param description String
     */
    public SSDescriptionView(Context context, String description) {
        super(context);
        this.activity = (BaseActivity) context;
        this.description = description;
        construct();
    }

    /**
     * SSDescriptionView Constructors
     * @param context Context
     * @param attrs AttributeSet
     */
    public SSDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (BaseActivity) context;
        construct();
    }

    /**
     * SSDescriptionView Constructors
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public SSDescriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.activity = (BaseActivity) context;
        construct();
    }

    /**
     * Builds the SSDescriptionView
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {
            return;
        }

        View view = mInflater.inflate(R.layout.view_description, this, true);
        descriptionLabel = view.findViewById(R.id.descriptionLabel);

        // Load data ?
        if (description != null) {
            loadDatas();
        }
    }

    /**
     * Loads datas
     */
    private void loadDatas() {
        // An empty string leaves the label's layout text untouched rather than clearing it.
        if (description != null && description.length() > 0) {
            // Load description text
            descriptionLabel.setText(Html.fromHtml(description));
        }
    }

    /**
     * Click action
     */
    public void clickAction() {
        // Only the first link is used; text with no <a href> produces no spans and the click does
        // nothing.
        if (descriptionLabel.getUrls().length > 0) {
            String urlString = descriptionLabel.getUrls()[0].getURL();

            if (urlString != null && urlString.length() > 0) {
                // The check ignores case, so a link ending in .PDF also goes to the PDF viewer.
                if (urlString.toLowerCase().endsWith(".pdf")) {
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(Uri.parse(urlString),"application/pdf");
                    // NO_HISTORY keeps the viewer activity off the back stack once the user leaves
                    // it.
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    try {
                        activity.startActivity(target);
                    } catch (ActivityNotFoundException e) {
                        // No installed app can open PDFs; the click does nothing.
                    }
                } else {
                    String url = "ixdavan://landing?url=";

                    try {
                        url += URLEncoder.encode(urlString, "utf-8");
                    } catch (Exception e) {
                        url = "" + url;
                    }

                    Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    activity.startActivity(target);
                }
            }
        }
    }
}
