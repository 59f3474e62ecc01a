package com.ixdavan.common.adapter.actualites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixdavan.common.R;

/**
 * Pager with the four fixed pictures of the custom box tutorial. The texts that go with them are
 * set by SSTutoCustomBoxDialog.
 */
public class SSCustomBoxTutoPagerAdapter extends PagerAdapter {

    /**
     * One picture per page, in page order. The count of 4 has to match the dialog's indicators.
     */
    private static final int[] PICTURES = {R.drawable.tutoriel_custom_box_0, R.drawable.tutoriel_custom_box_1, R.drawable.tutoriel_custom_box_2, R.drawable.tutoriel_custom_box_3};

    private final Context context;

    public SSCustomBoxTutoPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return PICTURES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the page views themselves, as returned by instantiateItem.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.adapter_pager_photo, collection, false);

        ImageView photoImageView = (ImageView) layout.findViewById(R.id.photoImageView);
        photoImageView.setImageResource(PICTURES[position]);

        collection.addView(layout);
        return layout;
    }
}
