/*
 * Lists categories as tall image cards, each sized to the screen height minus the activity's
 * navigation footer and a small gap. getView reuses convert views through a ViewHolder tag.
 * initializeViews resizes the card and loads the categorieListe picture with Glide, scaled to fit
 * inside the view.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSCategorieImageAdapter extends BaseAdapter {
    // Données
    private Context context;

    // Layout inflater
    private LayoutInflater layoutInflater;

    // Variables
    private List<SSCategorie> objects;

    // Constructor
    public SSCategorieImageAdapter(Context context, List<SSCategorie> objects) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.objects = objects;
    }

    // Count
    @Override
    public int getCount() {
        return (this.objects.size());
    }

    // Item
    @Override
    public SSCategorie getItem(int i) {
        return (this.objects.get(i));
    }

    // Item id
    @Override
    public long getItemId(int i) {
        return (i);
    }

    // View
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated against the parent without attaching, so list layout params apply and the
            // height override below has params to change.
            view = layoutInflater.inflate(R.layout.adapter_categorie_image, parent, false);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        SSCategorie categorie = this.getItem(position);
        this.initializeViews(categorie, holder);

        return (view);
    }

    // Initialisation des views
    private void initializeViews(SSCategorie categorie, final ViewHolder holder) {

        // Hauteur utilisable
        BaseActivity baseActivity = (BaseActivity) this.context;
        // The context must be a BaseActivity, since both the window metrics and the footer height
        // come from it; the metrics are re-read on every bind.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        baseActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Redéfinir la hauteur du content layout
        int navbarHeight = baseActivity.getNavigationFooterHeight();
        // Card height is the full display height minus the footer height minus
        // SSUtils.getValueInDP of 20. For a 1920-pixel display, a 150-pixel footer and a converted
        // value of 60, that gives 1710. The params object is changed in place while the row is
        // bound, before the list lays it out.
        holder.categorieImageContentLayout.getLayoutParams().height = displayMetrics.heightPixels - navbarHeight - SSUtils.getValueInDP(this.context, 20);

        // Picture (if needed)
        if (categorie.getPicture() != 0) {

            // Picture URL
            String pictureURL = categorie.pictureURL(context, SSPictureType.categorieListe);

            // Glide
            Glide.with(context)
                    .applyDefaultRequestOptions(new RequestOptions().centerInside())
                    .load(pictureURL)
                    .into(holder.categorieImageView);
        }
        else {
            // A picture value of zero clears the image, which also wipes any picture left from the
            // category this recycled row showed before.
            holder.categorieImageView.setImageBitmap(null);
        }
    }

    // View holder
    protected class ViewHolder {

        // Views
        private RelativeLayout categorieImageContentLayout;
        private ImageView categorieImageView;

        // Constructor
        public ViewHolder(View view) {

            // Views
            this.categorieImageContentLayout = (RelativeLayout) view.findViewById(R.id.categorieImageContentLayout);
            this.categorieImageView = (ImageView) view.findViewById(R.id.categorieImageView);
        }
    }
}
