package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.ui.TCConsentElement;

/**
 * Details of one category: its name, description and legal description, and a button to the
 * vendors of that category. Must be hosted by TCPrivacyCenter.
 */
public class TCPurposesDetailsFragment extends Fragment {

    private TCConsentElement consentItem;

    public TCPurposesDetailsFragment() {
    }

    public void setConsentItem(TCConsentElement consentItem) {
        this.consentItem = consentItem;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_pc_purpose_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system, the fragment has no item; TCPrivacyCenter.onCreate then opens
        // its first screen again in the container, in place of this one.
        if (consentItem == null) return;
        TCPrivacyCenter privacyCenter = (TCPrivacyCenter) getActivity();
        TCCategory category = consentItem.getCategory();

        ((TextView) view.findViewById(R.id.tc_details_title)).setText(category.getName());
        ((TextView) view.findViewById(R.id.tc_details_description)).setText(category.getDescription());
        TextView legal = view.findViewById(R.id.tc_details_legal);
        if (category.getDescriptionLegal() != null) {
            legal.setText(category.getDescriptionLegal());
        } else {
            legal.setVisibility(View.GONE);
        }

        Button relatedVendorsButton = view.findViewById(R.id.tc_related_vendors_button);
        relatedVendorsButton.setText(privacyCenter.getUiManager().getPrivacyJson().getTexts().getGeneric().getRelatedVendorsButton());
        relatedVendorsButton.setOnClickListener(v -> privacyCenter.popRelatedVendorFragmentTo(category));
    }
}
