/*
 * Shows one job's picto text, name and HTML description on a child screen. The caller has to pass
 * the job through setJob before the fragment is constructed, because construct ends by calling
 * reloadDatas, which reads job directly. construct first binds the three views and puts an
 * outlined rounded background behind the picto.
 */
package com.ixdavan.common.fragments.menu.recrutement;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSJob;
import com.ixdavan.common.utils.SSUtils;

public class SSJobFragment extends SSFragmentParent {

    private TextView jobPictoTextView;

    private TextView jobTitleTextView;

    private TextView jobDescriptionTextView;

    /**
     * Set by setJob; reloadDatas uses it with no null check, so it must be set before construct
     * runs.
     */
    private SSJob job;

    public void setJob(SSJob job) {
        this.job = job;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_job;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getResources().getString(R.string.recrutement);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job, container, false);
    }

    @Override
    public void construct(Bundle savedState) {
        // Without an inflated view, nothing is bound or filled.
        if (getView() == null) {
            return;
        }

        jobPictoTextView = (TextView) getView().findViewById(R.id.jobPictoTextView);
        jobTitleTextView = (TextView) getView().findViewById(R.id.jobTitleTextView);
        jobDescriptionTextView = (TextView) getView().findViewById(R.id.jobDescriptionTextView);

        GradientDrawable jobPictoTextViewBackgroundDrawable = new GradientDrawable();
        jobPictoTextViewBackgroundDrawable.setColor(Color.TRANSPARENT);
        // A transparent fill with a 50dp radius and a 1dp mid-gray stroke draws only a rounded
        // outline around the picto text.
        jobPictoTextViewBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 50));
        jobPictoTextViewBackgroundDrawable.setStroke(SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_mid_gray));

        this.jobPictoTextView.setBackground(jobPictoTextViewBackgroundDrawable);

        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The navigation bar is shown and the menu and footer are hidden again on every resume.
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);
    }

    private void reloadDatas() {
        jobPictoTextView.setText(job.pictoText());
        jobTitleTextView.setText(job.getNom());
        // Only the description is treated as HTML; the picto text and the name are set as plain
        // text.
        jobDescriptionTextView.setText(Html.fromHtml(job.getDescription()));
    }
}
