package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SSCarteDAO {

    /**
     * Returns the boost of product idProduit if its target product is visible at date and
     * currentTime on day jourId and open to this store and channel, else null.
     */
    public static SSBoost boost(Context context, int idProduit, int jourId, int currentTime, Date date, boolean isVae, int storeId) {

        SSBoost boost = null;

        SQLiteDatabase baseDonnees = null;
        SSQueriesLibrary sqlQueriesLibrary = null;
        Cursor cursor = null;

        try {

            // Wait until no other query holds the database
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }

            // Set before opening so other calls wait until this one finishes.
            SSQueriesLibrary.baseIsLocked = true;

            sqlQueriesLibrary = new SSQueriesLibrary(context);

            baseDonnees = sqlQueriesLibrary.getWritableDatabase();

            String requeteSQL;

            requeteSQL = "SELECT COALESCE(p.boost_target, 0), ";

            requeteSQL += "COALESCE(p.boost_mapping, 0), ";
            requeteSQL += "COALESCE(p.boost_trigger, 0), ";
            requeteSQL += "COALESCE(p.boost_titre, ''), ";
            requeteSQL += "COALESCE(p.boost_message, ''), ";
            requeteSQL += "COALESCE(p.boost_image, 0), ";
            requeteSQL += "COALESCE(p.boost_cta, ''), ";
            requeteSQL += "COALESCE(p.boost_is_push, 0), ";
            requeteSQL += "COALESCE(p.boost_is_banner, 0), ";
            requeteSQL += "COALESCE(p.boost_bg_picture, 0), ";
            requeteSQL += "COALESCE(p.boost_bg_align, ''), ";
            requeteSQL += "COALESCE(p.boost_bg_color, ''), ";
            requeteSQL += "COALESCE(p.boost_theme, '') ";

            requeteSQL += "FROM produits p ";

            requeteSQL += "JOIN produits t ";
            requeteSQL += "ON ( ";
            requeteSQL += " p.boost_target = t.id_produit ";
            // Dates are compared in seconds, and a missing bound falls back to 0 or 3000000000 so
            // it never excludes.
            requeteSQL += " AND COALESCE(t.visibility_from, 0) <= " + (date.getTime()/1000) + " ";
            requeteSQL += " AND COALESCE(t.visibility_to, 3000000000) >= " + (date.getTime()/1000) + " ";
            requeteSQL += " ) ";

            requeteSQL += "JOIN produits_visibilites pv ";
            requeteSQL += "ON ( ";
            requeteSQL += " t.id_produit = pv.produit_id";
            requeteSQL += " AND pv.jour_id = ? ";
            // A missing bound falls back to 0 or 2359, so it never excludes when currentTime lies
            // between them.
            requeteSQL += " AND COALESCE(pv.visibility_from, 0) <= " + currentTime + " ";
            requeteSQL += " AND COALESCE(pv.visibility_to, 2359) >= " + currentTime;
            requeteSQL += ") ";

            // The target needs at least one modifier row, and several rows repeat the same result.
            requeteSQL += "JOIN produits_modifiers m ";
            requeteSQL += "ON (t.id_produit = m.produit_id) ";

            requeteSQL += "WHERE p.id_produit = ? ";

            if (isVae) {
                requeteSQL += " AND p.enable_vae = 1 ";
            } else {
                requeteSQL += " AND p.enable_vad = 1 ";
            }

            requeteSQL += "AND (p.boost_exclusion = 0 ";
            // Exclusion 0 applies everywhere, 1 skips the listed stores, 2 keeps only them, and
            // any other value gives no row. The id is matched between commas, so store 12 matches
            // ",5,12," but not ",112,".
            requeteSQL += "OR (p.boost_exclusion = 1 AND p.boost_stores NOT LIKE '%,'||"+storeId+"||',%') ";
            requeteSQL += "OR (p.boost_exclusion = 2 AND p.boost_stores LIKE '%,'||"+storeId+"||',%')) ";

            List<String> listArgs = new ArrayList<>();

            // Order must follow the placeholders: jour_id first, then p.id_produit.
            listArgs.add(String.valueOf(jourId));
            listArgs.add(String.valueOf(idProduit));

            String[] args = new String[listArgs.size()];
            args = listArgs.toArray(args);

            cursor = baseDonnees.rawQuery(requeteSQL, args);

            // With several rows the last one wins.
            while (cursor.moveToNext()) {
                boost = new SSBoost();
                boost.setTarget(cursor.getInt(0));
                boost.setMapping(cursor.getInt(1));
                boost.setTrigger(cursor.getInt(2));

                boost.setTitre(cursor.getString(3));
                boost.setMessage(cursor.getString(4));
                boost.setImage(cursor.getInt(5));
                boost.setCta(cursor.getString(6));
                boost.setPush(cursor.getInt(7) == 1);
                boost.setBanner(cursor.getInt(8) == 1);

                boost.setBgPicture(cursor.getInt(9));
                boost.setBgAlign(cursor.getString(10));
                boost.setBgColor(cursor.getString(11));

                boost.setTheme(cursor.getString(12));
            }

        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error boost : " + ex.getMessage());
        } finally {

            if (sqlQueriesLibrary != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    sqlQueriesLibrary.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error boost : " + ex.getMessage());
                }
            }

            // Released in finally even after an error, or every later call would wait forever.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return boost;
    }

    /**
     * True only when the position-0 accompaniment of produitId has template "custom_box_42". No
     * row gives false.
     */
    public static boolean isCustomBox(Context context, int produitId) {

        boolean isCustomBox = false;

        SQLiteDatabase baseDonnees = null;
        SSQueriesLibrary sqlQueriesLibrary = null;
        Cursor cursor = null;

        try {

            // Wait until no other query holds the database
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }

            SSQueriesLibrary.baseIsLocked = true;

            sqlQueriesLibrary = new SSQueriesLibrary(context);

            baseDonnees = sqlQueriesLibrary.getWritableDatabase();

            String requeteSQL;

            // The comparison yields 1 or 0, read as a boolean below.
            requeteSQL = "SELECT (template = \"custom_box_42\") AS is_custom_box ";
            requeteSQL += "FROM produits_accompagnements ";
            requeteSQL += "WHERE produit_id = ? ";
            requeteSQL += "AND position = 0 ";

            List<String> listArgs = new ArrayList<>();

            listArgs.add(String.valueOf(produitId));

            String[] args = new String[listArgs.size()];
            args = listArgs.toArray(args);

            cursor = baseDonnees.rawQuery(requeteSQL, args);

            while (cursor.moveToNext()) {

                isCustomBox = cursor.getInt(0) == 1;
            }

        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error isCustomBox : " + ex.getMessage());
        } finally {

            if (sqlQueriesLibrary != null) {

                if (cursor != null) {
                    cursor.close();
                }

                try {
                    sqlQueriesLibrary.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error isCustomBox : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;
        }

        return isCustomBox;
    }

}
