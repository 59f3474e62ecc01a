/*
 * Forms the root of the privacy configuration, grouping information, texts, customisation,
 * components, custom categories and custom vendors. Besides plain accessors, setCategories wires
 * each direct subcategory back to its parent, which TCCustomCategory.isSubCategory and
 * getParentCategory depend on.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivacyJson {

  private Information information;

  private Texts texts;

  private Customisation customisation;

  private Components components;

  private List<TCCustomCategory> categories;

  private List<TCCustomVendor> vendors;

  private Map<String, Object> additionalProperties = new HashMap<>();

  public Information getInformation() {
    return information;
  }

  public void setInformation(Information information) {
    this.information = information;
  }

  public Texts getTexts() {
    return texts;
  }

  public void setTexts(Texts texts) {
    this.texts = texts;
  }

  public Customisation getCustomisation() {
    return customisation;
  }

  public void setCustomisation(Customisation customisation) {
    this.customisation = customisation;
  }

  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  public void setAdditionalProperties(Map<String, Object> additionalProperties) {
    this.additionalProperties = additionalProperties;
  }

  public Components getComponents() {
    return components;
  }

  public void setComponents(Components components) {
    this.components = components;
  }

  /**
   * Returns the list stored by setCategories itself, not a copy.
   */
  public List<TCCustomCategory> getCustomCategories() {
    return categories;
  }

  /**
   * The list must be non-null since it is iterated at once; only one level is linked, so this loop
   * leaves the parent of a subcategory nested two levels deep unset.
   */
  public void setCategories(List<TCCustomCategory> categories) {
    this.categories = categories;

      for (TCCustomCategory customCategory : this.categories) {
          if (customCategory.getSubcategories() != null && !customCategory.getSubcategories().isEmpty()) {
              for (TCCustomCategory subCat : customCategory.getSubcategories()) {
                subCat.setParentCategory(customCategory);
              }
          }
      }

  }

  public List<TCCustomVendor> getCustomVendors() { return vendors; }

  public void setVendors(List<TCCustomVendor> vendors) { this.vendors = vendors; }

}
