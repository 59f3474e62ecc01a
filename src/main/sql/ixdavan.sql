-- Schema of the asset database ixdavan.sqlite (copied on first start by SSQueriesLibrary.open to
-- files/ixdavan_v3_36.sqlite). It holds every table and column that the DAOs' SQL reads or writes,
-- and nothing else; the tables start empty and are filled from the server's setup data.
--
-- The DAOs bind every value as a string, so the declared types matter: INTEGER and REAL columns
-- turn "12" and "9.5" into numbers, which the numeric comparisons (visibility windows, dates,
-- coordinates) and the numeric ORDER BYs rely on. Ids, flags (1/0), times (HHMM), positions and
-- timestamps are INTEGER; prices and coordinates REAL; names, texts, JSON and lists TEXT.
--
-- Primary keys only where an INSERT OR REPLACE / INSERT OR IGNORE needs one to act on, plus
-- menus_items.id_menu_item (read back but never inserted, so it is the row id) and devises
-- (declared that way by SSQueriesLibrary.patchDatabase).

-- SSSetupDAO -------------------------------------------------------------------------------------

CREATE TABLE langues (
    id_langue TEXT
);

CREATE TABLE configurations (
    id_configuration TEXT,
    value TEXT
);

CREATE TABLE pays (
    id_pays INTEGER,
    name TEXT,
    iso TEXT
);

CREATE TABLE devises (
    id_devise INTEGER PRIMARY KEY,
    nom TEXT,
    code_iso TEXT,
    signe TEXT,
    decimales INTEGER
);

CREATE TABLE marques (
    id_marque INTEGER,
    name TEXT,
    brand TEXT,
    directlink INTEGER,
    picture INTEGER
);

-- class_paiement is read (SSSetupDAO, SSCarteDAO) but never written.
CREATE TABLE paiements (
    id_paiement INTEGER,
    nom TEXT,
    provider TEXT,
    class_paiement TEXT,
    ignore_brand_selection INTEGER,
    can_use_in_multi_payment INTEGER,
    cvc_title TEXT,
    cvc_label TEXT,
    unavailable_card TEXT,
    pay_without_save_label TEXT,
    pay_without_save_only_label TEXT,
    pay_and_save_label TEXT,
    you_will_be_redirect TEXT,
    require_valid_brand_message TEXT,
    url_payment_ok TEXT,
    url_payment_nok TEXT,
    url_cancel TEXT,
    picture INTEGER,
    allow_fees INTEGER
);

CREATE TABLE paiements_marques (
    paiement_id INTEGER,
    marque_id INTEGER,
    position INTEGER
);

CREATE TABLE fonticons (
    id_fonticon TEXT,
    unicode TEXT
);

CREATE TABLE paiements_modifiers (
    paiement_id INTEGER,
    shop_id INTEGER,
    vae INTEGER,
    vad INTEGER
);

CREATE TABLE marques_modifiers (
    marque_id INTEGER,
    shop_id INTEGER
);

CREATE TABLE universal_links (
    id_universal_link INTEGER,
    universal_link TEXT,
    deeplink TEXT
);

-- SSCarteDAO -------------------------------------------------------------------------------------

CREATE TABLE macarons (
    id_macaron INTEGER PRIMARY KEY,
    name TEXT
);

CREATE TABLE tags (
    id_tag INTEGER PRIMARY KEY,
    name TEXT
);

CREATE TABLE allergenes (
    id_allergene INTEGER,
    name TEXT,
    picto TEXT
);

CREATE TABLE ingredients (
    id_ingredient INTEGER,
    name TEXT
);

-- visibility_from/visibility_to: seconds since the epoch (0 and 3000000000 when open-ended).
-- boost_stores: store ids as ",1,2,".
CREATE TABLE produits (
    id_produit INTEGER,
    reference TEXT,
    name TEXT,
    description TEXT,
    description_short TEXT,
    price_ttc REAL,
    price_ttc_vae REAL,
    price_ht REAL,
    price_ht_vae REAL,
    tax_id INTEGER,
    tax_vae_id INTEGER,
    category_default_id INTEGER,
    has_payment_restrictions INTEGER,
    quantity INTEGER,
    link TEXT,
    macaron_id INTEGER,
    visibility_message TEXT,
    picture INTEGER,
    picture_custom INTEGER,
    default_categorie_id INTEGER,
    active_cross_selling INTEGER,
    enable_vae INTEGER,
    enable_vad INTEGER,
    deposit REAL,
    print_if_no_store INTEGER,
    visibility_from INTEGER,
    visibility_to INTEGER,
    display_outdated INTEGER,
    preorder_type INTEGER,
    display_avis_verifie INTEGER,
    avg_avis_verifie REAL,
    count_avis_verifie INTEGER,
    kilojoules INTEGER,
    nutritional TEXT,
    ingredient_1 TEXT,
    ingredient_2 TEXT,
    boost_target INTEGER,
    boost_mapping INTEGER,
    boost_trigger INTEGER,
    boost_exclusion INTEGER,
    boost_stores TEXT,
    boost_titre TEXT,
    boost_message TEXT,
    boost_image INTEGER,
    boost_cta TEXT,
    boost_is_push INTEGER,
    boost_is_banner INTEGER,
    boost_bg_picture INTEGER,
    boost_bg_align TEXT,
    boost_bg_color TEXT,
    boost_theme TEXT
);

CREATE TABLE produits_paiements (
    produit_id INTEGER,
    paiement_id INTEGER,
    force_if_empty INTEGER,
    PRIMARY KEY (produit_id, paiement_id)
);

-- One row per day (jour_id 0-6); visibility_from/visibility_to as HHMM.
CREATE TABLE produits_visibilites (
    produit_id INTEGER,
    jour_id INTEGER,
    visibility_from INTEGER,
    visibility_to INTEGER,
    visibility_display INTEGER
);

-- default_ids, pos_custom_box, id_product_immutable, id_product_max: comma-separated lists.
CREATE TABLE produits_accompagnements (
    produit_id INTEGER,
    categorie_id INTEGER,
    id_accompagnement INTEGER,
    position INTEGER,
    is_required INTEGER,
    is_free INTEGER,
    quantite_min INTEGER,
    quantite_max INTEGER,
    midday INTEGER,
    evening INTEGER,
    display_plus INTEGER,
    template TEXT,
    title TEXT,
    subtitle TEXT,
    parent_id INTEGER,
    default_ids TEXT,
    multiple_by_product INTEGER,
    erreur_description TEXT,
    button_ok TEXT,
    pos_custom_box TEXT,
    id_product_immutable TEXT,
    id_product_max TEXT,
    tutorial INTEGER,
    PRIMARY KEY (produit_id, id_accompagnement)
);

CREATE TABLE produits_ingredients (
    produit_id INTEGER,
    ingredient_id INTEGER,
    colonne INTEGER,
    position INTEGER,
    PRIMARY KEY (produit_id, ingredient_id, colonne)
);

CREATE TABLE produits_tags (
    produit_id INTEGER,
    tag_id INTEGER,
    PRIMARY KEY (produit_id, tag_id)
);

CREATE TABLE produits_allergenes (
    produit_id INTEGER,
    allergene_id INTEGER,
    PRIMARY KEY (produit_id, allergene_id)
);

CREATE TABLE produits_photos (
    produit_id INTEGER,
    position INTEGER,
    picture INTEGER
);

CREATE TABLE produits_groupes (
    produit_id INTEGER,
    groupe_id INTEGER,
    PRIMARY KEY (produit_id, groupe_id)
);

-- position is read (SSCmsDAO) but never written.
CREATE TABLE produits_actualites (
    produit_id INTEGER,
    actualite_id INTEGER,
    position INTEGER,
    PRIMARY KEY (produit_id, actualite_id)
);

CREATE TABLE produits_modifiers (
    produit_id INTEGER,
    exceptional_closure INTEGER,
    express_product INTEGER,
    price_ttc REAL,
    price_ttc_vae REAL
);

CREATE TABLE categories (
    id_categorie INTEGER PRIMARY KEY,
    name TEXT,
    short_name TEXT,
    label_lunch TEXT,
    label_diner TEXT,
    position INTEGER,
    picture INTEGER,
    active INTEGER,
    active_menu INTEGER,
    link TEXT,
    is_navigation_by_desire INTEGER
);

CREATE TABLE bannieres_categories (
    banniere_id INTEGER,
    categorie_id INTEGER,
    position INTEGER
);

CREATE TABLE produits_categories (
    categorie_id INTEGER,
    produit_id INTEGER,
    position INTEGER,
    PRIMARY KEY (categorie_id, produit_id)
);

-- SSCmsDAO, SSActualiteDAO -----------------------------------------------------------------------

CREATE TABLE jobs (
    id_job INTEGER,
    name TEXT,
    description TEXT,
    icone TEXT
);

CREATE TABLE videos (
    id_video INTEGER,
    slug TEXT,
    orientation INTEGER
);

-- customer_groupes and stores: ids as ",1,2,"; visibility_from/visibility_to: seconds since the
-- epoch.
CREATE TABLE bannieres (
    id_banniere INTEGER,
    banniere_groupe_id INTEGER,
    link TEXT,
    link_text TEXT,
    legende TEXT,
    description TEXT,
    picture INTEGER,
    picture_landscape INTEGER,
    id_push_campaign TEXT,
    name_campaign TEXT,
    name_design TEXT,
    location_design TEXT,
    discount TEXT,
    vae INTEGER,
    vad INTEGER,
    nb_rows INTEGER,
    customer_groupes TEXT,
    all_stores INTEGER,
    show_if_no_store INTEGER,
    visibility_from INTEGER,
    visibility_to INTEGER,
    stores TEXT,
    mode_display INTEGER,
    product_id INTEGER,
    nbr_visibility_day INTEGER,
    position INTEGER
);

-- visibility_from/visibility_to as HHMM.
CREATE TABLE bannieres_visibilites (
    banniere_id INTEGER,
    jour_id INTEGER,
    visibility_from INTEGER,
    visibility_to INTEGER
);

-- date: seconds since the epoch.
CREATE TABLE actualites (
    id_actualite INTEGER PRIMARY KEY,
    date INTEGER,
    title TEXT,
    description_short TEXT,
    description TEXT,
    picture INTEGER,
    picture2 INTEGER,
    link TEXT,
    app_text TEXT,
    app_link TEXT,
    app_link_direct INTEGER
);

CREATE TABLE flags (
    id_flag INTEGER PRIMARY KEY,
    name TEXT,
    is_visible INTEGER,
    is_news INTEGER
);

CREATE TABLE actualites_flags (
    actualite_id INTEGER,
    flag_id INTEGER,
    position INTEGER,
    PRIMARY KEY (actualite_id, flag_id)
);

CREATE TABLE groupes (
    id_groupe INTEGER,
    slug TEXT,
    default_collection_id INTEGER
);

CREATE TABLE collections_instances (
    collection_id INTEGER,
    instance_id INTEGER,
    position INTEGER
);

-- params: JSON object.
CREATE TABLE instances (
    id_instance INTEGER,
    name TEXT,
    class_name TEXT,
    content TEXT,
    params TEXT
);

CREATE TABLE menus_items (
    id_menu_item INTEGER PRIMARY KEY,
    label TEXT,
    deeplink TEXT,
    target TEXT
);

CREATE TABLE instagram_categories (
    id_categorie INTEGER,
    post_id INTEGER,
    position INTEGER
);

CREATE TABLE instagram_posts (
    id_post INTEGER,
    link TEXT,
    image_small TEXT,
    image_medium TEXT,
    image_large TEXT,
    presentation TEXT
);

CREATE TABLE instagram_produits (
    post_id INTEGER,
    produit_id INTEGER,
    position INTEGER
);

-- SSShopDAO --------------------------------------------------------------------------------------

CREATE TABLE postcodes (
    id_postcode INTEGER,
    postcode TEXT,
    ville TEXT
);

-- polygon: encoded polyline.
CREATE TABLE postcodes_polygons (
    postcode_id INTEGER,
    position INTEGER,
    polygon TEXT
);

CREATE TABLE districts (
    id_district INTEGER,
    postcode_id INTEGER,
    name TEXT
);

CREATE TABLE districts_polygons (
    district_id INTEGER,
    position INTEGER,
    polygon TEXT
);

CREATE TABLE shops (
    id_shop INTEGER,
    name TEXT,
    adresse TEXT,
    ville TEXT,
    postcode TEXT,
    telephone TEXT,
    latitude REAL,
    longitude REAL,
    type INTEGER,
    keywords TEXT,
    is_comein INTEGER,
    sale_on_web INTEGER,
    accept_vae INTEGER
);

CREATE TABLE shops_horaires (
    shop_id INTEGER,
    jour_id INTEGER,
    time_opening_am INTEGER,
    time_closing_am INTEGER,
    is_closed_am INTEGER,
    time_opening_pm INTEGER,
    time_closing_pm INTEGER,
    is_closed_pm INTEGER
);

CREATE TABLE shops_creneaux (
    shop_id INTEGER,
    jour_id INTEGER,
    vae INTEGER,
    now INTEGER,
    time_deb_am INTEGER,
    time_end_am INTEGER,
    is_closed_am INTEGER,
    time_deb_pm INTEGER,
    time_end_pm INTEGER,
    is_closed_pm INTEGER
);

CREATE TABLE shops_postcodes (
    shop_id INTEGER,
    postcode_id INTEGER
);

CREATE TABLE shops_districts (
    shop_id INTEGER,
    district_id INTEGER
);

CREATE TABLE shops_prestations (
    shop_id INTEGER,
    prestation_id INTEGER,
    primaire INTEGER,
    position INTEGER
);

CREATE TABLE shops_options (
    shop_id INTEGER,
    jour_id INTEGER,
    start_time INTEGER,
    end_time INTEGER,
    postcode_id INTEGER,
    district_id INTEGER,
    minimum_shipping REAL,
    PRIMARY KEY (shop_id, jour_id, start_time, end_time, postcode_id, district_id)
);

-- primaire, secondaire: fonticon ids.
CREATE TABLE prestations (
    id_prestation INTEGER,
    nom TEXT,
    primaire TEXT,
    secondaire TEXT
);

-- active_from/active_to: milliseconds since the epoch ("" when not set); schedule: JSON object.
CREATE TABLE messages (
    id_message INTEGER,
    location TEXT,
    time_mode TEXT,
    no_restriction INTEGER,
    active_vad INTEGER,
    active_vae INTEGER,
    active_from INTEGER,
    active_to INTEGER,
    schedule TEXT,
    title TEXT,
    message TEXT,
    lien TEXT,
    priority INTEGER
);

CREATE TABLE places (
    place_id TEXT PRIMARY KEY,
    formatted_address TEXT,
    lat REAL,
    lng REAL,
    street_number TEXT,
    route TEXT,
    postal_code TEXT,
    locality TEXT
);

-- SSZendeskDAO -----------------------------------------------------------------------------------

CREATE TABLE zd_categories (
    id_categorie INTEGER,
    name TEXT,
    position INTEGER
);

CREATE TABLE zd_sections (
    id_section INTEGER,
    categorie_id INTEGER,
    name TEXT,
    position INTEGER
);

CREATE TABLE zd_articles (
    id_article INTEGER,
    section_id INTEGER,
    name TEXT,
    body TEXT,
    formulaire_id INTEGER,
    motif_id INTEGER
);

CREATE TABLE zd_formulaires (
    id_formulaire INTEGER,
    name TEXT
);

CREATE TABLE zd_formulaires_champs (
    formulaire_id INTEGER,
    champ_id INTEGER,
    position INTEGER
);

CREATE TABLE zd_champs (
    id_champ INTEGER,
    name TEXT,
    type TEXT,
    regexp TEXT,
    is_required INTEGER,
    position INTEGER
);

CREATE TABLE zd_options (
    id_option INTEGER PRIMARY KEY,
    name TEXT,
    value TEXT,
    is_default INTEGER
);

CREATE TABLE zd_champs_options (
    champ_id INTEGER,
    option_id INTEGER,
    position INTEGER
);
