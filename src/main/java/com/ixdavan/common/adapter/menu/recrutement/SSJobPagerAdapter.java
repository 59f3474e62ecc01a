/*
 * Supplies a ViewPager with an endless carousel of job pages, each showing one job's picto text
 * inside a round outlined badge and the job's name. instantiateItem maps each pager position onto
 * the job list with a modulo, tags the page with that job, and returns the page itself as its key.
 * Because the page is its own key, isViewFromObject compares by identity and destroyItem removes
 * that same view. A tap on a page reads the tag and reports the job to the listener, when one has
 * been set.
 */
package com.ixdavan.common.adapter.menu.recrutement;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSJob;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSJobPagerAdapter extends PagerAdapter {


    /**
     * Callback that receives this adapter and the job of the tapped page.
     */
    public interface OnJobPagerAdapterListener {
        void selectJob(SSJobPagerAdapter pagerAdapter, SSJob selectedJob);
    }

    private Context context;
    private List<SSJob> jobs;
    private OnJobPagerAdapterListener onJobPagerAdapterListener;

    public void setOnJobPagerAdapterListener(OnJobPagerAdapterListener onJobPagerAdapterListener) {
        this.onJobPagerAdapterListener = onJobPagerAdapterListener;
    }

    public SSJobPagerAdapter(Context context, List<SSJob> jobs) {
        super();
        this.context = context;
        this.jobs = jobs;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the page that instantiateItem added and returned as its key.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {

        // Effectively endless paging; positions wrap around the job list
        return Integer.MAX_VALUE;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = LayoutInflater.from(context);

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.adapter_pager_job, collection, false);

        // The job is read from the tag at click time, so the listener gets whichever job was bound
        // below. With no listener set, taps do nothing.
        layout.setOnClickListener(view -> {
            SSJob job = (SSJob) view.getTag();
            if (onJobPagerAdapterListener != null) {
                onJobPagerAdapterListener.selectJob(this, job);

            }
        });

        TextView jobPictoTextView = (TextView) layout.findViewById(R.id.jobPictoTextView);
        TextView jobLabelTextView = (TextView) layout.findViewById(R.id.jobLabelTextView);

        // A transparent fill, 50dp corners and a 1dp mid-gray stroke draw a round outline behind
        // the picto.
        GradientDrawable jobPictoTextViewBackgroundDrawable = new GradientDrawable();
        jobPictoTextViewBackgroundDrawable.setColor(0);
        jobPictoTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(context, 50));
        jobPictoTextViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray));
        jobPictoTextView.setBackgroundDrawable(jobPictoTextViewBackgroundDrawable);


        // Wraps the position onto the list, so position 7 with 3 jobs gives index 1. The list must
        // hold at least one job for the modulo to work.
        SSJob job = jobs.get(position % jobs.size());
        layout.setTag(job);
        jobPictoTextView.setText(job.pictoText());
        jobLabelTextView.setText(job.getNom());

        collection.addView(layout);
        return layout;
    }
}
