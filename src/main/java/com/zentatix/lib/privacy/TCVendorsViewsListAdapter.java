/*
 * Feeds a RecyclerView from a list of settings elements. The list is held as passed in, not
 * copied. The view type picks the layout: a switch row for the three vendor types, and a label row
 * for everything else. Binding then dispatches on the element's class. Vendor rows send switch
 * changes to the UI manager, and toggle their details through showDropDown and hideDropDown at the
 * row's current position. Detail and disclosure texts are built from the UI manager's per-vendor
 * category lists and the privacy texts.
 */
package com.zentatix.lib.privacy;

import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.lib.privacy.models.json.iab.IABVendor;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.Generic;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;
import com.zentatix.lib.privacy.models.json.privacy.Vendors;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;
import com.zentatix.lib.privacy.models.ui.TCSimpleLabelElement;
import com.zentatix.lib.privacy.models.ui.TCVendorDisclosuresViewElement;
import com.zentatix.lib.privacy.models.ui.TCVendorDropDownViewElement;

import java.util.List;

/**
 * Rows of the vendors screen: labels, vendors with their consent switch, and below an opened
 * vendor its details and disclosures. TCPrivacyUIManager inserts and removes the detail rows in
 * elements.
 */
public class TCVendorsViewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and shared, so changes to it from outside change what getItemCount and binding read.
     */
    public final List<TCSettingsViewElement> elements;
    private final TCPrivacyUIManager uiManager;

    TCVendorsViewsListAdapter(TCPrivacyUIManager uiManager, List<TCSettingsViewElement> elements) {
        this.uiManager = uiManager;
        this.elements = elements;
    }

    @Override
    public int getItemViewType(int position) {
        // The element decides the view type, and onCreateViewHolder maps it to a layout.
        return elements.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every other view type gets the label row, which is the layout holding tc_label.
        boolean vendorRow = viewType == TCPrivacyConstants.IAB_VENDOR_ELEMENT_VIEW_TYPE
                || viewType == TCPrivacyConstants.GOOGLE_VENDOR_ELEMENT_VIEW_TYPE
                || viewType == TCPrivacyConstants.CUSTOM_VENDOR_ELEMENT_VIEW_TYPE;
        View view = LayoutInflater.from(parent.getContext()).inflate(vendorRow ? R.layout.tc_pc_switch_row : R.layout.tc_pc_label_row, parent, false);
        // An anonymous subclass is used because ViewHolder is abstract; views are looked up by id
        // at each bind.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TCSettingsViewElement element = elements.get(position);
        if (element instanceof TCVendor) {
            bindVendor(holder, (TCVendor) element);
        } else if (element instanceof TCSimpleLabelElement) {
            TCSimpleLabelElement label = (TCSimpleLabelElement) element;
            bindLabel(holder.itemView.findViewById(R.id.tc_label), label.getText(), label.getViewStyle());
        } else if (element instanceof TCVendorDropDownViewElement) {
            // The LINK style turns web addresses in the text, such as the policy address, into
            // links.
            bindLabel(holder.itemView.findViewById(R.id.tc_label), details(((TCVendorDropDownViewElement) element).getVendor()), TCPrivacyConstants.LINK);
        } else if (element instanceof TCVendorDisclosuresViewElement) {
            IABVendor vendor = ((TCVendorDisclosuresViewElement) element).getVendor();
            Vendors texts = uiManager.getPrivacyJson().getTexts().getVendors();
            // With domains the line reads as the definition, a space, then the domains. Without
            // them it is only the definition. A newline and the formatted disclosures follow in
            // both cases.
            String disclosures = texts.getDomainsDef() + (vendor.getDisclosuresDomains() != null ? " " + vendor.getDisclosuresDomains() : "")
                    + "\n" + vendor.getDisclosures().getDisclosuresFormatted();
            bindLabel(holder.itemView.findViewById(R.id.tc_label), disclosures, TCPrivacyConstants.NONE);
        }
    }

    private void bindVendor(RecyclerView.ViewHolder holder, TCVendor vendor) {
        TextView name = holder.itemView.findViewById(R.id.tc_row_name);
        CompoundButton consentSwitch = holder.itemView.findViewById(R.id.tc_row_switch);
        name.setText(vendor.getName());
        // A recycled holder still carries the previous vendor's listener; without removing it,
        // setChecked would fire it and write this state onto that vendor.
        consentSwitch.setOnCheckedChangeListener(null);
        consentSwitch.setChecked(vendor.isConsentSwitchChecked());
        // The new listener captures the vendor bound now, so later toggles update this vendor
        // only.
        consentSwitch.setOnCheckedChangeListener((button, isChecked) -> uiManager.setVendorConsentState(isChecked, vendor));
        // Tapping the name opens or closes the vendor's details below it.
        name.setOnClickListener(v -> {
            // The position is read at click time because detail rows inserted above can shift this
            // row after binding.
            int index = holder.getAdapterPosition();
            // The flag changes before the UI manager call, so the manager already sees the new
            // state.
            if (vendor.isDetailsShown()) {
                vendor.setDetailsShown(false);
                uiManager.hideDropDown(vendor, index);
            } else {
                vendor.setDetailsShown(true);
                uiManager.showDropDown(vendor, index);
            }
        });
    }

    /**
     * For an IAB vendor, its purposes, legitimate interests, special purposes, features and
     * special features; then its privacy policy.
     */
    private String details(TCVendor vendor) {
        // Stays empty for a vendor that is not IAB and has no policy address.
        StringBuilder details = new StringBuilder();
        if (vendor instanceof IABVendor) {
            IABVendor iabVendor = (IABVendor) vendor;
            Generic generic = uiManager.getPrivacyJson().getTexts().getGeneric();
            // Sections keep this fixed order, and appendCategories skips any with an empty list.
            appendCategories(details, generic.getPurposeDef(), uiManager.getPurposesByVendor(iabVendor));
            appendCategories(details, generic.getLegIntPurposeDef(), uiManager.getLegInterestsByVendor(iabVendor));
            appendCategories(details, generic.getSpecialPurposeDef(), uiManager.getSpecialPurposesByVendor(iabVendor));
            appendCategories(details, generic.getFeatureDef(), uiManager.getFeaturesByVendor(iabVendor));
            appendCategories(details, generic.getSpecialFeatureDef(), uiManager.getSpecialFeatureByVendor(iabVendor));
        }
        if (vendor.getPolicyUrl() != null) {
            String policyText = uiManager.getPrivacyJson().getTexts().getVendors().getPrivacyPolicyText();
            // Gives the policy text, a space and the address; with no policy text, only the
            // address.
            details.append(policyText != null ? policyText + " " : "").append(vendor.getPolicyUrl());
        }
        return details.toString();
    }

    private static void appendCategories(StringBuilder details, String title, List<? extends TCCategory> categories) {
        // The list must not be null; an empty one adds nothing, not even its title.
        if (categories.isEmpty()) {
            return;
        }
        // A missing title still leaves an empty line before the bullets.
        details.append(title != null ? title : "").append('\n');
        for (TCCategory category : categories) {
            // Two categories give the title line, two bullet lines, then one blank line before the
            // next section.
            details.append("• ").append(category.getName()).append('\n');
        }
        details.append('\n');
    }

    /**
     * @param style TCPrivacyConstants.NONE, BOLD, or LINK (web addresses in the text become links).
     */
    static void bindLabel(TextView label, String text, int style) {
        label.setText(text);
        // The typeface is always set, so a recycled label never keeps an earlier bold style.
        label.setTypeface(null, style == TCPrivacyConstants.BOLD ? Typeface.BOLD : Typeface.NORMAL);
        if (style == TCPrivacyConstants.LINK) {
            // Linkify scans the text already set, so it must run after setText.
            Linkify.addLinks(label, Linkify.WEB_URLS);
        }
    }
}
