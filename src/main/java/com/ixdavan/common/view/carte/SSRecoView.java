/*
 * Shows two columns of ingredient names for a product, read from the local menu database on a
 * background thread and added as white TextViews on the UI thread. The context must be a
 * BaseActivity, because every constructor casts it. Loading starts from setIdProduit. The loaded
 * flag means that later calls only store the new id and do not start a second load, so the rows
 * from the first load stay.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.sqlite.SSCarteDAO;

import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

public class SSRecoView extends ConstraintLayout {

    // region variables
    private BaseActivity activity;
    /**
     * Stays null until setIdProduit is called. getIdProduit returns whatever was stored last.
     */
    private Integer idProduit;
    /**
     * Both lists are written by the background task and read by its UI callback.
     */
    private List<SSIngredient> ingredientList1;
    private List<SSIngredient> ingredientList2;
    private LinearLayout ingredientLayout1;
    private LinearLayout ingredientLayout2;
    /**
     * Becomes true once the task is scheduled, not when it completes.
     */
    private Boolean loaded = false;
    // endregion

    // region constructors

    public SSRecoView(@NonNull Context context) {
        super(context);
        activity = (BaseActivity)context;
        construct();
    }

    public SSRecoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity)context;
        construct();
    }

    public SSRecoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (BaseActivity) context;
        construct();
    }
    // endregion

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return ;

        mInflater.inflate(R.layout.view_composition, this, true);

        ingredientLayout1 = findViewById(R.id.ingredientLayout1);
        ingredientLayout2 = findViewById(R.id.ingredientLayout2);

        if (idProduit != null)
            loadDatas();
    }

    /**
     * A load starts only on the first call. On later calls the id changes but the shown rows do
     * not.
     */
    public void setIdProduit(Integer idProduit) {
        this.idProduit = idProduit;
        if (!this.loaded)
            loadDatas();
    }

    private void loadDatas() {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {

            @Override
            protected Boolean doWork() {

                // The DAO is queried twice with a third argument of 0 and then 1. The results fill
                // the first and second column respectively.
                ingredientList1 = SSCarteDAO.ingredientsInProduit(activity, idProduit, 0);
                ingredientList2 = SSCarteDAO.ingredientsInProduit(activity, idProduit, 1);
                return true;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean result) {

                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. One params object is
                // shared by every row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2);

                // A null or empty list adds nothing. Rows are only appended and never cleared.
                if (ingredientList1 != null && ingredientList1.size() > 0) {
                    for (SSIngredient ingredient : ingredientList1) {
                        TextView textView = new TextView(activity);
                        textView.setLayoutParams(params);
                        textView.setText(ingredient.getNom());
                        textView.setTextColor(activity.getResources().getColor(android.R.color.white));
                        ingredientLayout1.addView(textView);
                    }
                }
                if (ingredientList2 != null && ingredientList2.size() > 0) {
                    for (SSIngredient ingredient : ingredientList2) {
                        TextView textView = new TextView(activity);
                        textView.setTextColor(activity.getResources().getColor(android.R.color.white));
                        textView.setLayoutParams(params);
                        textView.setText(ingredient.getNom());
                        ingredientLayout2.addView(textView);
                    }
                }
            }
        });
        // Runs right after scheduling, so a setIdProduit call that arrives while the query is
        // still running does not start another load.
        this.loaded = true;
    }

    public Integer getIdProduit() {
        return this.idProduit;
    }

}
