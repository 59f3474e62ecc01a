package com.zentatix.lib.privacy.models.json.privacy;

import java.util.HashMap;
import java.util.Map;

/**
 * Generics texts
 * <p>
 */
public class Generic {

  /**
   * Every text starts as null and stays null until set, so callers must handle absent texts.
   */
  private String saveButton;
  private String detailButton;
  private String acceptAllButton;
  private String refuseAllButton;
  private String vendorButton;
  private String purposeButton;
  private String legalButton;
  private String backButton;
  /**
   * The *Def fields hold explanation texts, one for each kind of purpose or feature shown on
   * screen.
   */
  private String purposeDef;
  private String consentDef;
  private String legIntPurposeDef;
  private String flexiblePurposeDef;
  private String specialPurposeDef;
  private String featureDef;
  private String specialFeatureDef;
  /**
   * Explanation text for mandatory entries. Unlike the other *Def fields it has no doc comment; it
   * is read through getMandatoryDef.
   */
  private String mandatoryDef;
  /**
   * Texts for month, day, seconds and hours. They are stored and returned exactly as set.
   */
  private String month;
  private String day;
  private String seconds;
  private String hours;
  private String partnersLinkText;
  private String relatedVendorsButton;
  /**
   * Collects keys that have no dedicated field. The getter returns this same map, not a copy.
   */
  @SuppressWarnings("unused")
  private Map<String, Object> additionalProperties = new HashMap<>();

  /**
   * Text for the save button
   *
   */
  @SuppressWarnings("unused")
  public String getSaveButton() {
    return saveButton;
  }

  /**
   * Text for the save button
   *
   */
  @SuppressWarnings("unused")
  public void setSaveButton(String saveButton) {
    this.saveButton = saveButton;
  }

  /**
   * Text for the detail button
   *
   */
  @SuppressWarnings("unused")
  public String getDetailButton() {
    return detailButton;
  }

  /**
   * Text for the detail button
   *
   */
  @SuppressWarnings("unused")
  public void setDetailButton(String detailButton) {
    this.detailButton = detailButton;
  }

  /**
   * Text for the "Accept all" button
   *
   */
  @SuppressWarnings("unused")
  public String getAcceptAllButton() {
    return acceptAllButton;
  }

  /**
   * Text for the "Accept all" button
   *
   */
  @SuppressWarnings("unused")
  public void setAcceptAllButton(String acceptAllButton) {
    this.acceptAllButton = acceptAllButton;
  }

  /**
   * Text for the "Refuse all" button
   *
   */
  @SuppressWarnings("unused")
  public String getRefuseAllButton() {
    return refuseAllButton;
  }

  /**
   * Text for the "Refuse all" button
   *
   */
  @SuppressWarnings("unused")
  public void setRefuseAllButton(String refuseAllButton) {
    this.refuseAllButton = refuseAllButton;
  }

  /**
   * Text for the "Vendor" button
   *
   */
  @SuppressWarnings("unused")
  public String getVendorButton() {
    return vendorButton;
  }

  /**
   * Text for the "Vendor" button
   *
   */
  @SuppressWarnings("unused")
  public void setVendorButton(String vendorButton) {
    this.vendorButton = vendorButton;
  }

  /**
   * Text for the "Purpose" button
   *
   */
  @SuppressWarnings("unused")
  public String getPurposeButton() {
    return purposeButton;
  }

  /**
   * Text for the "Purpose" button
   *
   */
  @SuppressWarnings("unused")
  public void setPurposeButton(String purposeButton) {
    this.purposeButton = purposeButton;
  }

  /**
   * Text for the "Legal" button
   *
   */
  @SuppressWarnings("unused")
  public String getLegalButton() {
    return legalButton;
  }

  /**
   * Text for the "Legal" button
   *
   */
  @SuppressWarnings("unused")
  public void setLegalButton(String legalButton) {
    this.legalButton = legalButton;
  }

  /**
   * Text for the "Back" button
   *
   */
  @SuppressWarnings("unused")
  public String getBackButton() {
    return backButton;
  }

  /**
   * Text for the "Back" button
   *
   */
  @SuppressWarnings("unused")
  public void setBackButton(String backButton) {
    this.backButton = backButton;
  }

  /**
   * The explanation text of a purpose, which is not based on consent or legitimate interest
   *
   */
  @SuppressWarnings("unused")
  public String getPurposeDef() {
    return purposeDef;
  }

  /**
   * The explanation text of a purpose, which is not based on consent or legitimate interest
   *
   */
  @SuppressWarnings("unused")
  public void setPurposeDef(String purposeDef) {
    this.purposeDef = purposeDef;
  }

  /**
   * The explanation text of a purpose based on consent
   *
   */
  public String getConsentDef() {
    return consentDef;
  }

  /**
   * The explanation text of a purpose based on consent
   *
   */
  public void setConsentDef(String consentDef) {
    this.consentDef = consentDef;
  }

  /**
   * The explanation text of a purpose based on legitimate interest
   *
   */
  public String getLegIntPurposeDef() {
    return legIntPurposeDef;
  }

  /**
   * The explanation text of a purpose based on legitimate interest
   *
   */
  public void setLegIntPurposeDef(String legIntPurposeDef) {
    this.legIntPurposeDef = legIntPurposeDef;
  }

  /**
   * The explanation text of a flexible purpose
   *
   */
  public String getFlexiblePurposeDef() {
    return flexiblePurposeDef;
  }

  /**
   * The explanation text of a flexible purpose
   *
   */
  public void setFlexiblePurposeDef(String flexiblePurposeDef) {
    this.flexiblePurposeDef = flexiblePurposeDef;
  }

  /**
   * The explanation text of a special purpose
   *
   */
  public String getSpecialPurposeDef() {
    return specialPurposeDef;
  }

  /**
   * The explanation text of a special purpose
   *
   */
  public void setSpecialPurposeDef(String specialPurposeDef) {
    this.specialPurposeDef = specialPurposeDef;
  }

  /**
   * The explanation text of a feature
   *
   */
  public String getFeatureDef() {
    return featureDef;
  }

  /**
   * The explanation text of a feature
   *
   */
  public void setFeatureDef(String featureDef) {
    this.featureDef = featureDef;
  }

  /**
   * The explanation text of a special feature
   *
   */
  public String getSpecialFeatureDef() {
    return specialFeatureDef;
  }

  /**
   * The explanation text of a special feature
   *
   */
  public void setSpecialFeatureDef(String specialFeatureDef) {
    this.specialFeatureDef = specialFeatureDef;
  }

  /**
   * Returns the month text as set, or null when absent.
   */
  @SuppressWarnings("unused")
  public String getMonth() {
    return month;
  }

  @SuppressWarnings("unused")
  public void setMonth(String month) {
    this.month = month;
  }

  /**
   * Returns the day text as set, or null when absent.
   */
  @SuppressWarnings("unused")
  public String getDay() {
    return day;
  }

  @SuppressWarnings("unused")
  public void setDay(String day) {
    this.day = day;
  }

  /**
   * Returns the seconds text as set, or null when absent.
   */
  @SuppressWarnings("unused")
  public String getSeconds() {
    return seconds;
  }

  @SuppressWarnings("unused")
  public void setSeconds(String seconds) {
    this.seconds = seconds;
  }

  /**
   * Returns the hours text as set, or null when absent.
   */
  @SuppressWarnings("unused")
  public String getHours() {
    return hours;
  }

  @SuppressWarnings("unused")
  public void setHours(String hours) {
    this.hours = hours;
  }

  /**
   * Text of the partners link, or null when absent.
   */
  public String getPartnersLinkText() {
    return partnersLinkText;
  }

  public void setPartnersLinkText(String partnersLinkText) {
    this.partnersLinkText = partnersLinkText;
  }

  @SuppressWarnings("unused")
  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  /**
   * A repeated name overwrites the earlier value.
   */
  @SuppressWarnings("unused")
  public void setAdditionalProperty(String name, Object value) {
    this.additionalProperties.put(name, value);
  }

  /**
   * Text of the related-vendors button, or null when absent.
   */
  public String getRelatedVendorsButton() {
    return relatedVendorsButton;
  }

  public void setRelatedVendorsButton(String relatedVendorsButton) {
    this.relatedVendorsButton = relatedVendorsButton;
  }

  /**
   * Returns the mandatory explanation text, or null when absent.
   */
  public String getMandatoryDef() {
    return mandatoryDef;
  }

  public void setMandatoryDef(String mandatoryDef) {
    this.mandatoryDef = mandatoryDef;
  }

}
