package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSVisibilite;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the product catalogue received as JSON into the local SQLite tables. The product row and
 * each of its link tables are rebuilt from scratch on every call.
 */
public class SSCarteDAO {

    /**
     * Replaces all stored products and their link rows with the content of the given array, all
     * inside one transaction. A null or empty array returns at once and leaves every table
     * untouched. Errors are logged, never thrown to the caller.
     */
    public static void saveProduits(Context context, JSONArray produits) {
        if(produits != null && produits.length() > 0) {
            SSQueriesLibrary sqLiteOpenHelper = null;
            try {
                // The lock is a static flag shared through SSQueriesLibrary, polled every 100 ms
                // until it is free. It is set before the helper is opened and cleared only in the
                // finally block, so it is released whether or not the save succeeds. Any other
                // code that waits on the same flag stays blocked for the whole rewrite.
                while(SSQueriesLibrary.baseIsLocked) {
                    SystemClock.sleep(100);
                }
                SSQueriesLibrary.baseIsLocked = true;
                sqLiteOpenHelper = new SSQueriesLibrary(context);
                SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
                String requeteSQL = "";
                // The whole rewrite runs inside one explicit transaction, and COMMIT is issued
                // only after every section has run. Each per-product failure is caught inside its
                // own loop, so a bad product does not stop the commit. Only an exception outside
                // those loops skips the COMMIT.
                db.execSQL("BEGIN;");
                // Every table is emptied before anything is inserted, so the incoming array must
                // hold the complete catalogue. Any product missing from it is removed from all of
                // these tables. The link tables are cleared before produits itself.
                requeteSQL = "DELETE FROM produits_paiements";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_tags";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_actualites";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_groupes";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_photos";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_allergenes";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_ingredients";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_accompagnements";
                db.execSQL(requeteSQL);
                requeteSQL = "DELETE FROM produits_visibilites";
                db.execSQL(requeteSQL);
                db.execSQL("DELETE FROM produits_paiements");
                requeteSQL = "DELETE FROM produits";
                db.execSQL(requeteSQL);

                // produits
                requeteSQL = "INSERT INTO produits (";
                requeteSQL += "id_produit, ";
                requeteSQL += "reference, ";
                requeteSQL += "name, ";
                requeteSQL += "description, ";
                requeteSQL += "description_short, ";
                requeteSQL += "price_ttc, ";
                requeteSQL += "price_ttc_vae, ";
                requeteSQL += "price_ht, ";
                requeteSQL += "price_ht_vae, ";
                requeteSQL += "tax_id, ";
                requeteSQL += "tax_vae_id, ";
                requeteSQL += "category_default_id, ";
                requeteSQL += "has_payment_restrictions, ";
                requeteSQL += "quantity, ";
                requeteSQL += "link, ";
                requeteSQL += "macaron_id, ";
                requeteSQL += "visibility_message, ";
                requeteSQL += "picture, ";
                requeteSQL += "picture_custom, ";
                requeteSQL += "default_categorie_id, ";
                requeteSQL += "active_cross_selling, ";
                requeteSQL += "enable_vae, ";
                requeteSQL += "enable_vad, ";
                requeteSQL += "deposit, ";
                requeteSQL += "print_if_no_store, ";
                requeteSQL += "visibility_from, ";
                requeteSQL += "visibility_to, ";
                requeteSQL += "display_outdated, ";
                requeteSQL += "preorder_type, ";
                requeteSQL += "display_avis_verifie, ";
                requeteSQL += "avg_avis_verifie, ";
                requeteSQL += "count_avis_verifie, ";
                requeteSQL += "kilojoules, ";
                requeteSQL += "nutritional, ";
                requeteSQL += "ingredient_1, ";
                requeteSQL += "ingredient_2, ";
                requeteSQL += "boost_target, ";
                requeteSQL += "boost_mapping, ";
                requeteSQL += "boost_trigger, ";
                requeteSQL += "boost_exclusion, ";
                requeteSQL += "boost_stores, ";
                requeteSQL += "boost_titre, ";
                requeteSQL += "boost_message, ";
                requeteSQL += "boost_image, ";
                requeteSQL += "boost_cta, ";
                requeteSQL += "boost_is_push, ";
                requeteSQL += "boost_is_banner, ";
                requeteSQL += "boost_bg_picture, ";
                requeteSQL += "boost_bg_align, ";
                requeteSQL += "boost_bg_color, ";
                requeteSQL += "boost_theme ";
                // The VALUES list has 51 placeholders, one for each column above. Values are bound
                // by position, so argsArray must be filled in exactly the same order as the column
                // list. Adding or moving a column means changing the column list, the placeholder
                // count and the add() sequence together.
                requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                // Each section below walks the full product array on its own, with its own
                // try/catch. A product that fails in one section is still processed by the others,
                // so link rows can exist for a product whose produits row was not written.
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    JSONObject produit = produits.getJSONObject(i);
                    try {
                        List<String> argsArray = new ArrayList<>();
                        String id_produit = SSJSONUtils.getNullableStringValue(produit, "id_product");
                        String name = SSJSONUtils.getNullableStringValue(produit, "name");
                        String priceTTC = SSJSONUtils.getNullableStringValue(produit, "price_ttc");
                        String priceTTCVae = SSJSONUtils.getNullableStringValue(produit, "price_ttc_vae");
                        String priceHT = SSJSONUtils.getNullableStringValue(produit, "price_ht");
                        String priceHTVae = SSJSONUtils.getNullableStringValue(produit, "price_ht_vae");
                        String tax = SSJSONUtils.getNullableStringValue(produit, "id_tax");
                        String taxVae = SSJSONUtils.getNullableStringValue(produit, "id_tax_vae");
                        String hasRestrictions = SSJSONUtils.getStringValue(produit, "has_payment_restrictions");
                        String quantity = SSJSONUtils.getNullableStringValue(produit, "quantity");
                        String link = SSJSONUtils.getNullableStringValue(produit, "link_rewrite");

                        // Values are collected only when id_product is present. Without it,
                        // argsArray stays empty and the statement runs with no bound values.
                        if(id_produit != null) {
                            argsArray.add(id_produit);
                            argsArray.add(SSJSONUtils.getNullableStringValue(produit, "reference"));
                            argsArray.add(name);
                            argsArray.add(SSJSONUtils.getStringValue(produit, "description"));
                            argsArray.add(SSJSONUtils.getStringValue(produit, "description_short"));
                            argsArray.add(priceTTC);
                            argsArray.add(priceTTCVae);
                            argsArray.add(priceHT);
                            argsArray.add(priceHTVae);
                            argsArray.add(tax);
                            argsArray.add(taxVae);
                            argsArray.add(SSJSONUtils.getStringValue(produit, "id_category_default"));
                            // Only the exact string "true" is stored as 1. Any other value,
                            // including "1", is stored as 0.
                            argsArray.add(hasRestrictions.equals("true") ? "1" : "0");
                            argsArray.add(quantity);
                            argsArray.add(link);
                            argsArray.add(SSJSONUtils.getStringValue(produit, "id_macaron"));
                            argsArray.add(SSJSONUtils.getStringValue(produit, "indisponibility_message"));
                            // Picture selection takes two passes over the same pictures array. The
                            // first picks the first picture whose types contain "productCover",
                            // and the second picks the first one whose types contain
                            // "productCustom". Either column is left as "" when nothing matches,
                            // or when an entry has an empty id or no types array.
                            String id_object_picture = "";
                            JSONArray picturesJSONArray = SSJSONUtils.getJSONArray(produit, "pictures");
                            if(picturesJSONArray != null) {
                                for(int j = 0, jL = picturesJSONArray.length() - 1; j <= jL; j++) {
                                    JSONObject imageJSON = picturesJSONArray.getJSONObject(j);
                                    String idObjectPicture = SSJSONUtils.getStringValue(imageJSON, "id_object_picture");
                                    JSONArray typesJSONArray = SSJSONUtils.getJSONArray(imageJSON, "types");
                                    if(idObjectPicture.length() > 0 && typesJSONArray != null) {
                                        // The match is made on the serialized types array, with
                                        // the quotes included. This means only an exact element
                                        // "productCover" counts, not a longer type name that
                                        // merely contains it.
                                        if(typesJSONArray.toString().contains("\"productCover\"")) {
                                            id_object_picture = idObjectPicture;
                                            break;
                                        }
                                    }
                                }
                            }
                            argsArray.add(id_object_picture);
                            // The variable is reset so that the custom picture search cannot carry
                            // over the cover id.
                            id_object_picture = "";
                            if(picturesJSONArray != null) {
                                for(int j = 0, jL = picturesJSONArray.length() - 1; j <= jL; j++) {
                                    JSONObject imageJSON = picturesJSONArray.getJSONObject(j);
                                    String idObjectPicture = SSJSONUtils.getStringValue(imageJSON, "id_object_picture");
                                    JSONArray typesJSONArray = SSJSONUtils.getJSONArray(imageJSON, "types");
                                    if(idObjectPicture.length() > 0 && typesJSONArray != null) {
                                        if(typesJSONArray.toString().contains("\"productCustom\"")) {
                                            id_object_picture = idObjectPicture;
                                            break;
                                        }
                                    }
                                }
                            }
                            argsArray.add(id_object_picture);
                            // default_categorie_id is filled from the same id_category_default key
                            // as category_default_id.
                            argsArray.add(SSJSONUtils.getStringValue(produit, "id_category_default"));
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "active_cross_selling") ? "1" : "0");
                            // enable_vae and enable_vad default to true when the key is absent.
                            // active_cross_selling uses the helper's own default.
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "enable_vae", true) ? "1" : "0");
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "enable_vad", true) ? "1" : "0");
                            // Every object in extradisplayprice is scanned. The break only leaves
                            // the key loop of the current object, so if several objects carry
                            // "deposit", the last one wins. A value that does not parse as a
                            // double throws, and the whole product row is skipped by the catch
                            // below. Without any deposit the stored value is "0.0".
                            double deposit = 0;
                            {
                                JSONArray jsonArrayPriceDisplayJSON = SSJSONUtils.getJSONArray(produit, "extradisplayprice");
                                if (jsonArrayPriceDisplayJSON != null) {
                                    int jsonArrayPriceDisplayJSONLength = jsonArrayPriceDisplayJSON.length();
                                    for (int j = 0, jL = jsonArrayPriceDisplayJSONLength - 1; j <= jL; j++) {
                                        JSONObject jsonObjectPriceDisplay = jsonArrayPriceDisplayJSON.getJSONObject(j);
                                        Iterator<String> keysPriceDisplay = jsonObjectPriceDisplay.keys();
                                        while (keysPriceDisplay.hasNext()) {
                                            String keyPriceDisplay = keysPriceDisplay.next();
                                            if (keyPriceDisplay.contentEquals("deposit")) {
                                                String sValue = SSJSONUtils.getStringValue(jsonObjectPriceDisplay, keyPriceDisplay);
                                                deposit = Double.parseDouble(sValue);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            argsArray.add(String.valueOf(deposit));
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "print_if_no_store", false) ? "1" : "0");

                            String visibilityFrom = SSJSONUtils.getStringValue(produit, "from");
                            // Dates are stored as whole seconds since the epoch, because getTime()
                            // returns milliseconds and is divided by 1000 with integer division.
                            // An unparsable or missing date falls back to a fixed bound.
                            Date visibilityFromDate = SSFormatters.date(context, visibilityFrom, SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if(visibilityFromDate != null) {
                                argsArray.add(String.valueOf(visibilityFromDate.getTime() / 1000));
                            } else {
                                // The fallback is written through String.valueOf(double), so it is
                                // stored as the text "0.0". A parsed date is stored as an integer
                                // string.
                                argsArray.add(String.valueOf(0.0));
                            }

                            String visibilityTo = SSJSONUtils.getStringValue(produit, "to");
                            Date visibilityToDate = SSFormatters.date(context, visibilityTo, SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if(visibilityToDate != null) {
                                argsArray.add(String.valueOf(visibilityToDate.getTime() / 1000));
                            } else {
                                // String.valueOf(3000000000.0) produces "3.0E9" in scientific
                                // notation, not "3000000000". This is the value used whenever "to"
                                // is missing or unparsable.
                                argsArray.add(String.valueOf(3000000000.0));
                            }

                            // display_outdated and display_avis_verifie default to true when the
                            // key is absent.
                            boolean displayOutdated = SSJSONUtils.getBooleanValue(produit, "display_outdated", true);
                            argsArray.add(displayOutdated ? "1" : "0");

                            int preorderType = SSJSONUtils.getIntValue(produit, "preorder_type");
                            argsArray.add(String.valueOf(preorderType));

                            boolean displayAvisVerifie = SSJSONUtils.getBooleanValue(produit, "display_avis_verifie", true);
                            argsArray.add(displayAvisVerifie ? "1" : "0");

                            double avgAvisVerifie = SSJSONUtils.getDoubleValue(produit, "avg_avis_verifie");
                            argsArray.add(String.valueOf(avgAvisVerifie));

                            int countAvisVerifie = SSJSONUtils.getIntValue(produit, "count_avis_verifie");
                            argsArray.add(String.valueOf(countAvisVerifie));

                            int kilojoules = SSJSONUtils.getIntValue(produit, "kilojoules");
                            argsArray.add(String.valueOf(kilojoules));

                            // The nutritional block is stored as its raw JSON text, or "" when
                            // absent, so readers have to parse it again.
                            JSONObject nutritionalData = SSJSONUtils.getJSONObject(produit, "nutritional_data");
                            if(nutritionalData != null) {
                                argsArray.add(nutritionalData.toString());
                            } else {
                                argsArray.add("");
                            }

                            argsArray.add(SSJSONUtils.getStringValue(produit, "block_ingredient_1_name"));
                            argsArray.add(SSJSONUtils.getStringValue(produit, "block_ingredient_2_name"));


                            // All boost columns default to "" when product_boost is absent. That
                            // "" is distinct from the "0" or "false"-derived values written when
                            // the object is present.
                            String boostIdProductTarget = "";
                            String boostIdProductTargetMapping = "";
                            String boostIdCrossSellingTrigger = "";
                            String boostStoresExclusion = "";
                            String boostStoresExclusionIds = "";
                            String boostTitle = "";
                            String boostMessage = "";
                            String boostIdPicture = "";
                            String boostCta = "";
                            String isPush = "";
                            String isBanner = "";
                            String bgPicture = "";
                            String bgAlign = "";
                            String bgColor = "";
                            String theme = "";
                            JSONObject boostJSON = SSJSONUtils.getJSONObject(produit, "product_boost");
                            if(boostJSON != null) {
                                boostIdProductTarget = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_product_target"));
                                boostIdProductTargetMapping = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_product_target_mapping"));
                                boostIdCrossSellingTrigger = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_cross_selling_trigger"));
                                boostStoresExclusion = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "stores_exclusion"));

                                JSONArray storesExclusionIdsJSON = SSJSONUtils.getJSONArray(boostJSON, "stores_exclusion_ids");
                                if(storesExclusionIdsJSON != null) {
                                    // Store exclusion ids are stored with a comma before and after
                                    // every id. For example, [3, 7] becomes ",3,7,", and an empty
                                    // array becomes ",". When the key is absent the value stays
                                    // "".
                                    StringBuilder storesExclusionIdsStringBuilder = new StringBuilder();
                                    storesExclusionIdsStringBuilder.append(",");
                                    for(int j = 0; j < storesExclusionIdsJSON.length(); j++) {
                                        String id_store_exclude = SSJSONUtils.getStringValue(storesExclusionIdsJSON, j);
                                        storesExclusionIdsStringBuilder.append(id_store_exclude);
                                        storesExclusionIdsStringBuilder.append(",");
                                    }
                                    boostStoresExclusionIds = String.join(",", storesExclusionIdsStringBuilder.toString());
                                }

                                boostTitle = SSJSONUtils.getStringValue(boostJSON, "title");
                                boostMessage = SSJSONUtils.getStringValue(boostJSON, "message");
                                boostIdPicture = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_picture"));
                                boostCta = SSJSONUtils.getStringValue(boostJSON, "cta");
                                isPush = SSJSONUtils.getBooleanValue(boostJSON, "is_push") ? "1" : "0";
                                isBanner = SSJSONUtils.getBooleanValue(boostJSON, "is_banner") ? "1" : "0";
                                bgPicture = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "bg_picture"));
                                bgAlign = SSJSONUtils.getStringValue(boostJSON, "bg_align");
                                bgColor = SSJSONUtils.getStringValue(boostJSON, "bg_color");
                                theme = SSJSONUtils.getStringValue(boostJSON, "theme");
                            }

                            argsArray.add(boostIdProductTarget);
                            argsArray.add(boostIdProductTargetMapping);
                            argsArray.add(boostIdCrossSellingTrigger);
                            argsArray.add(boostStoresExclusion);
                            argsArray.add(boostStoresExclusionIds);
                            argsArray.add(boostTitle);
                            argsArray.add(boostMessage);
                            argsArray.add(boostIdPicture);
                            argsArray.add(boostCta);
                            argsArray.add(isPush);
                            argsArray.add(isBanner);
                            argsArray.add(bgPicture);
                            argsArray.add(bgAlign);
                            argsArray.add(bgColor);
                            argsArray.add(theme);
                        }
                        String[] argsArrayArray = new String[argsArray.size()];
                        argsArrayArray = argsArray.toArray(argsArrayArray);
                        db.execSQL(requeteSQL, argsArrayArray);
                    } catch (Exception e) {
                        // The message is concatenated without a separator, so the exception text
                        // follows "saveProduits" directly.
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits paiements
                requeteSQL = "INSERT OR IGNORE INTO produits_paiements (";
                requeteSQL += "produit_id, ";
                requeteSQL += "paiement_id, ";
                requeteSQL += "force_if_empty ";
                requeteSQL += ") VALUES (?, ?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                        JSONArray paymentRestrictionsJSONArray = SSJSONUtils.getJSONArray(produit, "payment_restrictions");
                        if(paymentRestrictionsJSONArray != null && paymentRestrictionsJSONArray.length() > 0) {
                            for(int j = 0, jL = paymentRestrictionsJSONArray.length() - 1; j <= jL; j++) {
                                JSONObject paymentRestrictionJSON = paymentRestrictionsJSONArray.getJSONObject(j);
                                String paiement_id = SSJSONUtils.getStringValue(paymentRestrictionJSON, "id_payment_mode");
                                String force_if_empty = SSJSONUtils.getStringValue(paymentRestrictionJSON, "force_if_empty");
                                // A restriction is written only when both the payment mode id and
                                // force_if_empty are non-empty strings. force_if_empty is stored
                                // as received, not converted to 1 or 0.
                                if(paiement_id.length() > 0 && force_if_empty.length() > 0) {
                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(paiement_id);
                                    argsArray.add(force_if_empty);
                                    String[] argsArrayArray = new String[argsArray.size()];
                                    argsArrayArray = argsArray.toArray(argsArrayArray);
                                    db.execSQL(requeteSQL, argsArrayArray);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits visibilites
                requeteSQL = "INSERT INTO produits_visibilites (";
                requeteSQL += "produit_id, ";
                requeteSQL += "jour_id, ";
                requeteSQL += "visibility_from, ";
                requeteSQL += "visibility_to, ";
                requeteSQL += "visibility_display ";
                requeteSQL += ") VALUES (?, ?, ?, ?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                        List<SSVisibilite> visibilities = new ArrayList<>();
                        // JSONObject.get throws when "visibility" is missing. The catch then skips
                        // that product, so it gets no visibility rows.
                        Object visibility = produit.get("visibility");
                        // There are three accepted shapes. The string "always" gives seven default
                        // entries, and any other string gives none. A single object is repeated
                        // for all seven entries. An array gives one entry per element, in order.
                        if(visibility instanceof String) {
                            if(((String)visibility).contentEquals("always")) {
                                for(int j = 1; j <= 7; j++) {
                                    SSVisibilite visibiliteModel = new SSVisibilite();
                                    visibilities.add(visibiliteModel);
                                }
                            }
                        } else if(visibility instanceof JSONObject) {
                            JSONObject visibilityObject = (JSONObject) visibility;
                            for(int j = 1; j <= 7; j++) {
                                SSVisibilite visibiliteModel = new SSVisibilite(visibilityObject);
                                visibilities.add(visibiliteModel);
                            }
                        } else if(visibility instanceof  JSONArray) {
                            JSONArray visibilityArray = (JSONArray) visibility;
                            for(int j = 0, jL = visibilityArray.length() - 1; j <= jL; j++) {
                                JSONObject visibilityArrayObject = visibilityArray.getJSONObject(j);
                                SSVisibilite visibiliteModel = new SSVisibilite(visibilityArrayObject);
                                visibilities.add(visibiliteModel);
                            }
                        }

                        // jour_id is the index in the list, so it runs 0 to 6 for the seven-entry
                        // shapes. For an array it runs from 0 up to the array length minus one.
                        for(int j = 0, jL = visibilities.size() - 1; j <= jL; j++) {
                            SSVisibilite visibilite = visibilities.get(j);
                            List<String> argsArray = new ArrayList<>();
                            argsArray.add(produit_id);
                            argsArray.add(String.valueOf(j));
                            int from = 0;
                            try {
                                // The colons are removed and the last two digits are dropped by
                                // integer division. So "11:30:00" becomes 113000 and is stored as
                                // 1130, while "11:30" becomes 1130 and is stored as 11. A null or
                                // non-numeric time throws inside this inner try and is stored as
                                // 0.
                                from = Integer.parseInt(visibilite.getFrom().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // unparsable time: keep 0
                            }
                            argsArray.add(String.valueOf(from));
                            int to = 0;
                            try {
                                to = Integer.parseInt(visibilite.getTo().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // unparsable time: keep 0
                            }
                            argsArray.add(String.valueOf(to));
                            argsArray.add(visibilite.isDisplayMessage() ? "1" : "0");
                            String[] argsArrayArray = new String[argsArray.size()];
                            argsArrayArray = argsArray.toArray(argsArrayArray);
                            db.execSQL(requeteSQL, argsArrayArray);
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits accompagnements
                requeteSQL = "INSERT OR IGNORE INTO produits_accompagnements (";
                requeteSQL += "produit_id, ";
                requeteSQL += "categorie_id, ";
                requeteSQL += "id_accompagnement, ";
                requeteSQL += "position, ";
                requeteSQL += "is_required, ";
                requeteSQL += "is_free, ";
                requeteSQL += "quantite_min, ";
                requeteSQL += "quantite_max, ";
                requeteSQL += "midday, ";
                requeteSQL += "evening, ";
                requeteSQL += "display_plus, ";
                requeteSQL += "template, ";
                requeteSQL += "title, ";
                requeteSQL += "subtitle, ";
                requeteSQL += "parent_id, ";
                requeteSQL += "default_ids, ";
                requeteSQL += "multiple_by_product, ";
                requeteSQL += "erreur_description, ";
                requeteSQL += "button_ok, ";
                requeteSQL += "pos_custom_box, ";
                requeteSQL += "id_product_immutable, ";
                requeteSQL += "id_product_max, ";
                requeteSQL += "tutorial ";
                // There are 23 placeholders matching the 23 columns above. As with produits, the
                // add() order below must follow the column order exactly.
                requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                for (int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        if (produit != null) {
                            String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                            JSONArray sidedishesJSONArray = SSJSONUtils.getJSONArray(produit, "sidedishes");
                            if (sidedishesJSONArray != null && sidedishesJSONArray.length() > 0) {
                                for (int j = 0, jL = sidedishesJSONArray.length() - 1; j <= jL; j++) {
                                    JSONObject sidedishesJSON = sidedishesJSONArray.getJSONObject(j);
                                    String id_category = SSJSONUtils.getStringValue(sidedishesJSON, "id_category");
                                    String id_cross_selling = SSJSONUtils.getStringValue(sidedishesJSON, "id_cross_selling");
                                    boolean is_required = SSJSONUtils.getBooleanValue(sidedishesJSON, "is_required");
                                    boolean is_free = SSJSONUtils.getBooleanValue(sidedishesJSON, "is_free");
                                    Integer quantity_min = SSJSONUtils.getNullableIntegerValue(sidedishesJSON, "quantity_min");
                                    int quantity_max = SSJSONUtils.getIntValue(sidedishesJSON, "quantity_max");
                                    String template = SSJSONUtils.getStringValue(sidedishesJSON, "template");
                                    int id_parent = SSJSONUtils.getIntValue(sidedishesJSON, "id_parent");

                                    JSONArray id_product_defaultJSONArray = SSJSONUtils.getJSONArray(sidedishesJSON, "id_product_default");
                                    boolean multiple_by_product = SSJSONUtils.getBooleanValue(sidedishesJSON, "multiple_by_product");

                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(id_category);
                                    argsArray.add(id_cross_selling);
                                    // position is the index of the side dish inside the product's
                                    // sidedishes array, so it keeps the order the server sent.
                                    argsArray.add(String.valueOf(j));
                                    argsArray.add(is_required ? "1" : "0");
                                    argsArray.add(is_free ? "1" : "0");
                                    // When quantity_min is absent, the minimum falls back to the
                                    // required flag. A required side dish gets a minimum of 1 and
                                    // an optional one gets 0. An explicit 0 from the server is
                                    // kept as 0.
                                    if (quantity_min != null)
                                        argsArray.add(String.valueOf(quantity_min));
                                    else
                                        argsArray.add(is_required ? "1" : "0");
                                    argsArray.add(String.valueOf(quantity_max));
                                    // midday and evening default to true and display_plus to false
                                    // when the keys are absent.
                                    argsArray.add(SSJSONUtils.getBooleanValue(sidedishesJSON, "midday", true) ? "1" : "0");
                                    argsArray.add(SSJSONUtils.getBooleanValue(sidedishesJSON, "evening", true) ? "1" : "0");
                                    argsArray.add(SSJSONUtils.getBooleanValue(sidedishesJSON, "display_plus", false) ? "1" : "0");
                                    // An empty or missing template is stored as "default".
                                    argsArray.add(template.length() > 0 ? template : "default");
                                    argsArray.add(SSJSONUtils.getStringValue(sidedishesJSON, "title"));
                                    argsArray.add(SSJSONUtils.getStringValue(sidedishesJSON, "subtitle"));
                                    argsArray.add(String.valueOf(id_parent));
                                    // The id lists here are joined with commas between elements
                                    // only, with none at the ends. For example, [12, 15] becomes
                                    // "12,15". This differs from the exclusion list format in the
                                    // boost block. An absent or empty array is stored as "".
                                    if (id_product_defaultJSONArray != null && id_product_defaultJSONArray.length() > 0) {
                                        StringBuilder id_product_defaultStringBuilder = new StringBuilder();
                                        {
                                            // getString converts numeric ids to their text form,
                                            // so a number 12 and a string "12" both give "12".
                                            for (int k = 0; k < id_product_defaultJSONArray.length(); k++) {
                                                if (id_product_defaultStringBuilder.length() > 0)
                                                    id_product_defaultStringBuilder.append(",");
                                                String id_product_default = id_product_defaultJSONArray.getString(k);
                                                id_product_defaultStringBuilder.append(id_product_default);
                                            }
                                        }
                                        argsArray.add(id_product_defaultStringBuilder.toString());
                                    } else {
                                        argsArray.add("");
                                    }
                                    argsArray.add(multiple_by_product ? "1" : "0");
                                    argsArray.add(SSJSONUtils.getStringValue(sidedishesJSON, "error_description"));
                                    argsArray.add(SSJSONUtils.getStringValue(sidedishesJSON, "button_ok"));

                                    JSONArray posCustomBoxJSONArray = SSJSONUtils.getJSONArray(sidedishesJSON, "pos_custom_box");
                                    if (posCustomBoxJSONArray != null && posCustomBoxJSONArray.length() > 0) {
                                        StringBuilder posCustomBoxStringBuilder = new StringBuilder();
                                        {
                                            for (int k = 0; k < posCustomBoxJSONArray.length(); k++) {
                                                String pos_custom_box = SSJSONUtils.getStringValue(posCustomBoxJSONArray, k);
                                                if (posCustomBoxStringBuilder.length() > 0)
                                                    posCustomBoxStringBuilder.append(",");
                                                posCustomBoxStringBuilder.append(pos_custom_box);
                                            }
                                        }
                                        argsArray.add(posCustomBoxStringBuilder.toString());
                                    } else {
                                        argsArray.add("");
                                    }

                                    JSONArray idProductImmutableJSONArray = SSJSONUtils.getJSONArray(sidedishesJSON, "id_product_immutable");
                                    if (idProductImmutableJSONArray != null && idProductImmutableJSONArray.length() > 0) {
                                        StringBuilder idProductImmutableStringBuilder = new StringBuilder();
                                        {
                                            for (int k = 0; k < idProductImmutableJSONArray.length(); k++) {
                                                String id_product_immutable = SSJSONUtils.getStringValue(idProductImmutableJSONArray, k);
                                                if (idProductImmutableStringBuilder.length() > 0)
                                                    idProductImmutableStringBuilder.append(",");
                                                idProductImmutableStringBuilder.append(id_product_immutable);
                                            }
                                        }
                                        argsArray.add(idProductImmutableStringBuilder.toString());
                                    } else {
                                        argsArray.add("");
                                    }

                                    JSONArray idProductMaxJSONArray = SSJSONUtils.getJSONArray(sidedishesJSON, "id_product_max");
                                    if (idProductMaxJSONArray != null && idProductMaxJSONArray.length() > 0) {
                                        StringBuilder idProductMaxStringBuilder = new StringBuilder();
                                        {
                                            for (int k = 0; k < idProductMaxJSONArray.length(); k++) {
                                                String id_product_max = SSJSONUtils.getStringValue(idProductMaxJSONArray, k);
                                                if (idProductMaxStringBuilder.length() > 0)
                                                    idProductMaxStringBuilder.append(",");
                                                idProductMaxStringBuilder.append(id_product_max);
                                            }
                                        }
                                        argsArray.add(idProductMaxStringBuilder.toString());
                                    } else {
                                        argsArray.add("");
                                    }

                                    argsArray.add(String.valueOf(SSJSONUtils.getIntValue(sidedishesJSON, "tutorial")));
                                    String[] argsArrayArray = new String[argsArray.size()];
                                    argsArrayArray = argsArray.toArray(argsArrayArray);
                                    db.execSQL(requeteSQL, argsArrayArray);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits ingredients
                requeteSQL = "INSERT OR IGNORE INTO produits_ingredients (";
                requeteSQL += "produit_id, ";
                requeteSQL += "ingredient_id, ";
                // colonne records which block an ingredient came from: 0 for block_ingredient_1
                // and 1 for block_ingredient_2. position is the index inside that block, so both
                // blocks start again at 0.
                requeteSQL += "colonne, ";
                requeteSQL += "position ";
                requeteSQL += ") VALUES (?, ?, ?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        if(produit != null) {
                            String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                            // getString on each element accepts numbers as well as strings, so
                            // numeric ingredient ids are stored as their decimal text.
                            JSONArray block_ingredient_1sJSONArray = SSJSONUtils.getJSONArray(produit, "block_ingredient_1");
                            if(block_ingredient_1sJSONArray != null && block_ingredient_1sJSONArray.length() > 0) {
                                for(int j = 0, jL = block_ingredient_1sJSONArray.length() - 1; j <= jL; j++) {
                                    String ingredient_id_1 = block_ingredient_1sJSONArray.getString(j);
                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(ingredient_id_1);
                                    argsArray.add("0");
                                    argsArray.add(String.valueOf(j));
                                    String[] argsArrayArray = new String[argsArray.size()];
                                    argsArrayArray = argsArray.toArray(argsArrayArray);
                                    db.execSQL(requeteSQL, argsArrayArray);
                                }
                            }
                            JSONArray block_ingredient_2sJSONArray = SSJSONUtils.getJSONArray(produit, "block_ingredient_2");
                            if(block_ingredient_2sJSONArray != null && block_ingredient_2sJSONArray.length() > 0) {
                                for(int j = 0, jL = block_ingredient_2sJSONArray.length() - 1; j <= jL; j++) {
                                    String ingredient_id_2 = block_ingredient_2sJSONArray.getString(j);
                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(ingredient_id_2);
                                    argsArray.add("1");
                                    argsArray.add(String.valueOf(j));
                                    String[] argsArrayArray = new String[argsArray.size()];
                                    argsArrayArray = argsArray.toArray(argsArrayArray);
                                    db.execSQL(requeteSQL, argsArrayArray);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits tags
                requeteSQL = "INSERT OR IGNORE INTO produits_tags (";
                requeteSQL += "produit_id, ";
                requeteSQL += "tag_id ";
                requeteSQL += ") VALUES (?, ?) ";
                // Tags and allergen groups are stored exactly as the array elements convert to
                // strings, with no empty-value check.
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        if(produit != null) {
                            String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                            JSONArray tagsJSONArray = SSJSONUtils.getJSONArray(produit, "tag");
                            if(tagsJSONArray != null && tagsJSONArray.length() > 0) {
                                for(int j = 0, jL = tagsJSONArray.length() - 1; j <= jL; j++) {
                                    String tagId = tagsJSONArray.getString(j);
                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(tagId);
                                    String[] argsArrayArray = new String[argsArray.size()];
                                    argsArrayArray = argsArray.toArray(argsArrayArray);
                                    db.execSQL(requeteSQL, argsArrayArray);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits allergenes
                requeteSQL = "INSERT OR IGNORE INTO produits_allergenes (";
                requeteSQL += "produit_id, ";
                requeteSQL += "allergene_id ";
                requeteSQL += ") VALUES (?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        if(produit != null) {
                            String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                            JSONArray allergengroupsJSONArray = SSJSONUtils.getJSONArray(produit, "allergengroup");
                            if(allergengroupsJSONArray != null && allergengroupsJSONArray.length() > 0) {
                                for(int j = 0, jL = allergengroupsJSONArray.length() - 1; j <= jL; j++) {
                                    String allergen_is = allergengroupsJSONArray.getString(j);
                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(allergen_is);
                                    String[] argsArrayArray = new String[argsArray.size()];
                                    argsArrayArray = argsArray.toArray(argsArrayArray);
                                    db.execSQL(requeteSQL, argsArrayArray);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits photos
                requeteSQL = "INSERT INTO produits_photos (";
                requeteSQL += "produit_id, ";
                requeteSQL += "position, ";
                requeteSQL += "picture ";
                requeteSQL += ") VALUES (?, ?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                        JSONArray picturesJSONArray = SSJSONUtils.getJSONArray(produit, "pictures");
                        if(picturesJSONArray != null) {
                            for(int j = 0, jL = picturesJSONArray.length() - 1; j <= jL; j++) {
                                JSONObject picturePosJSON = picturesJSONArray.getJSONObject(j);
                                String idObjectPicture = SSJSONUtils.getStringValue(picturePosJSON, "id_object_picture");
                                JSONArray typesJSONArray = SSJSONUtils.getJSONArray(picturePosJSON, "types");
                                // Only pictures typed "productCover" are stored. position is their
                                // index in the full pictures array, so skipped entries leave gaps.
                                // For example, covers at indexes 0 and 2 are stored with positions
                                // 0 and 2.
                                if(idObjectPicture.length() > 0 && typesJSONArray != null) {
                                    if(typesJSONArray.toString().contains("\"productCover\"")) {
                                        List<String> argsArray1 = new ArrayList<>();
                                        argsArray1.add(produit_id);
                                        argsArray1.add(String.valueOf(j));
                                        argsArray1.add(idObjectPicture);
                                        String[] argsArray1Array = new String[argsArray1.size()];
                                        argsArray1Array = argsArray1.toArray(argsArray1Array);
                                        db.execSQL(requeteSQL, argsArray1Array);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                // produits groupes
                requeteSQL = "INSERT OR IGNORE INTO produits_groupes (";
                requeteSQL += "produit_id, ";
                requeteSQL += "groupe_id ";
                requeteSQL += ") VALUES (?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                        JSONArray customerGroupsJSONArray = SSJSONUtils.getJSONArray(produit, "customer_group");
                        if(customerGroupsJSONArray != null) {
                            for(int j = 0, jL = customerGroupsJSONArray.length() - 1; j <= jL; j++) {
                                String id_groupe = customerGroupsJSONArray.getString(j);
                                // Empty group ids are skipped. The news ids below have no such
                                // check.
                                if(id_groupe != null && id_groupe.length() > 0) {
                                    List<String> argsArray1 = new ArrayList<>();
                                    argsArray1.add(produit_id);
                                    argsArray1.add(id_groupe);
                                    String[] argsArray1Array = new String[argsArray1.size()];
                                    argsArray1Array = argsArray1.toArray(argsArray1Array);
                                    db.execSQL(requeteSQL, argsArray1Array);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saving produits_groupes" + e.getMessage());
                    }
                }

                // produits actualites
                requeteSQL = "INSERT OR IGNORE INTO produits_actualites (";
                requeteSQL += "produit_id, ";
                requeteSQL += "actualite_id ";
                requeteSQL += ") VALUES (?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                        JSONArray actualitesJSONArray = SSJSONUtils.getJSONArray(produit, "news");
                        if(actualitesJSONArray != null) {
                            for(int j = 0, jL = actualitesJSONArray.length() - 1; j <= jL; j++) {
                                String actu_id = actualitesJSONArray.getString(j);
                                List<String> argsArray1 = new ArrayList<>();
                                argsArray1.add(produit_id);
                                argsArray1.add(actu_id);
                                String[] argsArray1Array = new String[argsArray1.size()];
                                argsArray1Array = argsArray1.toArray(argsArray1Array);
                                db.execSQL(requeteSQL, argsArray1Array);
                            }
                        }
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
                    }
                }

                db.execSQL("COMMIT;");
            } catch (Exception e) {
                // An error reaching this level skips every remaining section and the COMMIT. The
                // finally block still closes the helper and clears the lock.
                SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
            } finally {
                // The helper is closed even after a failure, and a close error is only logged.
                // This keeps the finally block able to reach the unlock below.
                if (sqLiteOpenHelper != null) {
                    try {
                        sqLiteOpenHelper.close();
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }


}
