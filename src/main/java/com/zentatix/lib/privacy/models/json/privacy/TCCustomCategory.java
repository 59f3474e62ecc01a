/*
 * Models a category defined in the client's privacy configuration, possibly with subcategories and
 * related vendor ids. It keeps its own ID field in place of the base id, isMandatory derives the
 * flag recursively from the subcategory tree, and parentCategory is filled in by
 * PrivacyJson.setCategories.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import com.zentatix.lib.privacy.TCPrivacyConstants;
import com.zentatix.lib.privacy.TCPrivacyConfiguration;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;

import java.util.List;

public class TCCustomCategory extends TCCategory {

    private List<TCCustomCategory> subcategories;
    private String isMandatory;
    private List<Integer> related_vendors;
    private TCCustomCategory parentCategory;
    /**
     * Read by getId and so by TCCategory.compareTo; set it through setID, because the inherited
     * setId writes the base id field that getId here does not read.
     */
    private Integer ID;
    private String privacy_policy_url;
    private String privacy_policy_text;

    public List<Integer> getRelated_vendors() {
        return related_vendors;
    }

    public void setRelated_vendors(List<Integer> related_vendors) {
        this.related_vendors = related_vendors;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getId() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int getCategoryType() {
        return TCPrivacyConstants.TCCategory_CUSTOM_CATEGORY_TYPE;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrivacy_policy_url() {
        return privacy_policy_url;
    }

    public void setPrivacy_policy_url(String privacy_policy_url) {
        this.privacy_policy_url = privacy_policy_url;
    }

    public String getPrivacy_policy_text() {
        return privacy_policy_text;
    }

    public void setPrivacy_policy_text(String privacy_policy_text) {
        this.privacy_policy_text = privacy_policy_text;
    }

    public List<TCCustomCategory> getSubcategories() {
        return subcategories;
    }

    /**
     * True only after setParentCategory has been called with a non-null parent, as
     * PrivacyJson.setCategories does for direct children.
     */
    public boolean isSubCategory(){
        return this.parentCategory!=null;
    }

    public TCCustomCategory getParentCategory(){
        return this.parentCategory;
    }

    public void setParentCategory(TCCustomCategory category){
        this.parentCategory = category;
    }

    public void setIsMandatory(String isMandatory){
        this.isMandatory = isMandatory;
    }

    /**
     * Stores the number as its decimal text, so 1 becomes "1" for testIfTrue to read later.
     */
    public void setIsMandatory(int isMandatory){
        this.isMandatory = ""+isMandatory;
    }

    /**
     * A leaf uses its own flag; a category with subcategories ignores its own flag and is
     * mandatory only if some subcategory is, checked recursively. For example, a parent flagged
     * "1" whose two children both test false returns false.
     */
    public boolean isMandatory(){
        boolean isMandatoryByClientJson = false;
        boolean isMandatoryByItsSubCategory = false;

        if(isMandatory !=null && (subcategories == null || subcategories.isEmpty())){
            isMandatoryByClientJson = TCPrivacyConfiguration.testIfTrue(isMandatory);
        }

        if(subcategories !=null && !subcategories.isEmpty()){
            for (TCCustomCategory subCat: subcategories){
                if(subCat.isMandatory()){
                    isMandatoryByItsSubCategory = true;
                    break;
                }
            }
        }

        return isMandatoryByClientJson || isMandatoryByItsSubCategory;
    }

}
