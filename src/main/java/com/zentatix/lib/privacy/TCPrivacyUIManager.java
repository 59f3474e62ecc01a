package com.zentatix.lib.privacy;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zentatix.lib.core.TCEventManager;
import com.zentatix.lib.core.TCSharedPreferences;
import com.zentatix.lib.privacy.models.json.iab.GoogleVendor;
import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABVendor;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.iab.VendorDisclosures;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomVendor;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;
import com.zentatix.lib.privacy.models.json.privacy.Texts;
import com.zentatix.lib.privacy.models.ui.TCConsentElement;
import com.zentatix.lib.privacy.models.ui.TCHeaderElement;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;
import com.zentatix.lib.privacy.models.ui.TCSimpleLabelElement;
import com.zentatix.lib.privacy.models.ui.TCVendorDisclosuresViewElement;
import com.zentatix.lib.privacy.models.ui.TCVendorDropDownViewElement;
import com.zentatix.lib.tciab.consent.TCCMPStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides all method necessary to :
 * - get TCSettingsViewElement passed to Adapters
 * - handle clicks and switches behavior passed to Adapters
 */
public class TCPrivacyUIManager implements TCEventManager.TCConfigurationListener {


    Context appContext;

    TCPurposesFragment mManagePurposesFragment;
    TCVendorsFragment mManageVendorsFragment;

    private final TCPrivacyJsonParser jsonParser;

    private TCVendorsViewsListAdapter adapter;
    private RecyclerView mVendorsRecycler;

    // behavior parameters
    private ArrayList<TCSettingsViewElement> consentCategoriesViewsElements;
    private ArrayList<TCSettingsViewElement> vendorsViewsElements;
    private int customCategoriesOffset;
    private int purposesOffset;
    private int specialPurposesOffset;
    private int featuresOffset;
    private int specialFeaturesOffset;
    private HashMap<String, IABVendor> dropDownViewsQueue = new HashMap<>();

    private TCPrivacy privacy;
    TCPopUpFragment mHomeFragment;

    TCPrivacyUIManager(Context context) {
        this.appContext=context;
        // Registering here lets disclosure downloads requested in showDropDown come back to
        // onConfigurationResponse.
        TCEventManager.getInstance().registerConfigurationListener(this);
        privacy=TCPrivacy.getInstance();
        jsonParser=privacy.getJsonParser();
    }

    List<TCSettingsViewElement> getConsentCategoriesViewsElements() {
        // The list is built lazily, and built again after each save because onSaveClick clears it.
        // The IAB flag at build time picks the layout.
        if (consentCategoriesViewsElements==null){
            if(TCPrivacy.getInstance().enableIAB) {
                initIabUIViewsElements();
            }
            else {
                initNonIabUIViewsElements();
            }
        }
        return consentCategoriesViewsElements;
    }


    /**
     * Creates all necessary TCSettingsViewElements for custom categories and their sub categories
     */
    private void initNonIabUIViewsElements() {
        consentCategoriesViewsElements=new ArrayList<>();
        // Custom categories follow the content labels directly, without a section title, so their
        // offset is the label count.
        customCategoriesOffset=addContent();

        for (TCCustomCategory customCategorie : getPrivacyJson().getCustomCategories()){
            TCConsentElement consentElement = new TCConsentElement(customCategorie, true);
            String catKey= "PRIVACY_CAT_"+consentElement.getCategory().getId();
            String catValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(catKey,appContext);
            consentElement.setExplicitlyConsented(catValue);

            if (customCategorie.getSubcategories()!=null && !customCategorie.getSubcategories().isEmpty()) {
                for (TCCustomCategory subCat : customCategorie.getSubcategories()) {
                    subCat.setParentCategory(customCategorie);

                    TCConsentElement subCatUIElement = new TCConsentElement(subCat, true);
                    String subCatKey="PRIVACY_CAT_"+subCat.getId();
                    String subCatValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(subCatKey,appContext);
                    subCatUIElement.setExplicitlyConsented(subCatValue);
                    consentElement.addSubElement(subCatUIElement);
                }
            }
            consentCategoriesViewsElements.add(consentElement);
        }
    }


    /**
     * Returns how many labels were added, from 0 to 4; null or empty texts add nothing. Callers
     * use the count as the start index of the next group.
     */
    private int addContent(){
        int offset=0;
        String categories_title=getPrivacyJson().getTexts().getPurposes().getTitle();
        String categories_content=getPrivacyJson().getTexts().getPurposes().getContent();
        String privacy_policy_text=getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_text();
        String privacy_policy_url=getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_url();

        if (categories_title!=null && !categories_title.isEmpty()){
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(1 ,categories_title));
            offset++;
        }

        if (categories_content!=null && !categories_content.isEmpty()){
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(categories_content));
            offset++;
        }

        if (privacy_policy_text!=null && !privacy_policy_text.isEmpty()){
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(1, getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_text()));
            offset++;
        }

        if (privacy_policy_url!=null && !privacy_policy_url.isEmpty()) {
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(2, getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_url()));
            offset++;
        }

        return offset;
    }
    /**
     * Crates all necessary TCSettingsViewElements for IAB categories : purposes
     * special purposes, special features, features, custom categories and their sub categories
     */
    private void initIabUIViewsElements() {
        consentCategoriesViewsElements=new ArrayList<>();
        List<String> order=jsonParser.getPrivacyJson().getCustomisation().getOrder();

        int offset = addContent();

        // Only a first order entry equal to "custom", in any case, puts custom categories first. A
        // null, empty or other order keeps IAB categories first. The second group's offset is
        // taken from the list size once the first group is in.
        if (order!=null && order.size()>0 && order.get(0).toLowerCase().equals("custom")){
            // handle custom categories and their sub categories before IAB categories
            customCategoriesOffset=offset;
            addCustomCategoriesViewsElements();

            purposesOffset=consentCategoriesViewsElements.size();
            addIABCategoriesViewsElements();
        }else {
            purposesOffset=offset;
            addIABCategoriesViewsElements();

            customCategoriesOffset=consentCategoriesViewsElements.size();
            addCustomCategoriesViewsElements();
        }
    }


    /**
     * Creates all necessary TCSettingsViewElements for IAB categories : purposes
     * special purposes, special features and features
     */
    private void addIABCategoriesViewsElements() {
        Texts texts=jsonParser.getPrivacyJson().getTexts();
        try {
            // A header is added only when its group is non-empty, so an empty group moves no
            // offset.
            if (!jsonParser.getPurposesIAB().isEmpty()) {
                // purposes
                consentCategoriesViewsElements.add(new TCHeaderElement(texts.getGeneric().getPurposeDef()));
                // Offsets track where each group starts in consentCategoriesViewsElements.
                // Example: title and content labels give offset 2, so the purposes header sits at
                // index 2 and purposesOffset becomes 3. Ten purposes then fill indices 3 to 12,
                // specialPurposesOffset starts at 13 and moves to 14 past its own header.
                purposesOffset++;
            }
            specialPurposesOffset=purposesOffset;


            for (IABPurpose cat : jsonParser.getPurposesIAB()) {
                TCConsentElement consentElement=new TCConsentElement(cat,true);
                // Purposes use two keys each. The consent key is id * 2 + TC_PURPOSE_OFFSET - 1
                // and the legitimate interest key is one higher. For purpose 3 that is offset + 5
                // and offset + 6; only the consent key is read here.
                String purposeKey= "PRIVACY_CAT_"+(consentElement.getCategory().getId()*2+ TCPrivacyConstants.TC_PURPOSE_OFFSET-1);
                String value=TCSharedPreferences.retrieveInfoFromSharedPreferences(purposeKey,appContext);
                consentElement.setExplicitlyConsented(value);

                consentCategoriesViewsElements.add(consentElement);
                specialPurposesOffset++;
            }


            if (!jsonParser.getSpecialPurposesIAB().isEmpty()) {
                // special purposes
                consentCategoriesViewsElements.add(new TCHeaderElement(texts.getGeneric().getSpecialPurposeDef()));
                specialPurposesOffset++;
            }
            featuresOffset=specialPurposesOffset;

            for (IABSpecialPurpose cat : jsonParser.getSpecialPurposesIAB()) {
                consentCategoriesViewsElements.add(new TCConsentElement(cat,false));
                featuresOffset++;
            }


            if (!jsonParser.getFeaturesIAB().isEmpty()) {
                // features
                consentCategoriesViewsElements.add(new TCHeaderElement(texts.getGeneric().getFeatureDef()));
                featuresOffset++;
            }
            specialFeaturesOffset=featuresOffset;

            for (IABFeature cat : jsonParser.getFeaturesIAB()) {
                consentCategoriesViewsElements.add(new TCConsentElement(cat,false));
                specialFeaturesOffset++;
            }


            if (!jsonParser.getSpecialFeaturesIAB().isEmpty()) {
                // special features
                consentCategoriesViewsElements.add(new TCHeaderElement(texts.getGeneric().getSpecialFeatureDef()));
                specialFeaturesOffset++;
            }

            for (IABSpecialFeature cat : jsonParser.getSpecialFeaturesIAB()) {
                TCConsentElement consentElement=new TCConsentElement(cat,true);
                // Special features have a single key each, id + TC_SPE_FEATURE_OFFSET. Special
                // feature 2 reads PRIVACY_FEAT_(2 + offset).
                String specFeatureKey= "PRIVACY_FEAT_"+(consentElement.getCategory().getId()+ TCPrivacyConstants.TC_SPE_FEATURE_OFFSET);
                String value=TCSharedPreferences.retrieveInfoFromSharedPreferences(specFeatureKey,appContext);
                consentElement.setExplicitlyConsented(value);

                consentCategoriesViewsElements.add(consentElement);
            }

        } catch (Exception e) {
            // A failure here leaves the list filled up to the failing step, with the offsets at
            // the values reached so far. initIabUIViewsElements still goes on to the custom
            // categories.
            e.printStackTrace();
        }
    }


    /**
     * Creates all necessary TCSettingsViewElements for custom categories and their sub categories
     */
    private void addCustomCategoriesViewsElements() {
        if (jsonParser.getClientCustomCategories()!=null && jsonParser.getClientCustomCategories().size()>0) {
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(1 ,getPrivacyJson().getTexts().getOthers().getTitle_purpose()));
            // This title is counted into customCategoriesOffset so that the first category element
            // sits right after it.
            customCategoriesOffset++;


            for (TCCustomCategory customCategorie : getPrivacyJson().getCustomCategories()) {
                TCConsentElement consentElement = new TCConsentElement(customCategorie, true);
                String catKey= "PRIVACY_CAT_"+consentElement.getCategory().getId();
                String catValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(catKey,appContext);
                consentElement.setExplicitlyConsented(catValue);

                if (customCategorie.getSubcategories()!=null) {
                    for (TCCustomCategory subCat : customCategorie.getSubcategories()) {
                        subCat.setParentCategory(customCategorie);

                        TCConsentElement subCatUIElement = new TCConsentElement(subCat, true);
                        String subCatKey="PRIVACY_CAT_"+subCat.getId();
                        String subCatValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(subCatKey,appContext);
                        subCatUIElement.setExplicitlyConsented(subCatValue);
                        consentElement.addSubElement(subCatUIElement);
                    }
                }
                consentCategoriesViewsElements.add(consentElement);
            }
        }
    }


    // -----------------------------------------
    // manage vendors view elements
    // -----------------------------------------


    /**
     * Depending of the active UI and if IAB mode is enable or not,
     * we generate vendors related to the provided category or all vendors if the provided vendor is null
     * @param filterCategory : category used to filter vendors
     * @return TCSettingsViewElements used to populate vendors UI
     */
    public List<TCSettingsViewElement> generateVendorsViewElements(TCCategory filterCategory) {
        // Each call rebuilds the vendor list. Switch states survive because they live on the
        // vendor objects held by the parser, not in the list.
        if(TCPrivacy.getInstance().enableIAB) {
            generateIABVendorsViewsElements(filterCategory);
        }
        else {
            generateNonIABVendorsViewsElements(filterCategory);
        }
        return vendorsViewsElements;
    }


    /**
     * Non IAB version : Generate all necessary TCSettingsViewElements for custom vendors
     * related to the provided category if it exists else all custom vendors
     * @param filterCategory : category used to filter vendors
     */
    private void generateNonIABVendorsViewsElements(TCCategory filterCategory) {
        Texts texts = jsonParser.getPrivacyJson().getTexts();
        initVendorViewsFromSharedPreferences();

        vendorsViewsElements = new ArrayList<>();
        // Unlike the IAB path, title and content are added even when no vendor matches.
        addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getTitle(),1,null);
        addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getContent(),0,null);

        // Category type 4 is a custom category or sub category, and the cast relies on that.
        if (filterCategory != null && filterCategory.getCategoryType() == TCPrivacyConstants.TCCategory_CUSTOM_CATEGORY_TYPE) {
            // get and add filtered vendors
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                for (TCCustomVendor v : jsonParser.getClientCustomVendors()) {
                    if (v.containsCategory((TCCustomCategory)filterCategory)) {
                        vendorsViewsElements.add(v);
                    }
                }
            }
        } else {
            // get and add all vendors
            vendorsViewsElements.addAll(jsonParser.getClientCustomVendors());
        }
    }



    /**
     * Method used to add a TCSettingsViewElement to the a list of element
     * at the specified index
     * - if the index is null the element will be added at the end of the list
     * @param viewsElements list in which to add the new element
     * @param title text of the new element
     * @param style style for the text
     * @param index index in which to add the element
     */
    private void addSimpleLabelElement(ArrayList<TCSettingsViewElement> viewsElements, String title, int style, Integer index) {
        if (title != null && !title.isEmpty()) {
            if (style == 1) {
                if (index!=null) {
                    viewsElements.add(index, new TCSimpleLabelElement(1, title));
                } else {
                    viewsElements.add(new TCSimpleLabelElement(1, title));
                }
            } else {
                if (index!=null) {
                    viewsElements.add(index, new TCSimpleLabelElement(title));
                } else {
                    viewsElements.add(new TCSimpleLabelElement(title));
                }
            }
        }
    }


    /**
     * IAB Version : Generates all necessary TCSettingsViewElements for both IAB vendors and custom vendors
     * related to the provided category depending if it's an IAB (purpose, special purpose...) else a custom category (category or sub category)
     * if the category is null, generate all elements for all vendors (IAB or/and custom)
     * @param filterCategory : category to filter all vendors
     */
    private void generateIABVendorsViewsElements(TCCategory filterCategory) {
        Texts texts = jsonParser.getPrivacyJson().getTexts();
        initVendorViewsFromSharedPreferences();

        vendorsViewsElements = new ArrayList<>();
        Integer iabVendorsIndex=2;
        Integer titleIndex=0;
        Integer contentIndex=1;

        if (filterCategory != null && filterCategory.getCategoryType() == TCPrivacyConstants.TCCategory_CUSTOM_CATEGORY_TYPE) {
            // get and add filtered custom vendors
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                for (TCCustomVendor v : jsonParser.getClientCustomVendors()) {
                    if (v.containsCategory((TCCustomCategory)filterCategory)) {
                        vendorsViewsElements.add(v);
                    }
                }
            }
            // add a title before custom vendors if there are custom vendors
            if (vendorsViewsElements.size()>0){
                // Labels go in after the vendors so that they appear only when at least one vendor
                // matched. Inserting at 0, 1 and 2 in this order puts title, content and section
                // title in front of the vendors.
                addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getTitle(),1,titleIndex);
                addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getContent(),0,contentIndex);
                addSimpleLabelElement(vendorsViewsElements, texts.getOthers().getTitle_vendors(),1,iabVendorsIndex);
            }

        } else if (filterCategory != null) {
            // get and add filtered IAB vendors
            for (IABVendor v : jsonParser.getIabVendors()) {
                if (v.containsCategory(filterCategory)) {
                    vendorsViewsElements.add(v);
                }
            }

            // add a title before IAB vendors if there are IAB vendors
            if (vendorsViewsElements.size()>0){
                addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getTitle(),1,titleIndex);
                addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getContent(),0,contentIndex);
                addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getIABVendorsDef(),1,iabVendorsIndex);
            }


        } else {
            // get and add all IAB and custom vendors
            generateAllVendorsViewsElements();
        }
    }




    /**
     * Generate all necessary TCSettingsViewElements for all IAB vendors and all custom vendors
     * depending on the UI order
     */
    private void generateAllVendorsViewsElements() {

        Texts texts = jsonParser.getPrivacyJson().getTexts();
        List<String> order = jsonParser.getPrivacyJson().getCustomisation().getOrder();

        // Same order rule as for categories: custom vendors come first only when the first order
        // entry is "custom".
        if (order!=null && order.size()>0 && order.get(0).toLowerCase().equals("custom")) {
            // if order is custom vendors first
            // custom vendors
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                addSimpleLabelElement(vendorsViewsElements, texts.getOthers().getTitle_vendors(),1,null);
                vendorsViewsElements.addAll(jsonParser.getClientCustomVendors());
            }
            // IAB vendors
            if(jsonParser.getIabVendors() != null && jsonParser.getIabVendors().size() > 0) {
                addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getIABVendorsDef(),1,null);
                vendorsViewsElements.addAll(jsonParser.getIabVendors());
                // Google vendors are listed only after IAB vendors, and only when there is at
                // least one IAB vendor.
                if(jsonParser.getGoogleVendors() != null && !jsonParser.getGoogleVendors().isEmpty()) {
                    vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getVendors().getGoogleVendorsDef()));
                    vendorsViewsElements.addAll(jsonParser.getGoogleVendors());
                }
            }
        } else {
            // default order : IAB first
            // IAB vendors
            if (jsonParser.getIabVendors() != null && jsonParser.getIabVendors().size() > 0) {
                addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getIABVendorsDef(),1,null);
                vendorsViewsElements.addAll(jsonParser.getIabVendors());
                if(jsonParser.getGoogleVendors() != null && !jsonParser.getGoogleVendors().isEmpty()) {
                    vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getVendors().getGoogleVendorsDef()));
                    vendorsViewsElements.addAll(jsonParser.getGoogleVendors());
                }
            }
            // custom vendors
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                addSimpleLabelElement(vendorsViewsElements, texts.getOthers().getTitle_vendors(),1,null);
                vendorsViewsElements.addAll(jsonParser.getClientCustomVendors());
            }
        }

        // add texts at the beginning if vendorsViewsElements contains some vendors
        if (vendorsViewsElements!=null && !vendorsViewsElements.isEmpty()){
            addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getTitle(),1,0);
            addSimpleLabelElement(vendorsViewsElements, texts.getVendors().getContent(),0,1);
        }
    }


    /**
     * Retrieve vendors information from sharedPrefs and set their status
     * - only if the vendors view are currently being initialize
     */
    private void initVendorViewsFromSharedPreferences() {
        // A null vendor list means the vendor views have not been built since construction or
        // since the last save. Only then are switch states reloaded from shared preferences. Later
        // calls keep the in-memory switches the user has already changed.
        boolean fragmentIsBeingInitialised = vendorsViewsElements == null;
        if (fragmentIsBeingInitialised) {
            // init IAB vendors views states
            if(jsonParser.getIabVendors() != null) {
                for (IABVendor v : jsonParser.getIabVendors()) {
                    // Vendors use the same doubling scheme as purposes. Vendor 10 reads
                    // PRIVACY_VEN_(19 + TC_VENDOR_OFFSET), the lower of its two keys.
                    String vendorKey = "PRIVACY_VEN_" + (v.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1);
                    String value = TCSharedPreferences.retrieveInfoFromSharedPreferences(vendorKey, appContext);
                    v.setDetailsShown(false);
                    v.setConsentSwitchChecked(value.equals("1"));
                }
            }

            // init Google vendors views states
            if (jsonParser.getGoogleVendors() != null && !jsonParser.getGoogleVendors().isEmpty()) {
                List<String> acceptedATPsIds = getAcceptedAtpsFromSharedPrefs();
                for (GoogleVendor v : jsonParser.getGoogleVendors()) {
                    v.setDetailsShown(false);
                    v.setConsentSwitchChecked(acceptedATPsIds.contains("" + v.getId()));
                }
            }

            // init custom vendors views states
            if (jsonParser.getClientCustomVendors() != null) {
                for (TCCustomVendor v : jsonParser.getClientCustomVendors()) {
                    String vendorKey = "PRIVACY_VEN_" + v.getId();
                    String value = TCSharedPreferences.retrieveInfoFromSharedPreferences(vendorKey, appContext);
                    v.setDetailsShown(false);
                    v.setConsentSwitchChecked(value.equals("1"));
                }
            }
        }
    }

    /**
     * Reads the second "~"-separated segment of the stored AC string as dot-separated ids, so
     * "X~1.35.41" gives ["1", "35", "41"]. Null, empty, or a missing or empty second segment gives
     * an empty list. Ids stay strings, so callers compare against "" + id. The list from
     * Arrays.asList is fixed-size, so callers must not add to it.
     */
    private List<String> getAcceptedAtpsFromSharedPrefs() {
        String ACString = TCCMPStorage.getACString(appContext);
        List<String> acceptedATPsIds = new ArrayList<>();

        if (ACString == null || ACString.isEmpty()) return acceptedATPsIds;

        List<String> splitedACString = Arrays.asList(ACString.split("~"));
        if (splitedACString.size() <= 1 || splitedACString.get(1).isEmpty()) return acceptedATPsIds;

        acceptedATPsIds = Arrays.asList(splitedACString.get(1).split("\\."));

        return acceptedATPsIds;
    }

    // -----------------------------------------
    // set consent from UI for UIElement
    // -----------------------------------------

    /**
     * Changes the category view and its sub category (if it has some) consent state.
     * If any related sub category or father category was checked, recheck it or uncheck it depending
     * on the current category state.
     * - already mandatory consented UIElement never be rechecked
     * @param isChecked new consent state for the UIElement
     * @param uiElement element for which we want to change the consent state
     */
    void setConsentAndRecheckRelatedCategoryState(boolean isChecked, TCConsentElement uiElement){
        // Mandatory elements never change state. This guard also stops the recursion from
        // recheckRelatedCategories at mandatory sub categories.
        if(!uiElement.isMandatoryConsented()) {
            setCategoryConsentState(isChecked, uiElement);
            recheckRelatedCategories(isChecked, uiElement);
        }
    }


    /**
     * Updates the consent state of a element and recheck/uncheck vendors from uiElement related category
     * @param isChecked new consent state for the uiElement
     * @param uiElement element to be managed
     */
    void setCategoryConsentState(boolean isChecked, TCConsentElement uiElement) {
        // Checking accepts every related vendor at once. Unchecking does not simply refuse them: a
        // vendor stays on while any other enabled category still relates to it.
        uiElement.setExplicitlyConsented(isChecked);
        if (isChecked) {
            // recheck related vendors
            acceptRelatedVendorsFor(uiElement.getCategory());
        } else {
            // recheck related vendors if they do not have any accepted category
            recheckVendorsConsent(uiElement.getCategory().isIabCategory());
        }
    }


    /**
     * Method used to check related category when the sub category state changes : when it's checked and
     * the parent category must be accepted too or if any parent category needs to uncheck if there are
     * no accepted sub categories
     * @param isChecked new consent state for the uiElement
     * @param element related view element possessing the related cat and sub cat
     */
    private void recheckRelatedCategories(boolean isChecked, TCConsentElement element){
        TCCategory cat=element.getCategory();
        if (cat.isCustomCategory() && !element.isMandatoryConsented()) {
            TCCustomCategory checkedCategory = (TCCustomCategory)cat;
            List<TCConsentElement> uiSubCategories = element.getSubElements();

            if (uiSubCategories!=null) {
                for (TCConsentElement subCategory : uiSubCategories) {
                    // Children follow the new state through the full method, so their own sub
                    // categories and related vendors follow too.
                    setConsentAndRecheckRelatedCategoryState(isChecked,subCategory);
                }
            }

            // The parent is updated through setCategoryConsentState, not the recursive method.
            // Checking one sub category therefore turns on the parent without turning on its
            // siblings.
            if (checkedCategory.getParentCategory()!=null) {
                TCCustomCategory parentCategory=checkedCategory.getParentCategory();
                TCConsentElement parentElement=getCatViewElement(parentCategory);

                if (!isChecked) {
                    // On uncheck, the parent goes off only when no other sibling is still
                    // explicitly consented.
                    boolean lastOnCategory=true;
                    List<TCConsentElement> familyCategories=parentElement.getSubElements();
                    for (TCConsentElement familyElement : familyCategories) {
                        if (familyElement.isExplicitlyConsented() && !familyElement.getCategory().getId().equals(checkedCategory.getId())){
                            lastOnCategory=false;
                            break;
                        }
                    }
                    // check or uncheck parent category depending on the number of active sub categories
                    if (lastOnCategory) {
                        setCategoryConsentState(isChecked,parentElement);
                    }
                } else {
                    // check or uncheck parent category
                    setCategoryConsentState(isChecked,parentElement);
                }

                // The parent's state changed outside the row that was touched, so the purposes
                // screen is redrawn when it is open.
                if (mManagePurposesFragment!=null) mManagePurposesFragment.refreshConsentViews();
            }
        }
    }




    // -----------------------------------------
    // recheck vendors consent when category or sub cat changes
    // -----------------------------------------


    /**
     * Checks for each vendors shared pref if it needs to consent to one of its related categories
     * @param isIabCategory true if it's an IAB category
     */
    private void recheckVendorsConsent(boolean isIabCategory) {
        if (isIabCategory) {
            List<Integer> currentlyEnabledPurpose=new ArrayList<>();
            List<Integer> currentlyEnabledSpecialFeatures=new ArrayList<>();
            getCurrentlyEnabledIABCategories(currentlyEnabledPurpose, currentlyEnabledSpecialFeatures);
            recheckIabVendorsConsent(currentlyEnabledPurpose, currentlyEnabledSpecialFeatures);
        } else {
            List<Integer> currentlyEnabledCustomCategories=new ArrayList<>();
            getCurrentlyEnabledCustomCategories(currentlyEnabledCustomCategories);
            recheckCustomVendorsConsent(currentlyEnabledCustomCategories);
        }
    }




    /**
     * Retrieve currently enabled custom categories and sub categories to be used to check if a vendor is related
     * to one of them
     * @param currentlyEnabledCustomCategories enabled categories and sub categories ids
     */
    private void getCurrentlyEnabledCustomCategories(List<Integer> currentlyEnabledCustomCategories) {
        // get current category states
        for (TCSettingsViewElement catView : consentCategoriesViewsElements){
            // This is an exact class comparison, so labels, headers and any subclass of
            // TCConsentElement are skipped.
            if (catView.getClass()==TCConsentElement.class) {
                TCConsentElement consentView=(TCConsentElement) catView;
                if (consentView.getCategory().getCategoryType() == TCPrivacyConstants.TCCategory_CUSTOM_CATEGORY_TYPE) {
                    TCCustomCategory category=(TCCustomCategory)consentView.getCategory();
                    // Mandatory categories and sub categories are left out, so they never keep a
                    // custom vendor switched on.
                    if (consentView.isExplicitlyConsented() && !category.isMandatory()){
                        currentlyEnabledCustomCategories.add(category.getId());
                    }
                    if (consentView.getSubElements()!=null && consentView.getSubElements().size()>0){
                        for (TCConsentElement subCatElement : consentView.getSubElements()){
                            if (subCatElement.isExplicitlyConsented() && !subCatElement.isMandatoryConsented()){
                                currentlyEnabledCustomCategories.add(subCatElement.getCategory().getId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieve currently enabled IAB categories and sub categories to be used to check if a vendor is related
     * to one of them
     * @param currentlyEnabledPurpose enabled purposes ids
     * @param currentlyEnabledSpecialFeatures enabled special features ids
     */
    private void getCurrentlyEnabledIABCategories(List<Integer> currentlyEnabledPurpose, List<Integer> currentlyEnabledSpecialFeatures) {
        // get current category states
        for (TCSettingsViewElement catView : consentCategoriesViewsElements){
            if (catView.getClass()==TCConsentElement.class) {
                TCConsentElement consentView=(TCConsentElement) catView;
                if (consentView.isExplicitlyConsented()) {
                    TCCategory category=consentView.getCategory();

                    if (category.getCategoryType()==TCPrivacyConstants.TCCategory_IAB_PURPOSE_TYPE){
                        // purpose
                        currentlyEnabledPurpose.add(category.getId());
                        continue;
                    }

                    if (category.getCategoryType()==TCPrivacyConstants.TCCategory_IAB_SPECIAL_FEATURE_TYPE){
                        // special feature
                        currentlyEnabledSpecialFeatures.add(category.getId());
                    }

                }
            }
        }
    }



    /**
     * Checks all custom vendors to know if they need to be consent or not
     * @param currentlyEnabledCustomCategories enabled custom categories and sub categories ids
     */
    private void recheckCustomVendorsConsent(List<Integer> currentlyEnabledCustomCategories) {
        if (jsonParser.getClientCustomVendors()!=null) {
            for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                List<TCCustomCategory> vendorCategories=getCustomCategoriesByVendor(vendor);
                boolean vendorHasEnabledRelatedCat = false;

                for (TCCustomCategory customCategory : vendorCategories) {
                    if (currentlyEnabledCustomCategories.contains(customCategory.getId())) {
                        vendorHasEnabledRelatedCat=true;
                        break;
                    }
                }

                // A custom vendor with no related category at all is always switched off here.
                if (!vendorHasEnabledRelatedCat) {
                    // While the vendor views exist, the in-memory switch is the state that gets
                    // saved, so the switch is changed. Otherwise the stored value is overwritten
                    // directly and is picked up when the vendor views are next built.
                    if (vendorsViewsElements != null) vendor.setConsentSwitchChecked(false);
                    else {
                        String vendorKey = "PRIVACY_VEN_" + (vendor.getId());
                        TCSharedPreferences.saveInfoToSharedPreferences(vendorKey, "0", appContext);
                    }
                }
            }
        }
    }


    /**
     * Checks all IAB vendors to know if they need to be consent or not
     * @param currentlyEnabledPurpose enabled purposes ids
     * @param currentlyEnabledSpecialFeatures enabled special features ids
     */
    private void recheckIabVendorsConsent(List<Integer> currentlyEnabledPurpose, List<Integer> currentlyEnabledSpecialFeatures) {
        for (IABVendor v : jsonParser.getIabVendors()) {

            boolean vendorHasEnabledRelatedCat = false;
            // purposes
            for (Integer purposeId : v.getPurposes()) {
                if (currentlyEnabledPurpose.contains(purposeId)) {
                    vendorHasEnabledRelatedCat=true;
                    break;
                }
            }

            // get spec feature
            if (!vendorHasEnabledRelatedCat) {
                for (Integer purposeId : v.getSpecialFeatures()) {
                    if (currentlyEnabledSpecialFeatures.contains(purposeId)) {
                        vendorHasEnabledRelatedCat=true;
                        break;
                    }
                }
            }

            if (!vendorHasEnabledRelatedCat) {
                if (vendorsViewsElements!=null) v.setConsentSwitchChecked(false);
                else {
                    String vendorKey = "PRIVACY_VEN_" + (v.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1);
                    TCSharedPreferences.saveInfoToSharedPreferences(vendorKey, "0", appContext);
                }
            }
        }
    }


    /**
     * Method used to change the UI vendor switch to consenting when his related
     * category state changes from UI if the viewElements list is not null else change the sharedPrefs
     * @param cat category to which vendor switch has to change the consent state
     */
    private void acceptRelatedVendorsFor(TCCategory cat){
        if (cat.getCategoryType() == TCPrivacyConstants.TCCategory_IAB_PURPOSE_TYPE) {
            for (IABVendor v : jsonParser.getIabVendors()) {
                List<Integer> vendorPurposes=new ArrayList<>(v.getPurposes());
                vendorPurposes.addAll(v.getLegIntPurposes());

                for (Integer id: vendorPurposes){
                    if(cat.getId()!=null && cat.getId().equals(id)){
                        // Same rule as when switching off: the switch is set while the vendor
                        // views exist, and shared preferences are written otherwise.
                        if (vendorsViewsElements!=null) v.setConsentSwitchChecked(true);
                        else {
                            String vendorKey = "PRIVACY_VEN_" + (v.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1);
                            TCSharedPreferences.saveInfoToSharedPreferences(vendorKey, "1", appContext);
                        }
                        break;
                    }
                }
            }

        } else if (cat.getCategoryType() == TCPrivacyConstants.TCCategory_IAB_SPECIAL_FEATURE_TYPE) {
            for (IABVendor v : jsonParser.getIabVendors()) {
                List<Integer> vendorSpecFeatures=v.getSpecialFeatures();

                for (Integer id: vendorSpecFeatures){
                    if(cat.getId()!=null && cat.getId().equals(id)){
                        if (vendorsViewsElements!=null) v.setConsentSwitchChecked(true);
                        else {
                            String vendorKey = "PRIVACY_VEN_" + (v.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1);
                            TCSharedPreferences.saveInfoToSharedPreferences(vendorKey, "1", appContext);
                        }
                        break;
                    }
                }
            }
        } else if (cat.getCategoryType() == TCPrivacyConstants.TCCategory_CUSTOM_CATEGORY_TYPE) {

            TCCustomCategory customCategory = (TCCustomCategory) cat;

            List<Integer> relatedVendorsIds = customCategory.getRelated_vendors();
            // mandatory cat disable the possibility to manage related vendors
            if (relatedVendorsIds != null && !customCategory.isMandatory()) {
                for (Integer customVendorId : relatedVendorsIds) {
                    // retrieve the corresponding custom vendor..
                    TCCustomVendor customVendor = getCustomVendorByID(customVendorId);
                    if (customVendor != null) {
                        if (vendorsViewsElements != null) customVendor.setConsentSwitchChecked(true);
                        else {
                            String vendorKey = "PRIVACY_VEN_" + (customVendor.getId());
                            TCSharedPreferences.saveInfoToSharedPreferences(vendorKey, "1", appContext);
                        }
                    }
                }
            }
        }
    }



    /**
     * Update the vendor ui element consent state related to its id
     * @param isChecked new consent state
     * @param vendor vendor to be updated
     */
    void setVendorConsentState(boolean isChecked, TCVendor vendor) {
        // The parser's instance with the same id is updated, not necessarily the object passed in,
        // and an id that is not found changes nothing. Any vendor that is neither custom nor an
        // IABVendor is taken as a GoogleVendor.
        int index=getVendorIndexById(vendor);
        if (index!=-1) {
            if (vendor.isCustomVendor()) ((TCCustomVendor)jsonParser.getClientCustomVendors().get(index)).setConsentSwitchChecked(isChecked);
            else if (vendor instanceof IABVendor) ((IABVendor)jsonParser.getIabVendors().get(index)).setConsentSwitchChecked(isChecked);
            else ((GoogleVendor)jsonParser.getGoogleVendors().get(index)).setConsentSwitchChecked(isChecked);
        }
    }

    private int getVendorIndexById(TCVendor vendor) {
        if (vendor.isCustomVendor()) {
            for (int i=0;i<jsonParser.getClientCustomVendors().size();i++){
                TCCustomVendor v= (TCCustomVendor) jsonParser.getClientCustomVendors().get(i);
                if (v.getId().equals(vendor.getId())) {
                    return i;
                }
            }
        } else if (vendor instanceof IABVendor){
            for (int i=0;i<jsonParser.getIabVendors().size();i++){
                IABVendor v= (IABVendor) jsonParser.getIabVendors().get(i);
                if (v.getId().equals(vendor.getId())) {
                    return i;
                }
            }
        } else {
            for(int i=0; i<jsonParser.getGoogleVendors().size(); i++){
                GoogleVendor v = jsonParser.getGoogleVendors().get(i);
                if(v.getId().equals(vendor.getId())) return i;
            }
        }
        return -1;
    }

    TCCustomVendor getCustomVendorByID(int ID) {

        if (jsonParser.getClientCustomVendors()!=null) {
            for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                if (vendor.getId() == ID) {
                    return vendor;
                }
            }
        }
        return null;
    }





    // -----------------------------------------
    // getters
    // -----------------------------------------


    /** Method used to retrieve the view element related to the provided category
     * whether it's a IAB or Custom category
     * @param cat category for which we want to get the view
     * @return TCConsentElement related to the provided category or null if not found
     */
    private TCConsentElement getCatViewElement(TCCategory cat) {
        if (cat.isIabCategory()){
            return getIabCatViewElement(cat);
        }
        return getCustomCatViewElement((TCCustomCategory)cat);
    }

    /**
     * Method used to retrieve the view element related to a custom category
     * @param cat category for which we want to get the view
     * @return TCConsentElement related to the provided custom category or sub category, or null if not found
     */
    private TCConsentElement getCustomCatViewElement(TCCustomCategory cat) {
        // search sub category element associated to specified sub category or null if not found
        if (cat.isSubCategory()) {
            // Sub categories are found through the parent element. The parent link is set while
            // the category elements are built, so this lookup needs the category list to exist.
            TCConsentElement parentCategory = getCustomCategoryElement(cat.getParentCategory());

            if (parentCategory != null) {
                List<TCConsentElement> subCategories = parentCategory.getSubElements();
                for (int i = 0; i < subCategories.size(); i++) {
                    TCConsentElement subCatElement = subCategories.get(i);
                    if (subCatElement.getCategory().getId().equals(cat.getId()))
                        return subCatElement;
                }
            }
        } else {
            // search custom category element associated to the specified category or null if not found
            return getCustomCategoryElement(cat);
        }
        return null;
    }


    /**
     * Method used to retrieve the view element related to the provided IAB category
     * whatever its type
     * @param cat category for which we want to get the view
     * @return TCConsentElement related to the provided IAB category
     */
    private TCConsentElement getIabCatViewElement(TCCategory cat) {

        int elementIndex=-1;
        switch (cat.getCategoryType()) {
            case TCPrivacyConstants.TCCategory_IAB_PURPOSE_TYPE:
                // Each IAB category is found by its position in the parser's list plus the offset
                // of its group. The list order and the offsets must therefore match the way
                // addIABCategoriesViewsElements filled the view list.
                elementIndex=getPurposeIndexById(cat.getId())+this.purposesOffset;
                break;
            case TCPrivacyConstants.TCCategory_IAB_SPECIAL_PURPOSE_TYPE:
                elementIndex=getSpecPurposeIndexById(cat.getId())+this.specialPurposesOffset;
                break;
            case TCPrivacyConstants.TCCategory_IAB_FEATURE_TYPE:
                elementIndex=getFeatureIndexByType(cat.getId())+this.featuresOffset;
                break;
            case TCPrivacyConstants.TCCategory_IAB_SPECIAL_FEATURE_TYPE:
                elementIndex=getSpecFeatureIndexById(cat.getId())+this.specialFeaturesOffset;
                break;
        }

        if (elementIndex>=0){
            return (TCConsentElement)this.consentCategoriesViewsElements.get(elementIndex);
        }
        return null;
    }

    /**
     * Retrieve the view element related to the provided custom category
     * @param customCategory custom category for which we need the view
     * @return view element associated to customCategory or null if not found
     */
    private TCConsentElement getCustomCategoryElement(TCCustomCategory customCategory) {
        for (int i = 0; i< jsonParser.getClientCustomCategories().size(); i++) {
            TCCustomCategory cat= (TCCustomCategory)jsonParser.getClientCustomCategories().get(i);
            if (cat.getId().equals(customCategory.getId())) {
                // Position i in getClientCustomCategories() is taken as position i among the
                // category elements after customCategoriesOffset, so that list must keep the order
                // in which the category elements were added. Sub categories are not in this list;
                // they are reached through their parent's sub elements.
                return (TCConsentElement)this.consentCategoriesViewsElements.get(customCategoriesOffset+i);
            }
        }
        return null;
    }



    /**
     * Method used to get a IAB special purpose index in the list
     * @param id of special purpose
     * @return index of special purpose
     */
    private int getSpecPurposeIndexById(Integer id){
        for (int i=0;i<jsonParser.getSpecialPurposesIAB().size();i++){
            TCCategory cat= (TCCategory)jsonParser.getSpecialPurposesIAB().get(i);
            if (cat.getId().equals(id)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Method used to get a IAB purpose index in the list
     * @param id of purpose
     * @return index of purpose
     */
    private int getPurposeIndexById(Integer id){
        for (int i=0;i<jsonParser.getPurposesIAB().size();i++){
            TCCategory cat= (TCCategory)jsonParser.getPurposesIAB().get(i);
            if (cat.getId().equals(id)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Method used to get a IAB special feature index in the list
     * @param id of special feature feature
     * @return index of special feature feature
     */
    private int getSpecFeatureIndexById(Integer id){
        for (int i=0;i<jsonParser.getSpecialFeaturesIAB().size();i++){
            TCCategory cat= (TCCategory)jsonParser.getSpecialFeaturesIAB().get(i);
            if (cat.getId().equals(id)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Method used to a IAB feature index in the list
     * @param id of feature
     * @return index of feature
     */
    private int getFeatureIndexByType(Integer id){
        for (int i=0;i<jsonParser.getFeaturesIAB().size();i++){
            TCCategory cat= (TCCategory)jsonParser.getFeaturesIAB().get(i);
            if (cat.getId().equals(id)){
                return i;
            }
        }
        return -1;
    }


    PrivacyJson getPrivacyJson(){
        return jsonParser.getPrivacyJson();
    }

    List<IABPurpose> getPurposesIAB(){
        return jsonParser.getPurposesIAB();
    }

    List<IABSpecialPurpose> getSpecialPurposesIAB(){
        return jsonParser.getSpecialPurposesIAB();
    }

    List<IABSpecialFeature> getSpecialFeaturesIAB(){
        return jsonParser.getSpecialFeaturesIAB();
    }

    List<IABFeature> getFeaturesIAB(){
        return jsonParser.getFeaturesIAB();
    }


    /**
     * Get custom categories and their sub categories related to a custom vendor
     * @param vendor related custom vendor for which we want to retrieve related custom categories and sub category
     * @return list of related custom category and sub category
     */
    List<TCCustomCategory> getCustomCategoriesByVendor(TCCustomVendor vendor) {
        // Top level categories and sub categories that name the vendor in their related vendors
        // are both returned.
        List<TCCustomCategory> customCategories = new ArrayList<>();
        if (jsonParser.getClientCustomCategories()!=null && jsonParser.getClientCustomCategories().size()>0) {
            for (TCCustomCategory customCategory : jsonParser.getClientCustomCategories()) {
                if (customCategory.getRelated_vendors()!=null && customCategory.getRelated_vendors().contains(vendor.getId())) {
                    customCategories.add(customCategory);
                }
                if (customCategory.getSubcategories() != null && customCategory.getSubcategories().size() > 0) {
                    List<TCCustomCategory> subCats = customCategory.getSubcategories();
                    for (TCCustomCategory subCat : subCats) {
                        if (subCat.getRelated_vendors() != null) {
                            if (subCat.getRelated_vendors().contains(vendor.getId()))
                                customCategories.add(subCat);
                        }
                    }
                }
            }
        }
        return customCategories;
    }



    List<IABPurpose> getPurposesByVendor(IABVendor vendor) {
        List<IABPurpose> purposes=new ArrayList<>();

        // Results follow the order of the global purpose list, not the order in the vendor's own
        // list.
        for (IABPurpose p:jsonParser.getPurposesIAB()) {
            if (vendor.getPurposes().contains(p.getId())) {
                purposes.add(p);
            }
        }
        return purposes;
    }

    List<IABFeature> getFeaturesByVendor(IABVendor vendor) {
        List<IABFeature> features=new ArrayList<>();

        for (IABFeature f:jsonParser.getFeaturesIAB()) {
            if (vendor.getFeatures().contains(f.getId())) {
                features.add(f);
            }
        }
        return features;
    }

    List<IABSpecialPurpose> getSpecialPurposesByVendor(IABVendor vendor) {
        List<IABSpecialPurpose> specP=new ArrayList<>();

        for (IABSpecialPurpose sp:jsonParser.getSpecialPurposesIAB()) {
            if (vendor.getSpecialPurposes().contains(sp.getId())) {
                specP.add(sp);
            }
        }
        return specP;
    }


    List<IABSpecialFeature> getSpecialFeatureByVendor(IABVendor vendor) {
        List<IABSpecialFeature> specF=new ArrayList<>();

        for (IABSpecialFeature sf:jsonParser.getSpecialFeaturesIAB()) {
            if (vendor.getSpecialFeatures().contains(sf.getId())) {
                specF.add(sf);
            }
        }
        return specF;
    }

    public List<IABPurpose> getLegInterestsByVendor(IABVendor vendor) {
        List<IABPurpose> legInterests=new ArrayList<>();

        for (IABPurpose li:jsonParser.getPurposesIAB()) {
            if (vendor.getLegIntPurposes().contains(li.getId())) {
                legInterests.add(li);
            }
        }
        return legInterests;
    }


    // -----------------------------------------
    // saving and flow
    // -----------------------------------------

    private Map<String, String> collectConsent() {
        Map<String, String> consent = new HashMap<>();
        // Custom entries are added last, so on a duplicate key the custom value wins.
        consent.putAll(collectIABCatAndVendorsUiConsents());
        consent.putAll(collectCustomCatAndVendorsUiConsents());
        return consent;
    }


    void onSaveClick() {
        Map<String, String> consent = collectConsent();
        // Consent must be collected before these two lists are cleared, because the collectors
        // read the in-memory switches only while the lists are non-null. Clearing them makes the
        // next screen rebuild both lists and reload switch states from shared preferences.
        consentCategoriesViewsElements=null;
        vendorsViewsElements=null;

        privacy.saveConsentFromConsentSourceWithPrivacyAction(consent, ETCConsentSource.PrivacyCenter, ETCConsentAction.Save);

    }

    /**
     * Get all IAB purposes, special features, vendors and Google vendors and their consent status
     * from the UI, or from the shared preferences when the UI is not initialised.
     *
     * @return a map containing consent keys and their consent status ("1" or "0").
     */
    private Map<String, String> collectIABCatAndVendorsUiConsents() {

        Map<String, String> consent = new HashMap<>();

        // Non-IAB mode yields no purpose, special feature, IAB vendor or Google vendor entries.
        if (!TCPrivacy.getInstance().enableIAB) return consent;

        for (IABPurpose p : jsonParser.getPurposesIAB()) {
            String consentSwitchValue="0";

            // When the category list is built, the switches on screen are read. Otherwise the
            // stored values are used, with an empty value read as "0".
            if (consentCategoriesViewsElements!=null) {
                TCConsentElement purposeView=getCatViewElement(p);
                consentSwitchValue=purposeView.isExplicitlyConsented()?"1":"0";
            }else{
                // purpose uiswitch state
                String purposeKey= "PRIVACY_CAT_"+(p.getId() * 2 + TCPrivacyConstants.TC_PURPOSE_OFFSET - 1);
                consentSwitchValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(purposeKey,appContext);
                consentSwitchValue=consentSwitchValue.isEmpty()?"0":consentSwitchValue;
            }

            int purposeID=p.getId() * 2 + TCPrivacyConstants.TC_PURPOSE_OFFSET;

            // purpose 1 gets no legitimate interest key
            if (p.getId() != 1) consent.put("PRIVACY_CAT_" + purposeID, consentSwitchValue);

            // consent key, same value as the legitimate interest key
            consent.put("PRIVACY_CAT_"+(purposeID-1), consentSwitchValue);
        }

        for (IABSpecialFeature sf : jsonParser.getSpecialFeaturesIAB()){
            //feature uiswitch state
            String consentSwitchValue="0";

            if (consentCategoriesViewsElements!=null) {
                TCConsentElement featureView=getCatViewElement(sf);
                consentSwitchValue=featureView.isExplicitlyConsented()?"1":"0";
            }else{
                String specFeatureKey= "PRIVACY_FEAT_"+(sf.getId() + TCPrivacyConstants.TC_SPE_FEATURE_OFFSET);
                consentSwitchValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(specFeatureKey,appContext);
                consentSwitchValue=consentSwitchValue.isEmpty()?"0":consentSwitchValue;
            }

            // separate id of purpose and feature
            int featureID=sf.getId() + TCPrivacyConstants.TC_SPE_FEATURE_OFFSET;

            consent.put("PRIVACY_FEAT_" + featureID, consentSwitchValue);
        }

        for (IABVendor v : jsonParser.getIabVendors()) {
            // vendor  ui switch state
            int vendorID=v.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET;

            boolean vendorConsentFromUi = false;
            // Vendor switches are read only once the vendor views exist. Before that, only a
            // stored "1" counts as consent.
            if (vendorsViewsElements!=null) {
                vendorConsentFromUi = v.isConsentSwitchChecked();
            }else{
                String vendorKey= "PRIVACY_VEN_"+(v.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1);
                String vendorConsentValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(vendorKey,appContext);
                vendorConsentFromUi=(!vendorConsentValue.isEmpty() && vendorConsentValue.equals("1"));
            }
            // Both keys of the vendor, vendorID - 1 and vendorID, always receive the same value.
            consent.put("PRIVACY_VEN_" + (vendorID - 1), vendorConsentFromUi?"1":"0");

            consent.put("PRIVACY_VEN_" + vendorID, vendorConsentFromUi?"1":"0");
        }

        // collects Google ad vendors if the AC string is enabled
        if(TCPrivacy.getInstance().isACStringEnabled()
            && jsonParser.getGoogleVendors() != null && !jsonParser.getGoogleVendors().isEmpty())
        {
            // Google vendors are written as acm_<id> keys only when the AC string is enabled. The
            // values come from the switches once the vendor views exist, and from the ids stored
            // in the AC string otherwise.
            List<String> acceptedAtps = getAcceptedAtpsFromSharedPrefs();
            if(vendorsViewsElements != null) {
                for( GoogleVendor v : jsonParser.getGoogleVendors() ) {
                    consent.put("acm_"+v.getId(), v.isConsentSwitchChecked() ? "1" : "0");
                }
            } else {
                for( GoogleVendor v : jsonParser.getGoogleVendors() ) {
                    consent.put("acm_"+v.getId(), acceptedAtps.contains(""+v.getId()) ? "1" : "0");
                }
            }
        }

        return consent;
    }

    /**
     * Get all custom categories and custom vendors and their consent status according to the UI info.
     *
     * @return a map containing categories and vendors keys and their consent status from UI.
     */
    private Map<String, String> collectCustomCatAndVendorsUiConsents() {
        Map<String, String> consent = new HashMap<>();
        if (jsonParser.getClientCustomCategories()!=null) {
            for (TCCustomCategory customCategory : jsonParser.getClientCustomCategories()) {
                //custom category uiswitch state
                String customCatKey= "PRIVACY_CAT_"+customCategory.getId();
                String consentSwitchValue="0";

                if (consentCategoriesViewsElements!=null) {
                    TCConsentElement customCategoryElement=getCatViewElement(customCategory);
                    consentSwitchValue=getSharedPrefsValueForConsentElement(customCategoryElement);
                }else{
                    String sharedValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(customCatKey,appContext);
                    // A mandatory category is saved as "2" whatever is stored, and any stored
                    // value other than "1" becomes "0".
                    consentSwitchValue =  customCategory.isMandatory()?"2":getSharedPrefsValue(sharedValue);
                }
                consent.put(customCatKey, consentSwitchValue);


                //sub categories uiswitch state
                if (customCategory.getSubcategories()!=null && customCategory.getSubcategories().size()>0) {
                    for (TCCustomCategory subCategory : customCategory.getSubcategories()) {

                        String subCatKey= "PRIVACY_CAT_"+subCategory.getId();
                        String subCatSwitchValue="0";

                        if (consentCategoriesViewsElements!=null) {
                            TCConsentElement customCategoryElement=getCatViewElement(subCategory);
                            subCatSwitchValue=getSharedPrefsValueForConsentElement(customCategoryElement);
                        }else{
                            String subCatSharedValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(subCatKey,appContext);
                            subCatSwitchValue=subCategory.isMandatory()?"2":getSharedPrefsValue(subCatSharedValue);
                        }
                        consent.put(subCatKey, subCatSwitchValue);
                    }
                }
            }
        }



        if (jsonParser.getClientCustomVendors()!=null) {
            for (TCCustomVendor v : jsonParser.getClientCustomVendors()) {
                //vendor uiswitch state
                String vendorKey= "PRIVACY_VEN_"+v.getId();

                boolean vendorConsentFromUi = false;
                if (vendorsViewsElements!=null) {
                    vendorConsentFromUi = v.isConsentSwitchChecked();
                }else{
                    String vendorConsentValue=TCSharedPreferences.retrieveInfoFromSharedPreferences(vendorKey,appContext);
                    vendorConsentFromUi=(!vendorConsentValue.isEmpty() && vendorConsentValue.equals("1"));
                }

                consent.put(vendorKey, vendorConsentFromUi ? "1" : "0");
            }
        }

        return consent;
    }

    private String getSharedPrefsValue(String sharedValue) {
        return (sharedValue != null && sharedValue.equals("1"))?"1":"0";
    }

    private String getSharedPrefsValueForConsentElement(TCConsentElement customCategoryElement) {
        // Explicit consent wins over mandatory: "1" if consented, else "2" if mandatory, else "0".
        if (customCategoryElement.isExplicitlyConsented()) return "1";
        return customCategoryElement.isMandatoryConsented()?"2":"0";
    }

    /**
     * Method used to grabs the updated UI consent states
     * for all UI elements and saves them
     * @param source part of the UI that started the refuse
     */
    void onRefuseAll(ETCConsentSource source) {
        // Unlike onSaveClick, the view lists are kept, so the screens keep their in-memory state.
        privacy.saveConsentFromConsentSourceWithPrivacyAction( collectConsent(), source, ETCConsentAction.RefuseAll);
    }

    /**
     * Method used to grabs the updated UI consent states
     * for all UI elements and saves them
     * @param source part of the UI that started the accept all
     */
    void onAcceptAll(ETCConsentSource source) {
        privacy.saveConsentFromConsentSourceWithPrivacyAction(collectConsent(), source, ETCConsentAction.AcceptAll);
    }


    int getSystemColorAccent(Context cnx) {
        final TypedValue typedValue = new TypedValue();
        // Returns 0 when the theme has no colorAccent. The TypedArray must be recycled after
        // reading.
        final TypedArray typedArray = cnx.obtainStyledAttributes(typedValue.data, new int[] {R.attr.colorAccent});
        final int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * Triggered by the adapter, inserts the drop down element below the vendor and,
     * for IAB vendors, requests or shows its disclosures.
     */
    public void showDropDown(TCVendor vendor, int position) {
        // The drop-down goes directly below the vendor row. The adapter list changes at once, but
        // the insert notification is posted to the recycler so it runs after the current callback.
        // registerAdapter and setVendorsRecycler must have been called first.
        TCVendorDropDownViewElement dropDown = new TCVendorDropDownViewElement(vendor);
        adapter.elements.add(position+1, dropDown);
        mVendorsRecycler.post(() -> adapter.notifyItemInserted(position+1));

        if (vendor instanceof IABVendor) {
            IABVendor iabVendor=(IABVendor) vendor;
            // Queued by id as a string, because that is what remains once onConfigurationResponse
            // strips the prefix from the request name.
            dropDownViewsQueue.put(""+vendor.getId(),iabVendor);
            // Disclosures are requested only when not yet loaded and a storage disclosure URL
            // exists. Already loaded disclosures are shown at once. With neither, only the
            // drop-down appears.
            if (iabVendor.getDisclosures()==null && iabVendor.getDeviceStorageDisclosureUrl()!=null && !iabVendor.getDeviceStorageDisclosureUrl().isEmpty()){
                TCEventManager.getInstance().callOnConfigurationRequest("tc_iab_disclosures_json_prefix"+vendor.getId(),iabVendor.getDeviceStorageDisclosureUrl());
            }else if (iabVendor.getDisclosures()!=null) {
                showDisclosuresView(iabVendor);
            }
        }
    }


    @Override
    public void onConfigurationRequest(String name, String url) {

    }

    @Override
    public void onConfigurationResponse(String name, String response) {
        // Responses for other names are ignored. A null parse result or a missing domains text
        // leaves the drop-down without disclosures.
        if (name!=null && name.startsWith("tc_iab_disclosures_json_prefix")){

            Gson g = new Gson();
            VendorDisclosures disclosures= g.fromJson(response, VendorDisclosures.class);

            if (disclosures!=null && getPrivacyJson().getTexts().getVendors()!=null && getPrivacyJson().getTexts().getVendors().getDomainsDef()!=null){
                String vendorId=name.replaceFirst("tc_iab_disclosures_json_prefix","");
                IABVendor iabVendor=dropDownViewsQueue.get(vendorId);
                if (iabVendor!=null){
                    iabVendor.setDisclosures(disclosures);
                    showDisclosuresView(iabVendor);
                }
            }
        }
    }

    private void showDisclosuresView(IABVendor iabVendor) {
        int index = adapter.elements.indexOf(iabVendor);
        // Disclosures go below the drop-down at index + 2. They are added only if the vendor row
        // is still in the list with details shown, since the response can arrive after the
        // drop-down was closed.
        if (index>=0 && iabVendor.isDetailsShown()) {
            adapter.elements.add(index + 2, new TCVendorDisclosuresViewElement(iabVendor));
            mVendorsRecycler.post(() -> adapter.notifyItemInserted(index + 2));
        }
    }

    @Override
    public void onConfigurationChanged(String name, Boolean resetSave, Boolean significantChange) {

    }

    public void registerAdapter(TCVendorsViewsListAdapter tcVendorsViewsListAdapter) {
        adapter = tcVendorsViewsListAdapter;
    }


    public void hideDropDown(TCVendor vendor, int index) {
        // if exists then it is already shown; hide it
        if (adapter.elements.size() > index+1) {
            //remove details
            TCSettingsViewElement element = adapter.elements.get(index+1);

            // Removes the disclosures row at index + 2 before the drop-down row at index + 1. In
            // the other order, the first removal would shift the disclosures row to index + 1, and
            // the second removal would hit the wrong element.
            if (adapter.elements.size()>index+2 && (adapter.elements.get(index+2) instanceof TCVendorDisclosuresViewElement)){
                TCVendorDisclosuresViewElement disclosuresView=(TCVendorDisclosuresViewElement) adapter.elements.get(index+2);

                // This is a reference comparison, so only the disclosures row built for this
                // vendor instance is removed and a neighbour's disclosures stay.
                if (disclosuresView.getVendor()==vendor){
                    adapter.elements.remove(index+2);
                    mVendorsRecycler.post(() -> adapter.notifyItemRemoved(index+2));
                }
            }

            // Only a drop-down row is removed; if the next row is another vendor, nothing is taken
            // out.
            if (element instanceof TCVendorDropDownViewElement) {
                adapter.elements.remove(index+1);
                mVendorsRecycler.post(() -> adapter.notifyItemRemoved(index+1));
            }
        }
    }

    public void setVendorsRecycler(RecyclerView mVendorsRecycler) {
        this.mVendorsRecycler=mVendorsRecycler;
    }
}
