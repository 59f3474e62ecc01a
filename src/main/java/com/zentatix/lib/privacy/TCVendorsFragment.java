package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;

import java.util.ArrayList;

/**
 * Vendors screen of the privacy center: every vendor, or those of one category, each with its
 * consent switch, and the save button. Must be hosted by TCPrivacyCenter.
 */
public class TCVendorsFragment extends Fragment {

    private TCPrivacyUIManager uiManager;
    private RecyclerView vendorsRecycler;
    /** Null for all vendors. */
    private TCCategory filterCategory;

    public TCVendorsFragment() {
    }

    /**
     * Shows only the vendors of this category (null for all), at once if the screen is shown.
     */
    public void setFilterCategory(TCCategory filterCategory) {
        this.filterCategory = filterCategory;
        if (vendorsRecycler != null) {
            showVendors();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_pc_vendors_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        uiManager = ((TCPrivacyCenter) getActivity()).getUiManager();
        vendorsRecycler = view.findViewById(R.id.tc_vendors_recycler);
        vendorsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        uiManager.setVendorsRecycler(vendorsRecycler);

        Button saveButton = view.findViewById(R.id.tc_save_button);
        saveButton.setText(uiManager.getPrivacyJson().getTexts().getGeneric().getSaveButton());
        saveButton.setOnClickListener(v -> {
            uiManager.onSaveClick();
            getActivity().finish();
        });
        showVendors();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        vendorsRecycler = null;
    }

    private void showVendors() {
        ArrayList<TCSettingsViewElement> elements = new ArrayList<>(uiManager.generateVendorsViewElements(filterCategory));
        // The list starts without detail rows, so every vendor starts closed.
        for (TCSettingsViewElement element : elements) {
            if (element instanceof TCVendor) {
                ((TCVendor) element).setDetailsShown(false);
            }
        }
        TCVendorsViewsListAdapter adapter = new TCVendorsViewsListAdapter(uiManager, elements);
        uiManager.registerAdapter(adapter);
        vendorsRecycler.setAdapter(adapter);
    }
}
