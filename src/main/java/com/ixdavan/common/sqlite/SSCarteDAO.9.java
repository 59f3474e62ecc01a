package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/*
 * Database queries on the local catalogue.
 */
public class SSCarteDAO {

    /**
     * Maps each payment id to whether it is forced for the given products. Errors are logged and
     * not thrown, so a failed query returns an empty or partial map.
     */
    public static HashMap<Integer, Boolean> produitsRestrictionsWithIds(Context context, List<String> idsProduits) {

        HashMap<Integer, Boolean> restrictions = new HashMap<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            // Shared flag across all queries in this class: wait in 100 ms steps until no other
            // query holds it, then take it.
            while(SSQueriesLibrary.baseIsLocked){
                SystemClock.sleep(100);
            }

            SSQueriesLibrary.baseIsLocked = true;

            salledeRead = new SSQueriesLibrary(context);
            db = salledeRead.getWritableDatabase();

            StringBuilder requeteSQL = new StringBuilder();

            requeteSQL.append("SELECT paiement_id, ");
            // A payment counts as forced only when every matching product row has force_if_empty =
            // 1; a missing value counts as 0. Products A (1) and B (0) on payment 5 give MIN = 0,
            // so payment 5 maps to false.
            requeteSQL.append("MIN(COALESCE(force_if_empty, 0)) ");
            requeteSQL.append("FROM produits_paiements ");
            requeteSQL.append("WHERE produit_id IN (");
            // One placeholder per id, comma separated; three ids give "?, ?, ?". The bound args
            // must keep this order and count.
            for (int i = 0; i < idsProduits.size(); i++) {
                requeteSQL.append("?");

                if (i < idsProduits.size() - 1) {
                    requeteSQL.append(", ");
                }
            }
            requeteSQL.append(") ");
            requeteSQL.append("GROUP BY paiement_id ");

            // Product ids are bound as text parameters
            String[] args = idsProduits.toArray(new String[0]);

            cursor = db.rawQuery(requeteSQL.toString(), args);

            while (cursor.moveToNext()) {

                int paiement_id = cursor.getInt(0);
                // Only exactly 1 reads as true; any other value is false.
                boolean force_if_empty = cursor.getInt(1) == 1;

                restrictions.put(paiement_id, force_if_empty);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : "+e.getMessage());
        } finally {
            if (salledeRead != null) {
                if (cursor != null) cursor.close();

                try {
                    salledeRead.close();
                } catch (Exception e2) {
                    SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : "+e2.getMessage());
                }
            }
            // Runs even when opening or querying throws, so later callers are not left waiting on
            // the flag.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return restrictions;
    }

    /**
     * Returns one flag per matching product/payment row of the given payment class, not one per
     * product. The list has no defined order and may be shorter or longer than idsProduits.
     */
    public static List<Boolean> produitsRestrictionsWithIds(Context context, JSONArray idsProduits, String classPaiement) {

        List<Boolean> restrictions = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            while(SSQueriesLibrary.baseIsLocked){
                SystemClock.sleep(100);
            }

            SSQueriesLibrary.baseIsLocked = true;

            salledeRead = new SSQueriesLibrary(context);
            db = salledeRead.getWritableDatabase();

            StringBuilder requeteSQL = new StringBuilder();

            requeteSQL.append("SELECT COALESCE(force_if_empty, 0) ");
            requeteSQL.append("FROM paiements p, ");
            requeteSQL.append("produits_paiements pp ");
            requeteSQL.append("WHERE p.class_paiement = ? ");
            requeteSQL.append("AND p.id_paiement = pp.paiement_id ");
            requeteSQL.append("AND pp.produit_id IN (");
            for (int i = 0; i < idsProduits.length(); i++) {

                requeteSQL.append("?");

                if (i < idsProduits.length() - 1) {
                    requeteSQL.append(", ");
                }
            }
            requeteSQL.append(") ");

            List<String> argsArray = new ArrayList<>();
            // The class comes first because its placeholder comes before the IN list in the query.
            argsArray.add(classPaiement);
            for (int i = 0; i < idsProduits.length(); i++) {
                argsArray.add(idsProduits.getString(i));
            }

            String[] args = new String[argsArray.size()];

            args = argsArray.toArray(args);

            cursor = db.rawQuery(requeteSQL.toString(), args);

            while (cursor.moveToNext()) {

                boolean force_if_empty = cursor.getInt(0) == 1;

                restrictions.add(force_if_empty);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : "+e.getMessage());
        } finally {
            if (salledeRead != null) {
                if (cursor != null) cursor.close();

                try {
                    salledeRead.close();
                } catch (Exception e2) {
                    SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : "+e2.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return restrictions;
    }

    /**
     * Active categories that have at least one product visible for this day, hour, date, channel,
     * catalogue and store groups. Products carrying any of the given tags or allergens are left
     * out. Returns the categories ordered by position, or an empty list on error.
     */
    public static List<SSCategorie> categories(Context context, boolean essentiels, boolean byDesire, JSONArray tags, JSONArray allergenes, int jour, int heure, Date date, boolean vae) {
        try {

            List<SSCategorie> categories = new ArrayList<>();

            SQLiteDatabase db = null;
            Cursor cursor = null;
            SSQueriesLibrary salledeRead = null;

            try {

                while(SSQueriesLibrary.baseIsLocked){
                    SystemClock.sleep(100);
                }

                SSQueriesLibrary.baseIsLocked = true;

                salledeRead = new SSQueriesLibrary(context);
                db = salledeRead.getWritableDatabase();

                boolean isDefaultCatalogue = SSGeolocation.shared().isDefaultCatalogue();

                // Bound values must be added in the same order as their placeholders: day, then
                // tags, then allergens, then groups.
                List<String> argsArray = new ArrayList<>();
                argsArray.add(String.valueOf(jour));

                String requeteSQL = "SELECT COALESCE(id_categorie, 0), ";
                requeteSQL += "COALESCE(name, ''), ";
                requeteSQL += "COALESCE(picture, 0) ";
                requeteSQL += "FROM categories ";
                requeteSQL += "WHERE active = 1 ";
                if (byDesire) {
                    requeteSQL += " AND is_navigation_by_desire = 1 ";
                } else {
                    requeteSQL += "AND active_menu = 1 ";
                    requeteSQL += " AND is_navigation_by_desire = 0 ";
                }
                requeteSQL += "AND id_categorie IN ( ";
                requeteSQL += " SELECT pc.categorie_id ";
                requeteSQL += " FROM produits_categories pc, ";
                requeteSQL += " produits p, ";
                requeteSQL += " produits_visibilites pv ";
                // Outside the default catalogue, products must also have a produits_modifiers row;
                // the join condition is added further down.
                if (!isDefaultCatalogue) {
                    requeteSQL += ", produits_modifiers pm ";
                }
                requeteSQL += " WHERE pc.produit_id = p.id_produit ";
                requeteSQL += " AND p.id_produit = pv.produit_id ";
                requeteSQL += " AND pv.jour_id = ? ";
                // heure is compared in hour-minute form with defaults 0 and 2359, so 14:30 is
                // 1430. visibility_display = 1 shows the product at any hour.
                requeteSQL += " AND ((COALESCE(pv.visibility_from, 0) <= "+heure+" AND COALESCE(pv.visibility_to, 2359) >= "+heure+") OR COALESCE(pv.visibility_display, 0) == 1) ";
                // Dates are compared in epoch seconds; 1,700,000,000,000 ms becomes 1,700,000,000.
                // A missing end date counts as 3000000000, and display_outdated = 1 shows the
                // product outside its date range.
                requeteSQL += " AND ((COALESCE(p.visibility_from, 0) <= "+(date.getTime() / 1000)+" AND COALESCE(p.visibility_to, 3000000000) >= "+(date.getTime() / 1000)+") OR COALESCE(p.display_outdated, 0) == 1) ";
                // The default catalogue requires print_if_no_store instead, and the essentiels
                // filter applies only outside it.
                if (isDefaultCatalogue) {
                    requeteSQL += " AND p.print_if_no_store = 1 ";
                } else {
                    requeteSQL += " AND p.id_produit = pm.produit_id ";

                    if (essentiels) {
                        requeteSQL += " AND pm.express_product = 1 ";
                    }
                }

                // vae selects products enabled for vae or with preorder type 3; otherwise it
                // selects vad or preorder type 2.
                if (vae) {
                    requeteSQL += " AND ( p.enable_vae = 1 ";
                    requeteSQL += " OR p.preorder_type = 3 ) ";
                } else {
                    requeteSQL += " AND (p.enable_vad = 1 ";
                    requeteSQL += " OR p.preorder_type = 2 ) ";
                }

                // Tag and allergen exclusions are skipped entirely when their array is null or
                // empty.
                if (tags != null && tags.length() > 0) {

                    requeteSQL += " AND pc.produit_id NOT IN ( ";

                    requeteSQL += "  SELECT produit_id ";
                    requeteSQL += "  FROM produits_tags ";
                    requeteSQL += "  WHERE tag_id IN ( ";

                    for (int t = 0; t < tags.length(); t++) {
                        requeteSQL += (t > 0) ? ", ?" : "?";
                        argsArray.add(tags.getString(t));
                    }

                    requeteSQL += "  ) ";
                    requeteSQL += " ) ";
                }

                if (allergenes != null && allergenes.length() > 0) {

                    requeteSQL += " AND produit_id NOT IN ( ";

                    requeteSQL += "  SELECT produit_id ";
                    requeteSQL += "  FROM produits_allergenes ";
                    requeteSQL += "  WHERE allergene_id IN ( ";

                    for (int a = 0; a < allergenes.length(); a++) {
                        requeteSQL += (a > 0) ? ", ?" : "?";
                        argsArray.add(allergenes.getString(a));
                    }

                    requeteSQL += "  ) ";
                    requeteSQL += " ) ";
                }

                requeteSQL += "AND p.id_produit IN ( ";
                requeteSQL += " SELECT pg.produit_id ";
                requeteSQL += " FROM produits_groupes pg ";
                requeteSQL += " WHERE pg.groupe_id IN ( ";
                // The counter only decides where the ", " separators go between group
                // placeholders.
                int i = 0;
                List<String> groupes = SSGeolocation.shared().getGroupes();
                for (String groupe : groupes) {
                    requeteSQL += "?";
                    argsArray.add(groupe);

                    if (i < groupes.size() - 1) {
                        requeteSQL += ", ";
                    }
                    i++;
                }
                requeteSQL += " ) ";
                // The first parenthesis closes the groupes subquery, the second closes the
                // id_categorie subquery.
                requeteSQL += ") ";
                requeteSQL += ") ";
                requeteSQL += "ORDER BY position ASC ";

                String[] args = new String[argsArray.size()];

                args = argsArray.toArray(args);

                cursor = db.rawQuery(requeteSQL, args);

                while (cursor.moveToNext()) {
                    SSCategorie categorie = new SSCategorie();
                    categorie.setIdCategorie(cursor.getInt(0));
                    categorie.setNom(cursor.getString(1));
                    categorie.setPicture(cursor.getInt(2));

                    categories.add(categorie);
                }


            } catch (Exception e) {
                SSUtils.log("SSCarteDAO", "Error categories : "+e.getMessage());
            } finally {
                if (salledeRead != null) {
                    if (cursor != null) cursor.close();

                    try {
                        salledeRead.close();
                    } catch (Exception e2) {
                        SSUtils.log("SSCarteDAO", "Error categories : "+e2.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }

            return categories;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Every category row, with no activity, menu or product filtering and no ordering.
     */
    public static List<SSCategorie> categories(Context context) {

        List<SSCategorie> categories = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            while(SSQueriesLibrary.baseIsLocked){
                SystemClock.sleep(100);
            }

            SSQueriesLibrary.baseIsLocked = true;

            salledeRead = new SSQueriesLibrary(context);
            db = salledeRead.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_categorie, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(picture, 0) ";
            requeteSQL += "FROM categories ";

            cursor = db.rawQuery(requeteSQL, null);

            while (cursor.moveToNext()) {
                SSCategorie categorie = new SSCategorie();
                categorie.setIdCategorie(cursor.getInt(0));
                categorie.setNom(cursor.getString(1));
                categorie.setPicture(cursor.getInt(2));

                categories.add(categorie);
            }


        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error categories : "+e.getMessage());
        } finally {
            if (salledeRead != null) {
                if (cursor != null) cursor.close();

                try {
                    salledeRead.close();
                } catch (Exception e2) {
                    SSUtils.log("SSCarteDAO", "Error categories : "+e2.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return categories;
    }

    /**
     * Returns the category's short name, or its name when the short name is empty. Returns "" when
     * no row matches or the query fails.
     */
    public static String categorieShortName(Context context, int idCategorie) {

        String shortName = "";

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            while(SSQueriesLibrary.baseIsLocked){
                SystemClock.sleep(100);
            }

            SSQueriesLibrary.baseIsLocked = true;

            salledeRead = new SSQueriesLibrary(context);
            db = salledeRead.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(short_name, ''), ";
            requeteSQL += "COALESCE(name, '') ";
            requeteSQL += "FROM categories ";
            requeteSQL += "WHERE id_categorie = ? ";

            List<String> argsArray = new ArrayList<>();
            argsArray.add(String.valueOf(idCategorie));

            String[] args = new String[argsArray.size()];

            args = argsArray.toArray(args);

            cursor = db.rawQuery(requeteSQL, args);

            // If several rows match, the last one wins.
            while (cursor.moveToNext()) {
                shortName = cursor.getString(0);
                if (shortName == null || shortName.length() == 0) {
                    shortName = cursor.getString(1);
                }
            }


        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error categorieShortName : "+e.getMessage());
        } finally {
            if (salledeRead != null) {
                if (cursor != null) cursor.close();

                try {
                    salledeRead.close();
                } catch (Exception e2) {
                    SSUtils.log("SSCarteDAO", "Error categorieShortName : "+e2.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return shortName;
    }

}
