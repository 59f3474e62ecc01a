/*
 * Lists the sections of one help category under a header that shows the category name, and opens
 * the detail page of a tapped section. The category and the section list are injected before
 * construct, which gives the list to the adapter and fills the header title. Because the header
 * counts as a list row, click positions are shifted by one to index the sections.
 */
package com.ixdavan.common.fragments.compte.serviceclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.compte.SSServiceClientSectionAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.zendesk.ZDCategorie;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.tracking.SSTracking;

import java.util.ArrayList;

public class SSServiceClientSectionFragment extends SSFragmentParent {

    private ZDCategorie categorie;
    /**
     * Starts empty so construct works even if setSections is never called.
     */
    private ArrayList<ZDSection> sections = new ArrayList<>();

    private TextView titleLabel;

    public SSServiceClientSectionFragment() {
        super();
    }

    public void setCategorie(ZDCategorie categorie) {
        this.categorie = categorie;
    }

    public void setSections(ArrayList<ZDSection> sections) {
        // Replaces the list reference, so it must be called before construct, which hands the
        // current list to the adapter.
        this.sections = sections;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_service_client_section;
    }

    @Override
    protected String getNavigationBarTitle() {
        return this.activity.getString(R.string.besoin_d_aide);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(this.getViewLayout(), container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if(this.getView() == null) return;

        final ListView listeViewSections = this.getView().findViewById(R.id.listeViewSections);

        View header = activity.getLayoutInflater().inflate(R.layout.view_header_sections_service_client, listeViewSections, false);
        // Unlike the category screen, this header stays selectable, so the click handler must skip
        // it itself.
        listeViewSections.addHeaderView(header);

        this.titleLabel = header.findViewById(R.id.titleLabel);

        listeViewSections.setOnItemClickListener((parent, view, position, id) -> {
            // position 0 is the header view
            if (position < 1) return;
            // Positions come from the ListView and include the header, so position 1 is sections
            // index 0.
            ZDSection section = sections.get(position - 1);
            final SSServiceClientDetailFragment fragment = new SSServiceClientDetailFragment();
            fragment.setSection(section);
            activity.addFragmentToBackStack(fragment, true);
            SSTracking.trackEvent(activity, "compte", "aide", section.getNom(), "compte/aide/catégorie/suggestions");
        });

        SSServiceClientSectionAdapter sectionAdapter = new SSServiceClientSectionAdapter(
                activity,
                this.sections
        );
        listeViewSections.setAdapter(sectionAdapter);

        // Runs after titleLabel is looked up; calling reloadDatas before that would use a null
        // label.
        this.reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSTracking.trackScreen(this.activity, "compte", "aide", "aide/catégorie/suggestions");
    }

    private void reloadDatas() {
        // A missing category shows an empty title rather than failing.
        titleLabel.setText(this.categorie != null ? this.categorie.getNom() : "");
    }

}
