/*
 * Lays out the allergens of one product as a grid of SSAllergeneDetailView cells, four per row,
 * inside the view_allergenes layout. The product id comes from the int constructor or from
 * setIdProduit. construct inflates the layout and loads the grid straight away, and setIdProduit
 * clears and reloads it once the layout exists. Data comes from SSCarteDAO.allergenes. Every
 * constructor casts the context to BaseActivity, so the view must be created with a BaseActivity
 * context or the cast throws.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSAllergenesView extends ConstraintLayout {

    /**
     * Serves both as the Context for the cell views and as the argument to the DAO query.
     */
    private BaseActivity activity;
    /**
     * An Integer, so views built from XML start with null here until setIdProduit is called.
     */
    private Integer idProduit;

    // Views
    private LinearLayout allergenesContentLayout;

    /**
     * Stores the id and rebuilds the grid for that product.
     */
    public void setIdProduit(Integer idProduit) {
        this.idProduit = idProduit;
        // Before the layout exists only the id is stored. Clearing before reloading stops a second
        // grid being appended below the first.
        if (allergenesContentLayout != null) {
            allergenesContentLayout.removeAllViews();
            loadDatas();
        }
    }

    // Initializers

    public SSAllergenesView(@NonNull Context context, int idProduit) {
        super(context);
        this.activity = (BaseActivity) context;
        this.idProduit = idProduit;
        construct();
    }

    public SSAllergenesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.activity = (BaseActivity) context;
        construct();
    }

    public SSAllergenesView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = (BaseActivity) context;
        construct();
    }

    private void construct() {

        // Inflate layout
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }
        View layout = mInflater.inflate(R.layout.view_allergenes, this, true);

        // Get views
        allergenesContentLayout = layout.findViewById(R.id.allergenesContentLayout);

        loadDatas();
    }

    private void loadDatas() {

        // A null result leaves the content layout empty, with no rows.
        List<SSAllergene> allergenes = SSCarteDAO.allergenes(activity, idProduit);
        if (allergenes == null) {
            return;
        }

        // i counts the cells placed so far. Every fourth cell starts a new row: with 6 allergens,
        // rows start at i = 0 and i = 4, giving a row of 4 and a centred row of 2.
        int i = 0;
        // Null only before the first cell. At i = 0 the row branch always runs, so it is set
        // before any cell is added.
        LinearLayout currentRowLinearLayout = null;
        for (SSAllergene allergene : allergenes) {

            // Create new Row
            if (i % 4 == 0) {
                LinearLayout rowLinearLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                rowLinearLayout.setLayoutParams(rowLayoutParams);
                rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                allergenesContentLayout.addView(rowLinearLayout);
                currentRowLinearLayout = rowLinearLayout;
            }

            // Create Allergene view
            SSAllergeneDetailView allergeneDetailView = new SSAllergeneDetailView(activity);
            // Each cell is a fixed 90 dp wide and 110 dp tall, so four cells need 360 dp of row
            // width.
            LinearLayout.LayoutParams allergeneDetailLayoutParams = new LinearLayout.LayoutParams(
                    SSUtils.getValueInDP(activity, 90),
                    SSUtils.getValueInDP(activity, 110)
            );
            allergeneDetailView.setLayoutParams(allergeneDetailLayoutParams);
            allergeneDetailView.loadAllergene(allergene);
            currentRowLinearLayout.addView(allergeneDetailView);

            // Increment
            ++i;
        }

    }

    /**
     * Returns the stored id, which may be null for XML-built views that never got setIdProduit.
     */
    public Integer getIdProduit() {
        return idProduit;
    }

}
