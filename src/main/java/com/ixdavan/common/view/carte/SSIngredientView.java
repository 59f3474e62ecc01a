/*
 * Lists a product's ingredients in two groups, each with an optional upper-cased heading.
 * setIdProduit stores the product id and both titles and starts loadDatas. The Needle task fills
 * ingredientList1 and ingredientList2 from SSCarteDAO in doWork on a background thread, then
 * rebuilds ingredientLayout1 and ingredientLayout2 from them in thenDoUiRelatedWork on the UI
 * thread. Ingredient rows read textColor when that UI step runs, so a colour set afterwards does
 * not change rows already built.
 */
package com.ixdavan.common.view.carte;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * SSIngredientView
 */

public class SSIngredientView extends LinearLayout {

    private LinearLayout ingredientLayout1;
    private LinearLayout ingredientLayout2;
    private Integer idProduit;
    /**
     * Set once the first load is queued; later setIdProduit calls then only replace the fields.
     */
    private Boolean loaded = false;
    /**
     * Titles default to empty, which suppresses the heading row for that group.
     */
    private String titre1 = "";
    private String titre2 = "";

    /**
     * Written by the background step and read by the UI step of the same task.
     */
    private List<SSIngredient> ingredientList1;
    private List<SSIngredient> ingredientList2;

    /**
     * Colour of ingredient rows only; headings always use ss_color_light.
     */
    private int textColor = Color.WHITE;

    /**
     * Every constructor casts its context, so this view needs a BaseActivity.
     */
    private final BaseActivity activity;

    /**
     * Sets text color
     * @param textColor int
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * SSIngredientView Constructors
     * @param context Context
     */
    public SSIngredientView(Context context) {
        super(context);
        this.activity = (BaseActivity) context;
        construct();
    }

    /**
     * SSIngredientView Constructors
     * @param context Context
     * @param attrs AttributeSet
     */
    public SSIngredientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (BaseActivity) context;
        construct();
    }

    /**
     * SSIngredientView Constructors
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public SSIngredientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.activity = (BaseActivity) context;
        construct();
    }

    /**
     * Builds the SSIngredientView
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (mInflater == null) {
            return;
        }

        // Load view
        View view = mInflater.inflate(R.layout.view_composition, this, true);
        ingredientLayout1 = view.findViewById(R.id.ingredientLayout1);
        ingredientLayout2 = view.findViewById(R.id.ingredientLayout2);

        // The constructors call construct before any id can be set, so idProduit is null here and
        // loading starts from setIdProduit instead.
        if (idProduit != null) {
            loadDatas();
        }
    }

    /**
     * Sets idProduit
     * @param idProduit Integer
     * @param titre1 String
     * @param titre2 String
     */
    public void setIdProduit(Integer idProduit, String titre1, String titre2) {
        this.idProduit = idProduit;
        this.titre1 = titre1;
        this.titre2 = titre2;

        // Because loaded is never reset, a second call with a new id updates idProduit and the
        // titles without fetching or redrawing.
        if (!loaded) {
            loadDatas();
        }
    }

    /**
     * Loads datas
     */
    private void loadDatas() {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork() {
                // The last argument, 0 or 1, selects which of the two ingredient groups is fetched
                // for the same product.
                ingredientList1 = SSCarteDAO.ingredientsInProduit(activity, idProduit, 0);
                ingredientList2 = SSCarteDAO.ingredientsInProduit(activity, idProduit, 1);

                return true;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean datas) {
                // Each layout is cleared even when its list turns out null or empty, so such a
                // group shows nothing at all, not even its heading.
                ingredientLayout1.removeAllViews();

                // Build ingredient list (1)
                if (ingredientList1 != null && ingredientList1.size() > 0) {
                    // Build titleTextView
                    if (titre1.length() > 0) {
                        SSHelveticaNeueTextView titre1TextView = new SSHelveticaNeueTextView(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, SSUtils.getValueInDP(activity, 10));
                        titre1TextView.setLayoutParams(layoutParams);

                        titre1TextView.setGravity(Gravity.START);
                        titre1TextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                        titre1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        // The heading is upper-cased with a colon appended, e.g. a title of sauce
                        // shows as SAUCE :.
                        titre1TextView.setText(titre1.toUpperCase() + " :");

                        ingredientLayout1.addView(titre1TextView);
                    }

                    // One full-width 15sp row per ingredient, in the order the DAO returned them.
                    for (SSIngredient ingredient : ingredientList1) {
                        SSHelveticaNeueTextView textView = new SSHelveticaNeueTextView(activity);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        textView.setGravity(Gravity.START);
                        textView.setTextColor(textColor);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        textView.setText(ingredient.getNom());

                        ingredientLayout1.addView(textView);
                    }
                }

                // The second group repeats the first group's steps against its own layout, list
                // and title.
                ingredientLayout2.removeAllViews();

                // Build ingredient list (2)
                if (ingredientList2 != null && ingredientList2.size() > 0) {
                    // Build titleTextView
                    if (titre2.length() > 0) {
                        SSHelveticaNeueTextView titre2TextView = new SSHelveticaNeueTextView(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, SSUtils.getValueInDP(activity, 10));
                        titre2TextView.setLayoutParams(layoutParams);

                        titre2TextView.setGravity(Gravity.START);
                        titre2TextView.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                        titre2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        titre2TextView.setText(titre2.toUpperCase() + " :");

                        ingredientLayout2.addView(titre2TextView);
                    }

                    for (SSIngredient ingredient : ingredientList2) {
                        SSHelveticaNeueTextView textView = new SSHelveticaNeueTextView(activity);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        textView.setGravity(Gravity.START);
                        textView.setTextColor(textColor);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        textView.setText(ingredient.getNom());

                        ingredientLayout2.addView(textView);
                    }
                }
            }
        });

        // Set as soon as the task is queued, before the query has finished.
        loaded = true;
    }

    /**
     * Gets idProduit
     * @return Integer
     */
    public Integer getIdProduit() {
        return idProduit;
    }
}
