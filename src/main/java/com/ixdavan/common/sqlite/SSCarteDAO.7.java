package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

/**
 * Reads the catalogue from the local SQLite base. Each method waits until
 * SSQueriesLibrary.baseIsLocked is clear, sets it for its own access and clears it when done.
 */
public class SSCarteDAO {

    /**
     * Returns active categories in position order, each holding the products visible for the given
     * day, HHMM hour, date and sales mode. Never returns null.
     */
    public static List<SSCategorie> produits(Context context, boolean essentiels, Boolean byDesire, List<SSTag> tags, List<SSAllergene> allergenes, List<String> categoriesId, int jour, int heure, Date date, boolean isVAE) {
        List<SSCategorie> categories = new ArrayList<>();
        SQLiteDatabase db;
        SSQueriesLibrary queriesLibrary = null;
        Cursor cursor = null;
        // Wait until the base is released by any other access
        while (SSQueriesLibrary.baseIsLocked) {
            SystemClock.sleep(100);
        }
        // The flag is set before the try block so that the finally block always clears it, even
        // when opening the database fails.
        SSQueriesLibrary.baseIsLocked = true;

        try {
            queriesLibrary = new SSQueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();

            boolean isDefaultCatalogue = SSGeolocation.shared().isDefaultCatalogue();

            String query = "SELECT COALESCE(c.id_categorie, 0), ";
            query += "COALESCE(c.name, ''), ";
            // heure is HHMM, so 1600 or later picks the dinner label and 1559 or earlier picks the
            // lunch label.
            if (heure >= 1600) {
                query += "COALESCE(c.label_diner, ''), ";
            } else {
                query += "COALESCE(c.label_lunch, ''), ";
            }
            query += "COALESCE(c.picture, 0), ";
            query += "COALESCE(p.id_produit, 0), ";
            query += "COALESCE(p.reference, ''), ";
            query += "COALESCE(p.name, ''), ";
            query += "COALESCE(p.description, ''), ";
            query += "COALESCE(p.description_short, ''), ";
            // The default catalogue takes TTC prices from produits. Otherwise they come from
            // produits_modifiers, which is joined only in that case.
            if (isDefaultCatalogue) {
                query += "COALESCE(p.price_ttc, 0.0), ";
                query += "COALESCE(p.price_ttc_vae, 0.0), ";
            } else {
                query += "COALESCE(pm.price_ttc, 0.0), ";
                query += "COALESCE(pm.price_ttc_vae, 0.0), ";
            }
            query += "COALESCE(p.price_ht, 0.0), ";
            query += "COALESCE(p.price_ht_vae, 0.0), ";
            query += "COALESCE(p.deposit, 0.0), ";
            query += "COALESCE(p.has_payment_restrictions, 0), ";
            query += "COALESCE(p.quantity, 0), ";
            query += "COALESCE(p.link, ''), ";
            query += "COALESCE(pv.visibility_from, 0), ";
            query += "COALESCE(pv.visibility_to, 2359), ";
            query += "COALESCE(p.visibility_from, 0.0), ";
            query += "COALESCE(p.visibility_to, 3000000000.0), ";
            query += "COALESCE(p.visibility_message, ''), ";
            query += "COALESCE(p.preorder_type, 0), ";
            query += "COALESCE(p.enable_vae, 0), ";
            query += "COALESCE(p.enable_vad, 0), ";
            query += "COALESCE(p.picture, 0), ";
            query += "COALESCE(p.picture_custom, 0), ";
            query += "COALESCE(p.display_avis_verifie, 0), ";
            query += "COALESCE(p.avg_avis_verifie, 0.0), ";
            query += "COALESCE(p.count_avis_verifie, 0), ";
            query += "COALESCE(p.kilojoules, 0), ";
            query += "COALESCE(p.nutritional, '{}'), ";
            query += "COALESCE(p.ingredient_1, ''), ";
            query += "COALESCE(p.ingredient_2, ''), ";
            query += "COALESCE(m.id_macaron, 0), ";
            query += "COALESCE(m.name, '') ";
            query += "FROM categories c, ";
            query += "produits_categories pc, ";
            query += "produits p, ";
            query += "produits_visibilites pv ";
            if (!isDefaultCatalogue) {
                query += ", produits_modifiers pm ";
            }
            // The LEFT JOIN keeps products without a macaron. Their macaron columns come back as 0
            // and '', and the reader skips them.
            query += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            query += "WHERE c.active = 1 ";
            if (byDesire != null) {
                if (byDesire) {
                    query += " AND is_navigation_by_desire = 1 ";
                } else {
                    query += "AND c.active_menu = 1 ";
                    query += " AND is_navigation_by_desire = 0 ";
                }
            }
            query += "AND c.id_categorie = pc.categorie_id ";
            query += "AND pc.produit_id = p.id_produit ";
            query += "AND p.id_produit = pv.produit_id ";
            query += "AND pv.jour_id = ? ";
            // Hours are HHMM integers: the day window defaults to 0 to 2359, the whole day.
            // visibility_display set to 1 shows the product whatever the hour.
            query += "AND ((COALESCE(pv.visibility_from, 0) <= " + heure + " AND COALESCE(pv.visibility_to, 2359) >= " + heure + ") OR COALESCE(pv.visibility_display, 0) == 1) ";

            // Date bounds are stored in seconds, so the milliseconds from getTime are divided by
            // 1000, e.g. 1700000000123 ms becomes 1700000000. A product outside its range is still
            // listed when display_outdated is 1.
            query += "AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 + ") OR COALESCE(p.display_outdated, 0) == 1) ";

            if (isDefaultCatalogue) {
                query += "AND p.print_if_no_store = 1 ";
            } else {
                query += "AND p.id_produit = pm.produit_id ";
                if (essentiels) {
                    query += "AND pm.express_product = 1 ";
                }
            }

            // In VAE mode products need enable_vae or preorder type 3. Otherwise they need
            // enable_vad or preorder type 2.
            if (isVAE) {
                query += " AND ( p.enable_vae = 1 ";
                query += " OR p.preorder_type = 3 ) ";
            } else {
                query += " AND (p.enable_vad = 1 ";
                query += " OR p.preorder_type = 2 ) ";
            }

            if (essentiels) {
                query += "AND pm.express_product = 1 ";
            }

            // Tags and allergens exclude products. A product carrying any listed id is dropped,
            // and a null or empty list applies no filter.
            if (tags != null && tags.size() > 0) {
                query += "AND pc.produit_id NOT IN ( ";
                query += "SELECT produit_id ";
                query += "FROM produits_tags ";
                query += "WHERE tag_id IN ( ";
                for (SSTag tag : tags) {
                    query += String.valueOf(tag.getIdTag());
                    // A separator goes between ids and none after the last, e.g. ids 3 and 7 give
                    // "3, 7".
                    if (tags.indexOf(tag) < tags.size() - 1) {
                        query += ", ";
                    }
                }
                query += ") ";
                query += ") ";
            }

            if (allergenes != null && allergenes.size() > 0) {
                query += "AND pc.produit_id NOT IN ( ";
                query += "SELECT produit_id ";
                query += "FROM produits_allergenes ";
                query += "WHERE allergene_id IN ( ";
                for (SSAllergene allergene : allergenes) {
                    query += String.valueOf(allergene.getIdAllergene());
                    if (allergenes.indexOf(allergene) < allergenes.size() - 1) {
                        query += ", ";
                    }
                }
                query += ") ";
                query += ") ";
            }

            // With a null or empty list, every active category is kept.
            if (categoriesId != null && categoriesId.size() > 0) {
                query += "AND c.id_categorie IN ( ";
                for (String categoryId : categoriesId) {
                    query += categoryId;
                    if (categoriesId.indexOf(categoryId) < categoriesId.size() - 1) {
                        query += ", ";
                    }
                }
                query += ") ";
            }

            // This filter is always applied: a product must belong to at least one group from
            // SSGeolocation.
            query += "AND p.id_produit IN ( ";
            query += " SELECT pg.produit_id ";
            query += " FROM produits_groupes pg ";
            query += " WHERE pg.groupe_id IN ( ";
            List<String> groupes = SSGeolocation.shared().getGroupes();
            int index = 0;
            for (String groupe : groupes) {
                query += groupe;
                if (index < groupes.size() - 1) {
                    query += ", ";
                }
                index++;
            }
            query += " ) ";
            query += ") ";
            // Rows must come out grouped by category, because the loop below opens a new category
            // whenever the category id changes from the previous row.
            query += "ORDER BY c.position ASC, ";
            query += "pc.position ASC ";

            // jour is the only bound parameter and fills the single ? placeholder.
            ArrayList<String> args = new ArrayList<>();
            args.add(String.valueOf(jour));
            String[] arrArgs = new String[args.size()];
            arrArgs = args.toArray(arrArgs);

            cursor = db.rawQuery(query, arrArgs);
            int currentCategoryId = 0;
            SSCategorie categorie;
            SSProduit produit;

            while (cursor.moveToNext()) {
                int idCategorie = cursor.getInt(0);
                if (idCategorie != currentCategoryId) {
                    categorie = new SSCategorie();
                    categorie.setIdCategorie(idCategorie);
                    categorie.setNom(cursor.getString(1));
                    categorie.setLabe(cursor.getString(2));
                    categorie.setPicture(cursor.getInt(3));
                    categories.add(categorie);
                    currentCategoryId = idCategorie;
                }

                produit = new SSProduit();
                produit.setIdProduit(cursor.getInt(4));
                produit.setReference(cursor.getString(5));
                produit.setNom(cursor.getString(6));
                produit.setDescription(cursor.getString(7));
                produit.setDescriptionShort(cursor.getString(8));
                produit.setPrixTTC(cursor.getDouble(9));
                produit.setPrixTTCVae(cursor.getDouble(10));
                produit.setPrixHT(cursor.getDouble(11));
                produit.setPrixHTVae(cursor.getDouble(12));
                produit.setDeposit(cursor.getDouble(13));
                produit.setHasPaymentRestrictions(cursor.getInt(14) == 1);
                produit.setQuantity(cursor.getInt(15));
                produit.setLink(cursor.getString(16));
                produit.setVisibiliteFrom(cursor.getInt(17));
                produit.setVisibiliteTo(cursor.getInt(18));
                // Seconds are multiplied back into milliseconds for Date. getLong is needed
                // because the default end of 3000000000 is above the int range.
                produit.setDateFrom(new Date(cursor.getLong(19) * 1000));
                produit.setDateTo(new Date(cursor.getLong(20) * 1000));
                produit.setVisibiliteMessage(cursor.getString(21));

                try {
                    // The stored value is used as an index into the enum's values. An out-of-range
                    // value throws, is logged, and the product is kept without a preorder type
                    // being set.
                    produit.setPreorderType(SSProduit.SSPreorderType.values()[cursor.getInt(22)]);
                } catch (Exception exception) {
                    SSUtils.log("SSCarteDAO", "Error produits : " + exception.getMessage());
                }

                produit.setEnableVae(cursor.getInt(23) == 1);
                produit.setEnableVad(cursor.getInt(24) == 1);
                produit.setPicture(cursor.getInt(25));
                produit.setCustomPicture(cursor.getInt(26));
                produit.setDisplayAvisVerifie(cursor.getInt(27) == 1);
                produit.setAvgAvisVerifie(cursor.getDouble(28));
                produit.setCountAvisVerifie(cursor.getInt(29));
                produit.setKilojoules(cursor.getInt(30));

                String nutritional = cursor.getString(31);
                // The column defaults to '{}', so a missing value still gives an empty JSON
                // object. Unparsable text is logged and the nutritional data is left unset.
                if (nutritional != null) {
                    if (nutritional.length() > 0) {
                        try {
                            produit.setNutritional(new JSONObject(nutritional));
                        } catch (Exception exception) {
                            SSUtils.log("SSCarteDAO", "Error produit nutritional : " + exception.getMessage());
                        }
                    }
                }

                produit.setIngredient1(cursor.getString(32));
                produit.setIngredient2(cursor.getString(33));

                int idMacaron = cursor.getInt(34);
                // A macaron is attached only for a positive id, so 0 from the COALESCE means none.
                if (idMacaron > 0) {
                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(idMacaron);
                    macaron.setNom(cursor.getString(35));
                    produit.setMacaron(macaron);
                }

                // Each product goes into the category opened most recently, which relies on the
                // ORDER BY keeping a category's rows together.
                categories.get(categories.size() - 1).getProduits().add(produit);
            }
        } catch (Exception exception) {
            SSUtils.log("SSCarteDAO", "Error produits : " + exception.getMessage());
        } finally {
            // The cursor can only exist once the library was created, so checking the library
            // first covers both.
            if (queriesLibrary != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    queriesLibrary.close();
                } catch (Exception exception) {
                    SSUtils.log("SSCarteDAO", "Error produits : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return categories;
    }

    /**
     * Returns the link and picture of every product row, with no filtering. On failure it returns
     * whatever was read so far.
     */
    public static List<SSProduit> produits(Context context) {
        List<SSProduit> produits = new ArrayList<>();
        SQLiteDatabase db;
        SSQueriesLibrary queriesLibrary = null;
        Cursor cursor = null;
        // Wait until the base is released by any other access
        while (SSQueriesLibrary.baseIsLocked) {
            SystemClock.sleep(100);
        }
        SSQueriesLibrary.baseIsLocked = true;

        try {
            queriesLibrary = new SSQueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();

            String query = "SELECT COALESCE(link, ''), ";
            query += "COALESCE(picture, 0) ";
            query += "FROM produits ";

            SSProduit produit;

            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                produit = new SSProduit();
                produit.setLink(cursor.getString(0));
                produit.setPicture(cursor.getInt(1));
                produits.add(produit);
            }
        } catch (Exception exception) {
            SSUtils.log("SSCarteDAO", "Error produits : " + exception.getMessage());
        } finally {
            if (queriesLibrary != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    queriesLibrary.close();
                } catch (Exception exception) {
                    SSUtils.log("SSCarteDAO", "Error produits : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return produits;
    }
}
