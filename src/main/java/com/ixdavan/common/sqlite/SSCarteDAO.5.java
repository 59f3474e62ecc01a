package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class SSCarteDAO {

    public static List<SSAccompagnement> accompagnements(Context context, int id_produit, int id_accompagnement, int id_jour, int hour, Date date, boolean is_vae)
    {
        List<SSAccompagnement> accompagnements = new ArrayList<>();
        SSQueriesLibrary queriesLibrary = null;
        Cursor cursor = null;

        try {

            // Waits, polling every 100 ms, until no other call holds the shared flag. The flag is
            // set just below and cleared in the finally block, so a failing query still releases
            // it.
            while (SSQueriesLibrary.baseIsLocked) {

                SystemClock.sleep(100);
            }

            SSQueriesLibrary.baseIsLocked = true;

            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();

            // The default catalogue reads prices from the product itself and keeps only products
            // with print_if_no_store = 1. Other catalogues take prices from produits_modifiers and
            // need a matching row there.
            boolean is_default_catalogue = SSGeolocation.shared().isDefaultCatalogue();

            // The cursor reads columns by index (0 to 36) further down. Both price branches add
            // exactly two columns, so the indices hold whichever catalogue is active.
            String sql_query = "SELECT COALESCE(c.id_categorie, 0), ";
            sql_query += "COALESCE(a.title, ''), ";
            sql_query += "COALESCE(c.name, ''), ";
            sql_query += "COALESCE(a.subtitle, ''), ";
            sql_query += "COALESCE(c.picture, 0), ";
            sql_query += "COALESCE(a.id_accompagnement, 0), ";
            sql_query += "COALESCE(a.is_required, 0), ";
            sql_query += "COALESCE(a.is_free, 0), ";
            sql_query += "COALESCE(a.quantite_min, 0), ";
            sql_query += "COALESCE(a.quantite_max, 0), ";
            sql_query += "COALESCE(a.display_plus, 0), ";
            sql_query += "COALESCE(a.template, 'default'), ";
            sql_query += "COALESCE(a.default_ids, ''), ";
            sql_query += "COALESCE(a.multiple_by_product, 0), ";
            sql_query += "COALESCE(a.erreur_description, ''), ";
            sql_query += "COALESCE(a.button_ok, ''), ";
            sql_query += "COALESCE(a.pos_custom_box, ''), ";
            sql_query += "COALESCE(a.id_product_immutable, ''), ";
            sql_query += "COALESCE(a.id_product_max, ''), ";
            sql_query += "COALESCE(a.tutorial, 0), ";
            sql_query += "COALESCE(p.id_produit, 0), ";
            sql_query += "COALESCE(p.reference, ''), ";
            sql_query += "COALESCE(p.name, ''), ";
            sql_query += "COALESCE(p.description, ''), ";
            sql_query += "COALESCE(p.description_short, ''), ";
            if (!is_default_catalogue) {

                sql_query += "COALESCE(pm.price_ttc, 0.0), ";
                sql_query += "COALESCE(pm.price_ttc_vae, 0.0), ";

            } else {

                sql_query += "COALESCE(p.price_ttc, 0.0), ";
                sql_query += "COALESCE(p.price_ttc_vae, 0.0), ";
            }
            sql_query += "COALESCE(p.price_ht, 0.0), ";
            sql_query += "COALESCE(p.price_ht_vae, 0.0), ";
            sql_query += "COALESCE(p.deposit, 0.0), ";
            sql_query += "COALESCE(p.has_payment_restrictions, 0), ";
            sql_query += "COALESCE(p.quantity, 0), ";
            sql_query += "COALESCE(p.link, ''), ";
            sql_query += "COALESCE(p.picture, 0), ";
            sql_query += "COALESCE(p.picture_custom, 0), ";
            sql_query += "COALESCE(m.id_macaron, 0), ";
            sql_query += "COALESCE(m.name, '') ";
            sql_query += "FROM produits_accompagnements a ";
            sql_query += "LEFT JOIN categories c ON (a.categorie_id = c.id_categorie) ";
            sql_query += "LEFT JOIN produits_categories pc ON (c.id_categorie = pc.categorie_id) ";

            // This condition sits inside the ON clause rather than WHERE, so a category still
            // joins even when none of its products qualify.
            sql_query += "LEFT JOIN produits p ON (pc.produit_id = p.id_produit ";
            if (is_default_catalogue) {

                sql_query += "AND p.print_if_no_store = 1 ";
            }

            sql_query += ") ";
            sql_query += "LEFT JOIN produits_visibilites pv ON (p.id_produit = pv.produit_id AND pv.jour_id = ?) ";
            if (!is_default_catalogue) {

                sql_query += "LEFT JOIN produits_modifiers pm ON (p.id_produit = pm.produit_id) ";
            }
            sql_query += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";

            sql_query += "WHERE a.produit_id = ? ";

            if (id_accompagnement > 0) {

                sql_query += "AND a.parent_id = ? ";
                sql_query += "AND a.template IN ('grouped_list', 'custom_box_42') ";
                sql_query += "AND p.id_produit IS NOT NULL ";
                if (!is_default_catalogue) {

                    sql_query += "AND pm.produit_id IS NOT NULL ";
                }

                // Filtre sur la visibilité des produits pour leur affichage dans l'accompagnement //

                sql_query += "AND ((COALESCE(pv.visibility_from, 0) <= " + hour + " AND COALESCE(pv.visibility_to, 2359) >= " + hour + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
                // The hour is compared against bounds up to 2359, so it uses the HHMM scale (14:30
                // is 1430). The date is turned into epoch seconds to match the product's
                // visibility bounds, and missing bounds default to the widest range.
                sql_query += "AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 +  ") OR COALESCE(p.display_outdated, 0) == 1) ";

                if (is_vae) {

                    sql_query += "AND p.enable_vae = 1 ";

                } else {

                    sql_query += "AND p.enable_vad = 1 ";
                }

            } else {

                // Without a parent, only top-level groups are returned. Grouped templates pass
                // even when no visible product is joined. Such a row still yields an SSProduit
                // with id 0 and empty fields.
                sql_query += "AND a.parent_id = 0 ";
                sql_query += "AND (a.template IN ('grouped_list', 'custom_box_42') OR ( ";
                sql_query += " p.id_produit IS NOT NULL ";
                if (!is_default_catalogue) {

                    sql_query += "AND pm.produit_id IS NOT NULL ";
                }

                // Filtre sur la visibilité des produits pour leur affichage dans l'accompagnement //

                sql_query += " AND ((COALESCE(pv.visibility_from, 0) <= " + hour + " AND COALESCE(pv.visibility_to, 2359) >= " + hour + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
                sql_query += " AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 +  ") OR COALESCE(p.display_outdated, 0) == 1) ";

                if (is_vae) {

                    sql_query += " AND p.enable_vae = 1 ";

                } else {

                    sql_query += " AND p.enable_vad = 1 ";
                }

                sql_query += " )) ";
            }

            // 1600 and later selects evening groups; anything earlier selects midday groups.
            if (hour >= 1600) {

                sql_query += "AND a.evening = 1 ";

            } else {

                sql_query += "AND a.midday = 1 ";
            }
            // The reading loop starts a new accompagnement whenever the id changes. Rows of one
            // group must therefore be adjacent, which ordering by a.position gives when positions
            // differ between groups.
            sql_query += "ORDER BY a.position ASC, ";
            sql_query += "pc.position ASC, ";
            sql_query += "p.id_produit ASC ";

            List<String> elements_to_bind = new ArrayList<>();

            // Bind values follow the order of the '?' placeholders in the SQL text: pv.jour_id,
            // then a.produit_id, then a.parent_id only for a child group. Adding a placeholder
            // means inserting its value at the matching position.
            elements_to_bind.add(String.valueOf(id_jour));
            elements_to_bind.add(String.valueOf(id_produit));

            if (id_accompagnement > 0) {

                elements_to_bind.add(String.valueOf(id_accompagnement));
            }

            String sql_elements_to_bind[] = new String[elements_to_bind.size()];
            sql_elements_to_bind = elements_to_bind.toArray(sql_elements_to_bind);

            cursor = base.rawQuery(sql_query, sql_elements_to_bind);

            // -1 never equals an id read from the cursor, so the first row always opens a group.
            int current_accompagnement_id = -1;

            while (cursor.moveToNext()) {

                int new_current_accompagement_id = cursor.getInt(5);
                if (new_current_accompagement_id != current_accompagnement_id) {

                    SSAccompagnement accompagnement = new SSAccompagnement();
                    accompagnement.setIdCategorie(cursor.getInt(0));
                    accompagnement.setNom(cursor.getString(1));
                    // An empty title falls back to the category name.
                    if (accompagnement.getNom().length() == 0) {

                        accompagnement.setNom(cursor.getString(2));
                    }
                    accompagnement.setSubtitle(cursor.getString(3));
                    accompagnement.setPicture(cursor.getInt(4));
                    accompagnement.setIdAccompagnement(cursor.getInt(5));
                    accompagnement.setRequired(cursor.getInt(6) == 1 ? true : false);
                    accompagnement.setFree(cursor.getInt(7) == 1 ? true : false);
                    accompagnement.setQuantiteMin(cursor.getInt(8));
                    accompagnement.setQuantiteMax(cursor.getInt(9));
                    accompagnement.setDisplayPlus(cursor.getInt(10) == 1 ? true : false);
                    accompagnement.setTemplate(cursor.getString(11));

                    // Splitting an empty string gives a one-element list holding "", not an empty
                    // list. This applies to all four comma lists here. Pattern.quote makes the
                    // comma literal.
                    String ids_default = cursor.getString(12);
                    String[] ids_default_array = ids_default.split(Pattern.quote(","));
                    accompagnement.setIdsDefault(Arrays.asList(ids_default_array));

                    accompagnement.setMultipleByProduct(cursor.getInt(13) == 1 ? true : false);
                    accompagnement.setErreurDescription(cursor.getString(14));
                    accompagnement.setButtonOk(cursor.getString(15));

                    String positions = cursor.getString(16);
                    String[] positions_array = positions.split(Pattern.quote(","));
                    accompagnement.setPositions(Arrays.asList(positions_array));

                    String products_immutable = cursor.getString(17);
                    String[] products_immutable_array = products_immutable.split(Pattern.quote(","));
                    accompagnement.setProductsImmutable(Arrays.asList(products_immutable_array));

                    String product_max = cursor.getString(18);
                    String[] product_max_array = product_max.split(Pattern.quote(","));
                    accompagnement.setProductMax(Arrays.asList(product_max_array));

                    accompagnement.setTutorial(cursor.getInt(19));


                    accompagnements.add(accompagnement);
                    current_accompagnement_id = new_current_accompagement_id;
                }

                SSProduit produit = new SSProduit();
                produit.setIdProduit(cursor.getInt(20));
                produit.setReference(cursor.getString(21));
                produit.setNom(cursor.getString(22));
                produit.setDescription(cursor.getString(23));
                produit.setDescriptionShort(cursor.getString(24));
                produit.setPrixTTC(cursor.getDouble(25));
                produit.setPrixTTCVae(cursor.getDouble(26));
                produit.setPrixHT(cursor.getDouble(27));
                produit.setPrixHTVae(cursor.getDouble(28));
                produit.setDeposit(cursor.getDouble(29));
                produit.setHasPaymentRestrictions(cursor.getInt(30) == 1 ? true : false);
                produit.setQuantity(cursor.getInt(31));
                produit.setLink(cursor.getString(32));
                produit.setPicture(cursor.getInt(33));
                produit.setCustomPicture(cursor.getInt(34));

                // Every product is attached to the group opened most recently, which is the group
                // of its own row.
                if (accompagnements.size() > 0) {

                    accompagnements.get(accompagnements.size() - 1).getProduits().add(produit);
                }

                int id_macaron = cursor.getInt(35);
                // A macaron id of 0 means the product has none, because missing ids are coalesced
                // to 0.
                if (id_macaron > 0) {

                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(id_macaron);
                    macaron.setNom(cursor.getString(36));

                    produit.setMacaron(macaron);
                }
            }

        } catch (Exception e) {

            // Errors are only logged, and whatever groups were built before the failure are still
            // returned.
            SSUtils.log("SSCarteDAO", "Error accompagnements : " + e.getMessage());

        } finally {

            if (queriesLibrary != null) {

                // The cursor can only exist once queriesLibrary was created, so checking it inside
                // this block is enough.
                if (cursor != null) {

                    cursor.close();
                }

                try {
                    queriesLibrary.close();

                } catch (Exception e) {

                    SSUtils.log("SSCarteDAO", "Error accompagnements : " + e.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;
        }

        return accompagnements;
    }

}
