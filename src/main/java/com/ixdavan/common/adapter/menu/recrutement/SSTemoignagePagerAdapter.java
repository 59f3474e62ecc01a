/*
 * Supplies a ViewPager with an endless carousel of testimonial pages, each showing a round photo,
 * a name, a short line and an HTML-rendered description. Pager positions are mapped onto the list
 * with a modulo. Each page view is returned as its own key, so isViewFromObject can compare by
 * identity and destroyItem can remove it.
 */
package com.ixdavan.common.adapter.menu.recrutement;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSTemoignage;
import com.ixdavan.common.models.commons.SSPictureType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class SSTemoignagePagerAdapter extends PagerAdapter {

    private Context context;
    private List<SSTemoignage> temoignages;

    public SSTemoignagePagerAdapter(Context context, List<SSTemoignage> temoignages) {
        super();
        this.context = context;
        this.temoignages = temoignages;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the page that instantiateItem added and returned as its key.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {

        // Effectively endless paging; positions wrap around the testimonial list
        return Integer.MAX_VALUE;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = LayoutInflater.from(context);

        // The page is inflated without attaching it, because addView at the end attaches it
        // exactly once.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.adapter_pager_temoignage, collection, false);

        CircleImageView temoignagePictureImageView = (CircleImageView) layout.findViewById(R.id.temoignagePictureImageView);
        TextView temoignageNomTextView = (TextView) layout.findViewById(R.id.temoignageNomTextView);
        TextView temoignagePosteTextView = (TextView) layout.findViewById(R.id.temoignagePosteTextView);
        TextView temoignageDescriptionTextView = (TextView) layout.findViewById(R.id.temoignageDescriptionTextView);

        // Guards the modulo below: with no testimonials every page is still created, but it is
        // left blank.
        if (temoignages.size() > 0) {

            // Wraps the position onto the list, so position 5 with 2 testimonials shows index 1.
            SSTemoignage temoignage = temoignages.get(position % temoignages.size());
            // Glide fetches the picture asynchronously and sets it on the circular view once it
            // has loaded.
            Glide.with(context).load(temoignage.pictureURL(context, SSPictureType.temoignage)).into(temoignagePictureImageView);
            temoignageNomTextView.setText(temoignage.getTitle());
            temoignagePosteTextView.setText(temoignage.getDescriptionShort());
            // The description is parsed as HTML, so its markup renders as styled text.
            temoignageDescriptionTextView.setText(Html.fromHtml(temoignage.getDescription()));

        } else {

            // Clears every field so that a blank page shows no image and no text.
            temoignagePictureImageView.setImageDrawable(null);
            temoignageNomTextView.setText("");
            temoignagePosteTextView.setText("");
            temoignageDescriptionTextView.setText("");

        }

        collection.addView(layout);
        return layout;
    }

}
