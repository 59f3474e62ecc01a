/*
 * Shows a product's energy in kcal and builds a nutrition table at run time from the product's
 * nutritional JSON. Only the two-argument constructor sets the product; the attribute-set
 * constructors leave it null, and reloadDatas then draws nothing. construct inflates the layout
 * and defers reloadDatas with post on the scroll view, because each table cell is a third of that
 * view's measured width. reloadDatas reads a "col" array of header strings and a "line" array of
 * objects, each holding a "name" and its own "col" array of values. It adds a header row and then
 * one row per line, each followed by a thin separator.
 */
package com.ixdavan.common.view.carte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueTextView;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSNutritionnelleView extends LinearLayout {

    // Views
    private TextView nutritionnelleTextView;
    private HorizontalScrollView nutritionnelleDatasScrollView;
    private LinearLayout nutritiennelleDatasLayout;

    // Data
    private final Context context;
    private SSProduit produit;

    /**
     * The product is assigned before construct so the posted reload can find it.
     */
    public SSNutritionnelleView(Context context, SSProduit produit) {
        super(context);
        this.context = context;
        this.produit = produit;
        construct();
    }

    public SSNutritionnelleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSNutritionnelleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Création et initialisation de la vue
     */
    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return;
        // The layout is attached to this view, so the children are then looked up on this view.
        mInflater.inflate(R.layout.view_nutritionnelle, this, true);

        nutritionnelleTextView = findViewById(R.id.nutritionnelleTextView);
        nutritionnelleDatasScrollView = findViewById(R.id.nutritionnelleDatasScrollView);
        nutritiennelleDatasLayout = findViewById(R.id.nutritiennelleDatasLayout);

        // Deferred so it runs after a layout pass. Called directly, getWidth() could still return
        // 0 and every cell would be zero pixels wide.
        nutritionnelleDatasScrollView.post(this::reloadDatas);
    }

    /**
     * Rechargement des données du tableau de nutritionnelle
     */
    @SuppressLint("SetTextI18n")
    private void reloadDatas() {
        if (produit == null)
            return;

        // Fills the {{0}} placeholder with getKilojoules() in kcal (1 kcal = 4.184 kJ), rounded.
        nutritionnelleTextView.setText(context.getString(R.string.n_kcal).replace("{{0}}", String.valueOf(Math.round(produit.getKilojoules() / 4.184))));

        JSONArray lignes = SSJSONUtils.getJSONArray(produit.getNutritional(), "line");
        JSONArray colonnes = SSJSONUtils.getJSONArray(produit.getNutritional(), "col");

        // Both arrays must be present and non-empty; otherwise the whole table area is hidden.
        if (lignes != null && lignes.length() > 0 && colonnes != null && colonnes.length() > 0) {
            nutritionnelleDatasScrollView.setVisibility(View.VISIBLE);

            // Clearing the earlier rows makes a second call rebuild the table instead of appending
            // to it.
            nutritiennelleDatasLayout.removeAllViews();

            // Each cell is a third of the scroll view's width. At 900 px every cell is 300 px, so
            // a row name plus three values spans 1200 px.
            int colonneWidth = nutritionnelleDatasScrollView.getWidth() / 3;

            LinearLayout colonnesLayout = new LinearLayout(context);
            LinearLayout.LayoutParams colonnesLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(context, 40));
            colonnesLayoutParams.setMargins(0, SSUtils.getValueInDP(context, 10), 0, 0);
            colonnesLayout.setLayoutParams(colonnesLayoutParams);
            colonnesLayout.setOrientation(HORIZONTAL);
            colonnesLayout.setBaselineAligned(false);
            colonnesLayout.setGravity(Gravity.CENTER);
            nutritiennelleDatasLayout.addView(colonnesLayout);
            for (int i = 0; i < colonnes.length(); i++) {
                String colonne = SSJSONUtils.getStringValue(colonnes, i);
                SSHelveticaNeueTextView colonneTextView = new SSHelveticaNeueTextView(context);
                LinearLayout.LayoutParams colonneTextViewLayoutParams = new LinearLayout.LayoutParams(colonneWidth, LayoutParams.WRAP_CONTENT);
                // Only the first header cell gets a left margin of one column width, which lines
                // the headers up over the value cells and leaves the space above the row-name
                // column empty. With 300 px cells the first header starts at 300 px.
                colonneTextViewLayoutParams.setMargins(i == 0 ? colonneWidth : 0, 0, 0, 0);
                colonneTextView.setLayoutParams(colonneTextViewLayoutParams);
                colonneTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                colonneTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
                colonneTextView.setText(colonne);
                colonnesLayout.addView(colonneTextView);
            }

            View separatorView = new View(context);
            LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(context, 0.5f));
            separatorView.setLayoutParams(separatorViewLayoutParams);
            separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_half_gray));
            nutritiennelleDatasLayout.addView(separatorView);

            for (int i = 0; i < lignes.length(); i++) {
                // Each line object puts its row name in the first cell and its values in the cells
                // after it, placed left to right under the headers by position.
                JSONObject ligneJSON = SSJSONUtils.getJSONObject(lignes, i);

                LinearLayout lignesLayout = new LinearLayout(context);
                // Rows have a fixed 40 dp height like the header row, and their width wraps the
                // cells, so wide tables extend past the visible width.
                LinearLayout.LayoutParams lignesLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(context, 40));
                lignesLayout.setLayoutParams(lignesLayoutParams);
                lignesLayout.setOrientation(HORIZONTAL);
                lignesLayout.setBaselineAligned(false);
                lignesLayout.setGravity(Gravity.CENTER);
                nutritiennelleDatasLayout.addView(lignesLayout);

                String ligneName = SSJSONUtils.getStringValue(ligneJSON, "name");
                SSHelveticaNeueTextView ligneHeaderTextView = new SSHelveticaNeueTextView(context);
                LinearLayout.LayoutParams ligneHeaderTextViewLayoutParams = new LinearLayout.LayoutParams(colonneWidth, LayoutParams.WRAP_CONTENT);
                ligneHeaderTextView.setLayoutParams(ligneHeaderTextViewLayoutParams);
                ligneHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                ligneHeaderTextView.setTextColor(Color.WHITE);
                ligneHeaderTextView.setText(ligneName);
                lignesLayout.addView(ligneHeaderTextView);

                JSONArray ligneDatasArray = SSJSONUtils.getJSONArray(ligneJSON, "col");

                // A line with no values still gets its name cell and its separator.
                if (ligneDatasArray != null && ligneDatasArray.length() > 0) {
                    for (int j = 0; j < ligneDatasArray.length(); j++) {
                        String value = SSJSONUtils.getStringValue(ligneDatasArray, j);
                        SSHelveticaNeueTextView ligneDataTextView = new SSHelveticaNeueTextView(context);
                        LinearLayout.LayoutParams ligneDataTextViewLayoutParams = new LinearLayout.LayoutParams(colonneWidth, LayoutParams.WRAP_CONTENT);
                        ligneDataTextView.setLayoutParams(ligneDataTextViewLayoutParams);
                        ligneDataTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        ligneDataTextView.setTextColor(Color.WHITE);
                        ligneDataTextView.setText(value);
                        lignesLayout.addView(ligneDataTextView);
                    }
                }

                // A 0.5 dp separator follows every row, just as one follows the header row.
                View separatorLigneView = new View(context);
                LinearLayout.LayoutParams separatorLigneViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(context, 0.5f));
                separatorLigneView.setLayoutParams(separatorLigneViewLayoutParams);
                separatorLigneView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_half_gray));
                nutritiennelleDatasLayout.addView(separatorLigneView);
            }
        } else
            nutritionnelleDatasScrollView.setVisibility(View.GONE);
    }

}
