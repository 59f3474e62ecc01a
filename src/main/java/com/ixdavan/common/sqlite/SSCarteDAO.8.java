package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static read helpers for products in the local SQLite catalogue. Each call opens and closes its
 * own helper and waits on the shared SSQueriesLibrary.baseIsLocked flag before touching the
 * database.
 */
public class SSCarteDAO {

    //------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------

    public static SSProduit produit(Context context, int idProduit, int idJour, int heureOrder, Date dateOrder) {
        SSProduit produit = null;

        SSQueriesLibrary sqlHelper = null;
        Cursor cursor = null;
        try {
            // Polls every 100 ms until no other caller holds the flag. The finally block clears it
            // on every exit path, including errors, so waiting callers can go on.
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;

            sqlHelper = new SSQueriesLibrary(context);
            SQLiteDatabase db = sqlHelper.getWritableDatabase();

            SSGeolocation sharedGeoloc = SSGeolocation.shared();
            boolean isDefaultCatalogue = sharedGeoloc.isDefaultCatalogue();

            String requeteSQL = "SELECT COALESCE(p.id_produit, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.reference, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.name, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.description, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.description_short, ''), ";
            // The default catalogue takes prices from produits. Otherwise they come from
            // produits_modifiers, joined below. Either way the column count is unchanged, so
            // indices 5 and 6 stay valid.
            if (isDefaultCatalogue) {
                requeteSQL = requeteSQL + "COALESCE(p.price_ttc, 0.0), ";
                requeteSQL = requeteSQL + "COALESCE(p.price_ttc_vae, 0.0), ";
            } else {
                requeteSQL = requeteSQL + "COALESCE(pm.price_ttc, 0.0), ";
                requeteSQL = requeteSQL + "COALESCE(pm.price_ttc_vae, 0.0), ";
            }
            requeteSQL = requeteSQL + "COALESCE(p.price_ht, 0.0), ";
            requeteSQL = requeteSQL + "COALESCE(p.price_ht_vae, 0.0), ";
            requeteSQL = requeteSQL + "COALESCE(p.deposit, 0.0), ";
            requeteSQL = requeteSQL + "COALESCE(p.has_payment_restrictions, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.quantity, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.link, ''), ";
            requeteSQL = requeteSQL + "COALESCE(pv.visibility_from, 0), ";
            // A missing hour window covers the whole day, from 0 to 2359. heureOrder is compared
            // against it on that same numeric scale.
            requeteSQL = requeteSQL + "COALESCE(pv.visibility_to, 2359), ";
            requeteSQL = requeteSQL + "COALESCE(p.visibility_from, 0.0), ";
            // A missing end date becomes 3000000000 seconds, beyond any order date. This exceeds
            // the int range, so columns 15 and 16 are read with getLong.
            requeteSQL = requeteSQL + "COALESCE(p.visibility_to, 3000000000.0), ";
            requeteSQL = requeteSQL + "COALESCE(p.visibility_message, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.preorder_type, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.enable_vae, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.enable_vad, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.picture, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.picture_custom, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.default_categorie_id, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.display_avis_verifie, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.avg_avis_verifie, 0.0), ";
            requeteSQL = requeteSQL + "COALESCE(p.count_avis_verifie, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.kilojoules, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.nutritional, '{}'), ";
            requeteSQL = requeteSQL + "COALESCE(p.ingredient_1, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.ingredient_2, ''), ";
            requeteSQL = requeteSQL + "COALESCE(m.id_macaron, 0), ";
            requeteSQL = requeteSQL + "COALESCE(m.name, '') ";
            requeteSQL = requeteSQL + "FROM produits p, ";
            requeteSQL = requeteSQL + "produits_visibilites pv ";
            if (!isDefaultCatalogue) {
                requeteSQL = requeteSQL + ", produits_modifiers pm ";
            }
            // LEFT JOIN keeps products without a macaron. The m columns then coalesce to 0 and '',
            // and 0 means no macaron further down.
            requeteSQL = requeteSQL + "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            requeteSQL = requeteSQL + "WHERE p.id_produit = ? ";
            requeteSQL = requeteSQL + "AND p.id_produit = pv.produit_id ";
            requeteSQL = requeteSQL + "AND pv.jour_id = ? ";
            // visibility_display = 1 keeps the product outside its hour window. display_outdated =
            // 1 in the next condition keeps it outside its date range.
            requeteSQL = requeteSQL + "AND ((COALESCE(pv.visibility_from, 0) <= " + String.valueOf(heureOrder) + " AND COALESCE(pv.visibility_to, 2359) >= " + String.valueOf(heureOrder) + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
            requeteSQL = requeteSQL + "AND ((COALESCE(p.visibility_from, 0) <= " + String.valueOf(dateOrder.getTime() / 1000) + " AND COALESCE(p.visibility_to, 3000000000) >= " + String.valueOf(dateOrder.getTime() / 1000) + ") OR COALESCE(p.display_outdated, 0) == 1) ";
            // Without a store, only products flagged print_if_no_store are returned.
            if (isDefaultCatalogue) {
                requeteSQL = requeteSQL + "AND p.print_if_no_store = 1 ";
            } else {
                requeteSQL = requeteSQL + "AND p.id_produit = pm.produit_id ";
            }

            // Order must match the placeholders: product id first, then day id.
            ArrayList<String> argsList = new ArrayList<String>();
            argsList.add(String.valueOf(idProduit));
            argsList.add(String.valueOf(idJour));

            String[] selectionArgs = new String[argsList.size()];
            selectionArgs = argsList.toArray(selectionArgs);

            cursor = db.rawQuery(requeteSQL, selectionArgs);

            // No matching row leaves produit null. If several rows match, such as more than one
            // visibility or modifier row, the last one read is returned.
            while (cursor.moveToNext()) {
                produit = new SSProduit();

                produit.setIdProduit(cursor.getInt(0));
                produit.setReference(cursor.getString(1));
                produit.setNom(cursor.getString(2));
                produit.setDescription(cursor.getString(3));
                produit.setDescriptionShort(cursor.getString(4));
                produit.setPrixTTC(cursor.getDouble(5));
                produit.setPrixTTCVae(cursor.getDouble(6));
                produit.setPrixHT(cursor.getDouble(7));
                produit.setPrixHTVae(cursor.getDouble(8));
                produit.setDeposit(cursor.getDouble(9));
                produit.setHasPaymentRestrictions(cursor.getInt(10) == 1);
                produit.setQuantity(cursor.getInt(11));
                produit.setLink(cursor.getString(12));
                produit.setVisibiliteFrom(cursor.getInt(13));
                produit.setVisibiliteTo(cursor.getInt(14));
                // Stored values are Unix seconds and Date wants milliseconds. For example,
                // 1700000000 becomes 1700000000000; the multiply is done in long.
                produit.setDateFrom(new Date(cursor.getLong(15) * (long) 1000));
                produit.setDateTo(new Date(cursor.getLong(16) * (long) 1000));
                produit.setVisibiliteMessage(cursor.getString(17));
                try {
                    // preorder_type is used as an enum ordinal. An out-of-range value is logged
                    // and the preorder type is left unset, while the rest of the product is still
                    // filled.
                    produit.setPreorderType(SSProduit.SSPreorderType.values()[cursor.getInt(18)]);
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error produit : " + e.getMessage());
                }
                produit.setEnableVae(cursor.getInt(19) == 1);
                produit.setEnableVad(cursor.getInt(20) == 1);
                produit.setPicture(cursor.getInt(21));
                produit.setCustomPicture(cursor.getInt(22));
                produit.setIdCategorieDefault(cursor.getInt(23));
                produit.setDisplayAvisVerifie(cursor.getInt(24) == 1);
                produit.setAvgAvisVerifie(cursor.getDouble(25));
                produit.setCountAvisVerifie(cursor.getInt(26));
                produit.setKilojoules(cursor.getInt(27));

                String sNutritional = cursor.getString(28);
                // The column defaults to '{}'. Unparseable JSON is logged and nutritional is left
                // unset.
                if (sNutritional != null && sNutritional.length() > 0) {
                    try {
                        produit.setNutritional(new JSONObject(sNutritional));
                    } catch (Exception e) {
                        SSUtils.log("SSCarteDAO", "Error produit nutritional : " + e.getMessage());
                    }
                }

                produit.setIngredient1(cursor.getString(29));
                produit.setIngredient2(cursor.getString(30));

                int idMacaron = cursor.getInt(31);
                if (idMacaron > 0) {
                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(idMacaron);
                    macaron.setNom(cursor.getString(32));

                    produit.setMacaron(macaron);
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error produit : " + e.getMessage());
        } finally {
            if (sqlHelper != null) {
                // A cursor can only exist once the helper was created, so closing it inside this
                // check loses nothing.
                if (cursor != null) {
                    cursor.close();
                }

                try {
                    sqlHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error produit : " + e.getMessage());
                }
            }
            // Cleared even when the query failed. Otherwise every later caller would spin in the
            // wait loop forever.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return produit;
    }

    /**
     * Returns products keyed by their id as a string. Ids with no row are absent, and duplicate
     * ids collapse to one entry. On error the map holds only the rows read so far.
     */
    public static HashMap<String, SSProduit> produitsWithIds(Context context, JSONArray aIdsProduits, boolean hideAccompagnements) {
        HashMap<String, SSProduit> hProduits = new HashMap<String, SSProduit>();

        SSQueriesLibrary sqlHelper = null;
        Cursor cursor = null;
        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;

            sqlHelper = new SSQueriesLibrary(context);
            SQLiteDatabase db = sqlHelper.getWritableDatabase();

            StringBuilder requeteSQL = new StringBuilder();
            requeteSQL.append("SELECT COALESCE(p.id_produit, 0), ");
            requeteSQL.append("COALESCE(p.reference, ''), ");
            requeteSQL.append("COALESCE(p.name, ''), ");
            requeteSQL.append("COALESCE(p.description, ''), ");
            requeteSQL.append("COALESCE(p.description_short, ''), ");
            requeteSQL.append("COALESCE(p.price_ttc, 0.0), ");
            requeteSQL.append("COALESCE(p.price_ttc_vae, 0.0), ");
            requeteSQL.append("COALESCE(p.price_ht, 0.0), ");
            requeteSQL.append("COALESCE(p.price_ht_vae, 0.0), ");
            requeteSQL.append("COALESCE(p.deposit, 0.0), ");
            requeteSQL.append("COALESCE(p.has_payment_restrictions, 0), ");
            requeteSQL.append("COALESCE(p.quantity, 0), ");
            requeteSQL.append("COALESCE(p.link, ''), ");
            requeteSQL.append("COALESCE(p.picture, 0), ");
            requeteSQL.append("COALESCE(p.picture_custom, 0), ");
            requeteSQL.append("COALESCE(c.name, ''), ");
            requeteSQL.append("COALESCE(m.id_macaron, 0), ");
            requeteSQL.append("COALESCE(m.name, '') ");
            requeteSQL.append("FROM produits p ");
            requeteSQL.append("LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ");
            requeteSQL.append("LEFT JOIN categories c ON (p.default_categorie_id = c.id_categorie) ");
            requeteSQL.append("WHERE p.id_produit IN (");
            // One placeholder per id, so three ids give "?, ?, ?". An empty array gives "IN ()",
            // which SQLite accepts and which matches nothing.
            for (int i = 0; i < aIdsProduits.length(); i++) {
                requeteSQL.append("?");
                if (i < aIdsProduits.length() - 1) {
                    requeteSQL.append(", ");
                }
            }
            requeteSQL.append(") ");
            if (hideAccompagnements) {
                // Drops products in the category whose id is stored under
                // _CONSUMABLE_CATEGORY_ID_. Inside this subquery the alias c means configurations,
                // not the outer categories.
                requeteSQL.append("AND p.id_produit NOT IN ( ");
                requeteSQL.append(" SELECT pc.produit_id ");
                requeteSQL.append(" FROM configurations c, ");
                requeteSQL.append(" produits_categories pc ");
                requeteSQL.append(" WHERE c.id_configuration = '_CONSUMABLE_CATEGORY_ID_' ");
                requeteSQL.append(" AND c.value = pc.categorie_id ");
                requeteSQL.append(") ");
            }

            ArrayList<String> argsList = new ArrayList<String>();
            for (int i = 0; i < aIdsProduits.length(); i++) {
                // Ids are bound in array order, matching the placeholders built above.
                argsList.add(aIdsProduits.getString(i));
            }

            String[] selectionArgs = new String[argsList.size()];
            selectionArgs = argsList.toArray(selectionArgs);

            cursor = db.rawQuery(requeteSQL.toString(), selectionArgs);

            while (cursor.moveToNext()) {
                SSProduit produit = new SSProduit();

                produit.setIdProduit(cursor.getInt(0));
                produit.setReference(cursor.getString(1));
                produit.setNom(cursor.getString(2));
                produit.setDescription(cursor.getString(3));
                produit.setDescriptionShort(cursor.getString(4));
                produit.setPrixTTC(cursor.getDouble(5));
                produit.setPrixTTCVae(cursor.getDouble(6));
                produit.setPrixHT(cursor.getDouble(7));
                produit.setPrixHTVae(cursor.getDouble(8));
                produit.setDeposit(cursor.getDouble(9));
                produit.setHasPaymentRestrictions(cursor.getInt(10) == 1);
                produit.setQuantity(cursor.getInt(11));
                produit.setLink(cursor.getString(12));
                produit.setPicture(cursor.getInt(13));
                produit.setCustomPicture(cursor.getInt(14));
                produit.setNomCategorieDefault(cursor.getString(15));

                int idMacaron = cursor.getInt(16);
                if (idMacaron > 0) {
                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(idMacaron);
                    macaron.setNom(cursor.getString(17));

                    produit.setMacaron(macaron);
                }

                // Keyed by the id read back from the row, so lookups must use the same string
                // form.
                hProduits.put(String.valueOf(produit.getIdProduit()), produit);
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error produitsWithIds : " + e.getMessage());
        } finally {
            if (sqlHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }

                try {
                    sqlHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error produitsWithIds : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return hProduits;
    }

    /**
     * Keeps accompaniments; same as calling with hideAccompagnements false.
     */
    public static HashMap<String, SSProduit> produitsWithIds(Context context, JSONArray aIdsProduits) {
        return produitsWithIds(context, aIdsProduits, false);
    }

}
