/*
 * Shows the help-centre categories loaded from the local help database and routes a tapped
 * category by how many sections it holds. One section opens its detail page directly, several open
 * a section list, and zero opens nothing, although the tap is still tracked. The adapter wraps the
 * same list object the fragment fills, so reloading means refilling that list and notifying the
 * adapter.
 */
package com.ixdavan.common.fragments.compte.serviceclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.compte.SSServiceClientAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.zendesk.ZDCategorie;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.sqlite.SSZendeskDAO;
import com.ixdavan.common.tracking.SSTracking;

import java.util.ArrayList;
import java.util.List;

public class SSServiceClientFragment extends SSFragmentParent {

    /**
     * Final, because the adapter keeps a reference to this exact list; replacing it would leave
     * the adapter showing stale data.
     */
    private final List<ZDCategorie> categories = new ArrayList<ZDCategorie>();
    private SSServiceClientAdapter categoriesAdapter;

    public SSServiceClientFragment() {
        super();
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_service_client;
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

        final ListView serviceClientCategoriesListView = this.getView().findViewById(R.id.serviceClientCategoriesListView);

        View header = activity.getLayoutInflater().inflate(R.layout.view_header_categories_service_client, serviceClientCategoriesListView, false);
        // The header is added as non-selectable, so taps on it are not treated as item clicks.
        serviceClientCategoriesListView.addHeaderView(header, null, false);
        serviceClientCategoriesListView.setOnItemClickListener((parent, view, position, id) -> {
            // parent.getAdapter() is the header-wrapping adapter of the ListView, which shifts the
            // position past the header itself. For example, position 1 maps to the first category,
            // and the header's own slot yields the null data passed above, which the null check
            // skips.
            ZDCategorie categorie = (ZDCategorie) parent.getAdapter().getItem(position);
            if(categorie != null) {
                ArrayList<ZDSection> sections = SSZendeskDAO.sectionsInCategorie(activity, categorie.getIdCategorie());
                // A category with no sections opens nothing, but the event below is still tracked.
                if(sections.size() > 0) {
                    // With a single section the intermediate list is skipped and the detail page
                    // opens directly.
                    if(sections.size() == 1) {
                        final SSServiceClientDetailFragment fragment = new SSServiceClientDetailFragment();
                        fragment.setSection(sections.get(0));
                        activity.addFragmentToBackStack(fragment, true);
                    } else {
                        SSServiceClientSectionFragment fragment = new SSServiceClientSectionFragment();
                        fragment.setCategorie(categorie);
                        fragment.setSections(sections);
                        activity.addFragmentToBackStack(fragment, true);
                    }
                }
                SSTracking.trackEvent(activity, "compte", "aide", categorie.getNom(), "compte/aide/catégorie");
            }
        });

        categoriesAdapter = new SSServiceClientAdapter(activity, categories);
        serviceClientCategoriesListView.setAdapter(categoriesAdapter);

        // The adapter must be set before reloadDatas, which notifies it.
        this.reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.activity.showNavigationBar(true);
        this.activity.showFooter(true, true);
        SSTracking.trackScreen(this.activity, "compte", "aide", "aide/catégorie");
    }

    private void reloadDatas() {
        // The list is filled in place, and the adapter is then notified so it redraws.
        this.categories.clear();
        this.categories.addAll(SSZendeskDAO.categories(activity));
        this.categoriesAdapter.notifyDataSetChanged();
    }

}
