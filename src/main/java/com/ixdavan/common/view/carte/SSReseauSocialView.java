/*
 * Lists Instagram entries as stacked SSInstagramView rows, each full width and 140dp high, and
 * reports a tapped entry to an optional listener. The entries can only be supplied through the
 * two-argument constructor. The XML constructors keep the default empty list and so show no rows.
 * construct inflates the layout and builds the rows at once.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.actualite.SSInstagramView;

import java.util.ArrayList;
import java.util.List;

public class SSReseauSocialView extends ConstraintLayout {

    // region subtypes
    public interface OnReseauSocialViewListener {
        /**
         * Receives this view and the entry whose row was tapped.
         */
        void selectReseau(SSReseauSocialView reseauSocialView, SSInstagram instagram);
    }
    // endregion

    // region variables
    private final Context context;
    /**
     * May stay null, in which case taps do nothing.
     */
    private OnReseauSocialViewListener onReseauSocialViewListener;
    private LinearLayout reseauLayout;
    /**
     * Starts as an empty list and is replaced only by the list constructor.
     */
    private List<SSInstagram> instagrams = new ArrayList<>();
    // endregion

    // region properties
    public void setOnReseauSocialViewListener(OnReseauSocialViewListener onReseauSocialViewListener) {
        this.onReseauSocialViewListener = onReseauSocialViewListener;
    }
    // endregion

    // region constructors
    public SSReseauSocialView(@NonNull Context c, @Nullable AttributeSet attrs) {
        super(c, attrs);
        this.context = c;
        construct();
    }

    public SSReseauSocialView(@NonNull Context c, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        this.context = c;
        construct();
    }

    public SSReseauSocialView(@NonNull Context context, List<SSInstagram> instagrams) {
        super(context);
        this.context = context;
        this.instagrams = instagrams;
        construct();
    }
    // endregion

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)
            return ;

        View layout = mInflater.inflate(R.layout.view_produit_reseau, this, true);
        this.reseauLayout = layout.findViewById(R.id.reseauLayout);
        reloadDatas();
    }

    private void reloadDatas() {
        // Existing rows are removed first, so rebuilding does not add duplicates.
        this.reseauLayout.removeAllViews();

        // One listener is shared by all rows. It finds the entry through the row's tag, set below,
        // and reads the listener field at tap time, so a listener registered after construction
        // still receives the taps.
        View.OnClickListener instagramOnClickListener = view -> {
            SSInstagram instagram1 = (SSInstagram)view.getTag();
            if (onReseauSocialViewListener != null)
                onReseauSocialViewListener.selectReseau(this, instagram1);
        };

        for (SSInstagram instagram: this.instagrams) {
            SSInstagramView instagramView = new SSInstagramView(this.context);
            // The 140 height goes through SSUtils.getValueInDP before use as a pixel size, and the
            // width fills the parent.
            LinearLayout.LayoutParams instagramViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.context, 140));
            instagramView.setLayoutParams(instagramViewLayoutParams);
            instagramView.setTag(instagram);
            instagramView.loadInstagram(instagram);
            instagramView.setOnClickListener(instagramOnClickListener);
            this.reseauLayout.addView(instagramView);
        }
    }
}
