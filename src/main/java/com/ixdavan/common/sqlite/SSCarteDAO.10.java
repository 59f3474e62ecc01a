package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only lookups on the local catalogue database. Every method takes the shared base lock, logs
 * and swallows any error, and returns its default value, so a caller cannot tell "no row" from a
 * failed query.
 */
public class SSCarteDAO {

    /**
     * True only when the category's flag is exactly 1. A null flag, an unknown id or any error
     * gives false. A null id makes the binding throw, which is logged and also gives false.
     */
    public static boolean categorieByDesire(Context pContext, String pIdCategorie){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        boolean vByDesire = false;

        try {

            // Wait in 100 ms steps until no other caller holds the base, then take it. The finally
            // block must clear the flag on every path, or all later calls here spin forever.
            while(SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;

            vQl = new SSQueriesLibrary(pContext);
            SQLiteDatabase vBase = vQl.getWritableDatabase();

            String vRequeteSql = "SELECT COALESCE(is_navigation_by_desire, 0) ";
            vRequeteSql += "FROM categories ";
            vRequeteSql += "WHERE id_categorie = ? ";

            List<String> vListParams = new ArrayList<>();
            vListParams.add(pIdCategorie);
            String[] vParams = new String[vListParams.size()];
            vParams = vListParams.toArray(vParams);

            vCursor = vBase.rawQuery(vRequeteSql, vParams);

            // If several rows match, the last one wins. With no row the default stays.
            while(vCursor.moveToNext()){
                vByDesire = (vCursor.getInt(0) == 1);
            }

        }catch (Exception e){
            SSUtils.log("SSCarteDAO", "Error categorieByDesire : " + e.getMessage());
        }finally {
            // A cursor can only exist once the helper was created, so checking the helper first
            // covers both.
            if(vQl != null){
                if (vCursor != null)
                    vCursor.close();
                try{
                    vQl.close();
                }catch (Exception e){
                    SSUtils.log("SSCarteDAO", "Error categorieByDesire : " + e.getMessage());
                }
            }
            // Released even when opening the database failed.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vByDesire;
    }

    /**
     * Same rules as categorieByDesire: only a stored 1 counts as active.
     */
    public static boolean isActiveCrossSelling (Context pContext, int pIdProduit){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        boolean vActiveCrossSelling = false;

        try {

            while(SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;

            vQl = new SSQueriesLibrary(pContext);
            SQLiteDatabase vBase = vQl.getWritableDatabase();

            StringBuilder vRequeteSql = new StringBuilder();
            vRequeteSql.append("SELECT COALESCE(active_cross_selling, 0) ");
            vRequeteSql.append("FROM produits ");
            vRequeteSql.append("WHERE id_produit = ? ");

            ArrayList<String> vListParams = new ArrayList<>();
            vListParams.add(String.valueOf(pIdProduit));
            String[] vParams = new String[vListParams.size()];
            vParams = vListParams.toArray(vParams);

            vCursor = vBase.rawQuery(vRequeteSql.toString(), vParams);

            while(vCursor.moveToNext()){
                vActiveCrossSelling = (vCursor.getInt(0) == 1);
            }

        }catch (Exception e){
            SSUtils.log("SSCarteDAO", "Error isActiveCrossSelling : " + e.getMessage());
        }finally {
            if(vQl != null){
                if (vCursor != null)
                    vCursor.close();
                try{
                    vQl.close();
                }catch (Exception e){
                    SSUtils.log("SSCarteDAO", "Error isActiveCrossSelling : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vActiveCrossSelling;
    }

    /**
     * Returns "" when no category has this link, when its id is null, or on error.
     */
    public static String idCategorie(Context pContext, String pLink){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        String vId = "";

        try {

            while(SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;

            vQl = new SSQueriesLibrary(pContext);
            SQLiteDatabase vBase = vQl.getWritableDatabase();

            String vRequeteSql = "SELECT COALESCE(id_categorie, '') ";
            vRequeteSql += "FROM categories ";
            vRequeteSql += "WHERE link = ? ";

            ArrayList<String> vListParams = new ArrayList<>();
            vListParams.add(pLink);
            String[] vParams = new String[vListParams.size()];
            vParams = vListParams.toArray(vParams);

            vCursor = vBase.rawQuery(vRequeteSql, vParams);

            while(vCursor.moveToNext()){
                vId = vCursor.getString(0);
            }

        }catch (Exception e){
            SSUtils.log("SSCarteDAO", "Error idCategorie : " + e.getMessage());
        }finally {
            if(vQl != null){
                if (vCursor != null)
                    vCursor.close();
                try{
                    vQl.close();
                }catch (Exception e){
                    SSUtils.log("SSCarteDAO", "Error idCategorie : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vId;
    }

    /**
     * One object per visibility row of the product, sorted by jour_id. An empty array means no
     * rows or an error.
     */
    public static JSONArray visibilites(Context pContext, int pIdProduit){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        JSONArray vArray = new JSONArray();

        try {

            while(SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;

            vQl = new SSQueriesLibrary(pContext);
            SQLiteDatabase vBase = vQl.getWritableDatabase();

            // Null columns get defaults: day 0, start 0 and end 2359, so a row with no times spans
            // 0 to 2359.
            String vRequeteSql = "SELECT COALESCE(jour_id, 0), ";
            vRequeteSql += "COALESCE(visibility_from, 0), ";
            vRequeteSql += "COALESCE(visibility_to, 2359) ";
            vRequeteSql += "FROM produits_visibilites ";
            vRequeteSql += "WHERE produit_id = ? ";
            vRequeteSql += "ORDER BY jour_id ASC ";

            ArrayList<String> vListParams = new ArrayList<>();
            vListParams.add(String.valueOf(pIdProduit));
            String[] vParams = new String[vListParams.size()];
            vParams = vListParams.toArray(vParams);

            vCursor = vBase.rawQuery(vRequeteSql, vParams);

            while (vCursor.moveToNext()){
                JSONObject vObject = new JSONObject();
                SSJSONUtils.setValue(vObject, "jour_id", vCursor.getInt(0));
                SSJSONUtils.setValue(vObject,"visibility_from", vCursor.getInt(1));
                SSJSONUtils.setValue(vObject,"visibility_to", vCursor.getInt(2));
                vArray.put(vObject);
            }

        }catch (Exception e){
            SSUtils.log("SSCarteDAO", "Error visibilites : " + e.getMessage());
        }finally {
            if(vQl != null){
                if (vCursor != null)
                    vCursor.close();
                try{
                    vQl.close();
                }catch (Exception e){
                    SSUtils.log("SSCarteDAO", "Error visibilites : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vArray;
    }

}
