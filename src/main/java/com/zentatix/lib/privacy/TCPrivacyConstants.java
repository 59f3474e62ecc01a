package com.zentatix.lib.privacy;

/**
 * Contains all Privacy Constants.
 */
public final class TCPrivacyConstants {

    /** The default configuration name. */
    static final String kTCPrivacyConfiguration = "privacy";

    /** Saved privacy configuration key. */
    static final String kTCConfigurationOfflineKey = "TCSavedPrivacyConfiguration";
    /** Key for the publishers restrictions. */
    static final String kTCPublisherRestrictionConfiguration = "TCIABPublisherRestrictions";

    /** Action for closing the privacy activity. */
    static final String kTCTypeActionContinueBrowsing = "browse";
    /** Action for CTA accept on the banner. */
    static final String kTCTypeActionAcceptBanner = "banner_button";
    /** Action for view the privacy center. */
    static final String kTCTypeActionViewPrivacyCenter = "pc";
    /** Action for view the vendor screen. */
    static final String kTCTypeActionViewVendorScreen = "pc_vendors";
    /** Action for save of the privacy center. */
    static final String kTCTypeActionSavePrivacyCenter = "pc_save";
    /** Action for view the banner. */
    static final String kTCTypeActionViewBanner = "banner";
    /** Action for interaction with the banner. */
    static final String kTCActionClickBannerToNotPC = "banner_link_not_pc";
    /** Action for interaction with the privacy center. */
    static final String kTCActionClickPCToNotPC = "pc_link_not_pc";

    /** Extra for custom title. */
    public static final String kTCIntentExtraCustomTitle = "TC_Custom_Title";
    /** Public key for PC Start screen. */
    public static final String kTCPC_START_SCREEN = "kTCPC_START_SCREEN";
    /** Start with vendor screen. */
    public static final String kTCStartWithVendorScreen = "startWithVendorScreen";
    /** Start with purpose screen. */
    public static final String kTCStartWithPurposeScreen = "startWithPurposeScreen";

    /** Privacy consent expiration duration. (in ms) */
    static final long kTCConsentExpirationDuration = (long)3600000*9480;
    /** One month duration. (in ms) */
    static final long kTCConsentOneMonthDuration = (long)3600000*730;

    /** Offset used for vendors to display them with some being iab and the others not. */
    static int TC_VENDOR_OFFSET = 1000;
    /** Offset used for purposes to display them with some being iab and the others not. */
    static int TC_PURPOSE_OFFSET = 10000;
    /** Offset used for special features to display them with some being iab and the others not. */
    static int TC_SPE_FEATURE_OFFSET = 13000;

    /** Line view type none. */
    public static final int NONE = 0;
    /** Line view type bold. */
    public static final int BOLD = 1;
    /** Line view type link. */
    public static final int LINK = 2;

    /** Consent time option in JSON. */
    public static final String kTCConsentTime = "TIMESTAMP";
    /** Key for the privacy consent. */
    public static final String kTCPrivacyConsent = "PRIVACY_CONSENT";
    /** Key for the saved categories. */
    public static final String kTCSavedCategories = "SAVED_CATEGORIES";
    /** Key for the saved vendors. */
    public static final String kTCSavedVendors = "SAVED_VENDORS";
    /** Key for the saved google vendors. */
    public static final String kTCSavedGoogleVendors = "SAVED_GOOGLE_VENDORS";
    /** Key for the saved features. */
    public static final String kTCSavedFeatures = "SAVED_FEATURES";
    /** Prefix for vendor keys. */
    static final String kTCVendorPrefix = "PRIVACY_VEN_";
    /** Prefix for category keys. */
    static final String kTCCategoryPrefix = "PRIVACY_CAT_";
    /** Prefix for feature keys. */
    static final String kTCFeaturePrefix = "PRIVACY_FEAT_";
    /** Prefix for google vendor keys. */
    static final String kTCGoogleVendorPrefix = "acm_";

    /** Key for included vendors. */
    static final String kTCVendorListConfiguration = "vendor-list";
    /** Key for included vendors for google in atp. */
    static final String kTCGoogleAtpListConfiguration = "google-atp-list";
    /** Key in json for google atp vendors. */
    public static final String GOOGLE_ATP_VENDORS_NAME = "providers";
    /** Offline key for should display privacy center. */
    static final String kTCShouldDisplayPrivacyCenter = "TCShouldDisplayPrivacyCenter";
    /** User information key for reset save. */
    static final String kTCUserInfo_ResetSave = "resetSave";
    /** User information key for significant updates. */
    static final String kTCUserInfo_SignificantChanges = "significantChanges";

    /** IAB json vendors key. */
    public static final String IAB_JSON_VENDORS_NAME = "vendors";
    /** IAB json purposes key. */
    public static final String IAB_JSON_PURPOSES_NAME = "purposes";
    /** IAB json special purposes key. */
    public static final String IAB_JSON_SPECIAL_PURPOSES_NAME = "specialPurposes";
    /** IAB json features key. */
    public static final String IAB_JSON_FEATURES_NAME = "features";
    /** IAB json special features key. */
    public static final String IAB_JSON_SPECIAL_FEATURES_NAME = "specialFeatures";

    // Constants to identify consent element view type
    /** On/off lines. */
    public static final int CATEGORY_ELEMENT_VIEW_TYPE = 0;
    /** Complex lines with data. */
    public static final int CONSENT_ELEMENT_VIEW_TYPE = 1;
    /** Label only on 1 line. */
    public static final int SIMPLE_LABEL_ELEMENT_VIEW_TYPE = 2;
    /** Vendor line. */
    public static final int IAB_VENDOR_ELEMENT_VIEW_TYPE = 3;
    /** Google line. */
    public static final int GOOGLE_VENDOR_ELEMENT_VIEW_TYPE = 4;
    /** Custom line for vendor. */
    public static final int CUSTOM_VENDOR_ELEMENT_VIEW_TYPE = 5;
    /** Show and hide information for vendor line. */
    public static final int IAB_VENDOR_DROP_DOWN_ELEMENT_VIEW_TYPE = 6;
    /** Disclosure line. */
    public static final int IAB_VENDOR_DISCLOSURE_ELEMENT_VIEW_TYPE = 7;


    // TCCategory Types to segment the categories attached to their appropriate segment.
    /** TCCategory IAB purpose type. */
    public static final int TCCategory_IAB_PURPOSE_TYPE = 0;
    /** TCCategory IAB special purpose type. */
    public static final int TCCategory_IAB_SPECIAL_PURPOSE_TYPE = 1;
    /** TCCategory IAB features type. */
    public static final int TCCategory_IAB_FEATURE_TYPE = 2;
    /** TCCategory IAB special features type. */
    public static final int TCCategory_IAB_SPECIAL_FEATURE_TYPE = 3;
    /** TCCategory custom purpose type. */
    public static final int TCCategory_CUSTOM_CATEGORY_TYPE = 4;

    /**
     * Private constructor to prevent instantiation.
     */
    private TCPrivacyConstants() {
    }
}
