/*
 * Turns the UI manager's settings elements into rows inside a LinearLayout. Each consent element
 * gets a switch row, with its sub categories indented after it, and headers and labels get text
 * rows. onViewCreated takes the UI manager from the host activity, wires the vendors and save
 * buttons, then builds the rows. Each switch change goes to the UI manager and posts a full
 * rebuild. purposesContainer is the shared state: it is set with the view and cleared in
 * onDestroyView, and a rebuild without it does nothing.
 */
package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zentatix.lib.privacy.models.json.privacy.Generic;
import com.zentatix.lib.privacy.models.ui.TCConsentElement;
import com.zentatix.lib.privacy.models.ui.TCHeaderElement;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;
import com.zentatix.lib.privacy.models.ui.TCSimpleLabelElement;

/**
 * Purposes screen of the privacy center: the categories with their consent switches (sub
 * categories below their category), the vendors button and the save button. Tapping a category
 * name opens its details. Must be hosted by TCPrivacyCenter.
 */
public class TCPurposesFragment extends Fragment {

    /**
     * Taken from the host activity in onViewCreated and used by every row listener afterwards.
     */
    private TCPrivacyUIManager uiManager;
    /**
     * Parent of all rows; null before the view exists and after it is destroyed, which is what
     * refreshConsentViews checks.
     */
    private LinearLayout purposesContainer;

    public TCPurposesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_pc_purposes_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be TCPrivacyCenter; any other activity throws
        // ClassCastException here.
        uiManager = ((TCPrivacyCenter) getActivity()).getUiManager();
        purposesContainer = view.findViewById(R.id.tc_purposes_container);
        Generic generic = uiManager.getPrivacyJson().getTexts().getGeneric();

        Button vendorsButton = view.findViewById(R.id.tc_vendors_button);
        vendorsButton.setText(generic.getVendorButton());
        // The activity is fetched at click time, not captured when the view is built.
        vendorsButton.setOnClickListener(v -> ((TCPrivacyCenter) getActivity()).popVendorsFragment());

        Button saveButton = view.findViewById(R.id.tc_save_button);
        saveButton.setText(generic.getSaveButton());
        // Consents are stored through the UI manager first, then the whole activity closes, not
        // just this screen.
        saveButton.setOnClickListener(v -> {
            uiManager.onSaveClick();
            getActivity().finish();
        });
        // Rows can only be built now, after purposesContainer has been set above.
        refreshConsentViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A rebuild posted from a switch before the view was destroyed then returns early instead
        // of adding rows to a detached layout.
        purposesContainer = null;
    }

    /**
     * Rebuilds the rows from the UI manager's elements, when the screen is shown.
     */
    public void refreshConsentViews() {
        if (purposesContainer == null) {
            return;
        }
        // Clearing first makes each call a full rebuild, so repeated calls never duplicate rows.
        purposesContainer.removeAllViews();
        for (TCSettingsViewElement element : uiManager.getConsentCategoriesViewsElements()) {
            if (element instanceof TCConsentElement) {
                addConsentRow((TCConsentElement) element, false);
                // Only one level of sub elements is walked; elements of any other class are
                // skipped without a row.
                for (TCConsentElement subElement : ((TCConsentElement) element).getSubElements()) {
                    addConsentRow(subElement, true);
                }
            } else if (element instanceof TCHeaderElement) {
                // Headers always use the bold style, whatever the element holds.
                addLabelRow(((TCHeaderElement) element).getName(), TCPrivacyConstants.BOLD);
            } else if (element instanceof TCSimpleLabelElement) {
                addLabelRow(((TCSimpleLabelElement) element).getText(), ((TCSimpleLabelElement) element).getViewStyle());
            }
        }
    }

    private void addLabelRow(String text, int style) {
        // The container is given as parent only for layout params; addView attaches the row.
        View row = getLayoutInflater().inflate(R.layout.tc_pc_label_row, purposesContainer, false);
        TCVendorsViewsListAdapter.bindLabel(row.findViewById(R.id.tc_label), text, style);
        purposesContainer.addView(row);
    }

    /**
     * A mandatory category shows a switch that is on and cannot be changed.
     */
    private void addConsentRow(TCConsentElement element, boolean subCategory) {
        View row = getLayoutInflater().inflate(R.layout.tc_pc_switch_row, purposesContainer, false);
        if (subCategory) {
            // Relative padding adds the indent on the start side, so it follows right-to-left
            // layouts too.
            row.setPaddingRelative(row.getPaddingStart() + getResources().getDimensionPixelSize(R.dimen.tc_sub_category_indent),
                    row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());
        }
        TextView name = row.findViewById(R.id.tc_row_name);
        name.setText(element.getCategory().getName());
        // Each row's listener captures its own element, so a tap opens the details of that
        // category.
        name.setOnClickListener(v -> ((TCPrivacyCenter) getActivity()).popPurposeDetailsFragment(element));

        CompoundButton consentSwitch = row.findViewById(R.id.tc_row_switch);
        if (element.doesHaveConsentSwitch()) {
            // The check state is set before a listener exists on this freshly inflated row, so
            // this call does not reach the UI manager.
            consentSwitch.setChecked(element.isExplicitlyConsented() || element.isMandatoryConsented());
            consentSwitch.setEnabled(!element.isMandatoryConsented());
            consentSwitch.setOnCheckedChangeListener((button, isChecked) -> {
                uiManager.setConsentAndRecheckRelatedCategoryState(isChecked, element);
                // Parent and sub categories may have followed: redrawn once this callback is over.
                purposesContainer.post(this::refreshConsentViews);
            });
        } else {
            // Without a switch the row still shows the name, and tapping it still opens the
            // details.
            consentSwitch.setVisibility(View.GONE);
        }
        purposesContainer.addView(row);
    }
}
