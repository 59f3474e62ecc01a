package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that each replace one local table with the rows from a JSON array, inside a
 * single transaction guarded by the shared SSQueriesLibrary.baseIsLocked flag.
 */
public class SSCarteDAO {
	
	/**
	 * Save menu macarons into local database.
	 * 
	 * @param ctx Context
	 * @param jarraySSMacarons Macarons.
	 */
	public static void saveMacarons(Context ctx, JSONArray jarraySSMacarons ){
	    // A null or empty array returns at once, so the existing macarons rows are kept rather
	    // than cleared.
	    if (jarraySSMacarons != null && jarraySSMacarons.length() > 0){
	        SSQueriesLibrary oConnexionSQLite = null;
	        try {
				//check lock database
				while(SSQueriesLibrary.baseIsLocked){
				    SystemClock.sleep(100);
				}
				SSQueriesLibrary.baseIsLocked = true;
				oConnexionSQLite = new SSQueriesLibrary(ctx);
	            SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	            // The DELETE and all inserts share one transaction, so the table is only replaced
	            // as a whole once COMMIT runs.
	            db.execSQL("BEGIN;");
	            // The table is emptied first, so the array is a full replacement: rows absent from
	            // it are gone after commit.
	            db.execSQL("DELETE FROM macarons");
	            
	                // OR REPLACE makes a row that conflicts with a unique constraint replace the
	                // stored one instead of failing the batch.
	                String requeteSql = "INSERT OR REPLACE INTO macarons (";
	                    requeteSql += "id_macaron, ";
	                    requeteSql += "name ";
	                requeteSql += ") VALUES (?, ?) ";

	                JSONObject obj = null;

	                Integer numItems = jarraySSMacarons.length();
	                for (int i = 0 ; i <= numItems - 1 ; i++){

	                    try { obj = jarraySSMacarons.getJSONObject(i);} 
	                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

	                    if (obj != null){
	                            String idMacaron = SSJSONUtils.getNullableStringValue(obj, "id_macaron");
	                            String name = SSJSONUtils.getNullableStringValue(obj, "name");

	                            // Entries lacking either id_macaron or name are skipped; the rest
	                            // of the batch still goes in.
	                            if (idMacaron != null && name != null){
	                            	List<String> ListeArgs = new ArrayList<String>();
	                                ListeArgs.add(idMacaron);
	                                ListeArgs.add(name);
	                                String[] args = new String[ListeArgs.size()];
	                                args = ListeArgs.toArray(args);
	                                db.execSQL(requeteSql, args);
	                        }
	                    }
	                }
	            db.execSQL("COMMIT;");
	        } catch (Exception e) {
	            SSUtils.log ("SSCarteDAO","Error while saveMacarons" + e.getMessage());
	        }
	        finally{
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveMacarons : " + e.getMessage()); }
	        	// Cleared in finally, even after an error, so saves waiting in the polling loop
	        	// can proceed.
	        	SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}
	
	
	/**
	 * Save tag.
	 * @param ctx
	 * @param jarraySSMacarons Tags.
	 */
	public static void saveTags(Context ctx, JSONArray jarraySSMacarons ){
	    // A null or empty array leaves the tags table untouched.
	    if (jarraySSMacarons != null && jarraySSMacarons.length() > 0){
			
	    SSQueriesLibrary oConnexionSQLite = null;
	        try {
	        	//check lock database
	 			while(SSQueriesLibrary.baseIsLocked){
	 				SystemClock.sleep(100);
	 			}
	 			SSQueriesLibrary.baseIsLocked = true;
	 			oConnexionSQLite = new SSQueriesLibrary(ctx);
	 			SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	 			db.execSQL("BEGIN;");
	            db.execSQL("DELETE FROM tags");
                String requeteSql = "INSERT OR REPLACE INTO tags (";
                    requeteSql += "id_tag, ";
                    requeteSql += "name ";
                requeteSql += ") VALUES (?, ?) ";

                JSONObject obj = null;

                Integer numItems = jarraySSMacarons.length();
                for (int i = 0 ; i <= numItems - 1 ; i++){

                    try { obj = jarraySSMacarons.getJSONObject(i);} 
                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

                    if (obj != null){
                        List<String> ListeArgs = new ArrayList<String>();
                        // Unlike saveMacarons, there is no null check on these values before
                        // insert.
                        ListeArgs.add(SSJSONUtils.getStringValue(obj, "id_tag"));
                        ListeArgs.add(SSJSONUtils.getStringValue(obj, "name"));

                        String[] args = new String[ListeArgs.size()];
                        args = ListeArgs.toArray(args);

                        db.execSQL(requeteSql, args);
                    }
                }
                db.execSQL("COMMIT;");
	        } catch (Exception e) {
	        	SSUtils.log ("SSCarteDAO", "Error while saveTag" + e.getMessage());
	        }
	        finally{
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveTag : " + e.getMessage()); }
	            SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}
	
	/**
	 * Save allergenes.
	 * @param ctx
	 * @param jarraySSMacarons Allergenes.
	 */
	public static void saveAllergenes(Context ctx, JSONArray jarraySSMacarons ){
	    // A null or empty array leaves the allergenes table untouched.
	    if (jarraySSMacarons != null && jarraySSMacarons.length() > 0){
	    	SSQueriesLibrary oConnexionSQLite = null;
	        try {
				//check lock database
				while(SSQueriesLibrary.baseIsLocked){
				    SystemClock.sleep(100);
				}
				SSQueriesLibrary.baseIsLocked = true;
				oConnexionSQLite = new SSQueriesLibrary(ctx);
	            SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	            db.execSQL("BEGIN;");
	            db.execSQL("DELETE FROM allergenes");
	            
	                // Plain INSERT: a constraint conflict throws, which skips COMMIT and ends in
	                // the catch below.
	                String requeteSql = "INSERT INTO allergenes(";
	                    requeteSql += "id_allergene, ";
	                    requeteSql += "name, ";
	                    requeteSql += "picto ";
	                requeteSql += ") VALUES (?, ?,?) ";

	                JSONObject obj = null;

	                Integer numItems = jarraySSMacarons.length();
	                for (int i = 0 ; i <= numItems - 1 ; i++){

	                    try { obj = jarraySSMacarons.getJSONObject(i);} 
	                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

	                    if (obj != null){
	                            List<String> ListeArgs = new ArrayList<String>();
	                            // The id column is filled from the JSON key id_allergen_group, not
	                            // id_allergene.
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "id_allergen_group"));
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "name"));
	                            // The picto column takes the JSON css value.
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "css"));

	                            String[] args = new String[ListeArgs.size()];
	                            args = ListeArgs.toArray(args);

	                            db.execSQL(requeteSql, args);
	                    }
	                }
	            db.execSQL("COMMIT;");
	        } catch (Exception e) {
	            SSUtils.log ("SSCarteDAO", "Error while saveAllergene" + e.getMessage());
	        }
	        finally{
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveAllergene : " + e.getMessage()); }
	        	SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}
	
	/**
	 * Save ingredients.
	 * @param ctx
	 * @param jarraySSMacarons Ingredients.
	 */
	public static void saveIngredients(Context ctx, JSONArray jarraySSMacarons ){
	    // A null or empty array leaves the ingredients table untouched.
	    if (jarraySSMacarons != null && jarraySSMacarons.length() > 0){
	    	SSQueriesLibrary oConnexionSQLite = null;
	        try {
				//check lock database
				while(SSQueriesLibrary.baseIsLocked){
				    SystemClock.sleep(100);
				}
				SSQueriesLibrary.baseIsLocked = true;
				oConnexionSQLite = new SSQueriesLibrary(ctx);
	            SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	            db.execSQL("BEGIN;");
	            db.execSQL("DELETE FROM ingredients");
	            
	                // Plain INSERT, so a conflicting row aborts the rest of the batch before
	                // COMMIT.
	                String requeteSql = "INSERT INTO ingredients(";
	                    requeteSql += "id_ingredient, ";
	                    requeteSql += "name ";
	                requeteSql += ") VALUES (?, ?) ";

	                JSONObject obj = null;

	                Integer numItems = jarraySSMacarons.length();
	                for (int i = 0 ; i <= numItems - 1 ; i++){

	                    try { obj = jarraySSMacarons.getJSONObject(i);} 
	                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

	                    if (obj != null){
	                            List<String> ListeArgs = new ArrayList<String>();
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "id_ingredient"));
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "name"));

	                            String[] args = new String[ListeArgs.size()];
	                            args = ListeArgs.toArray(args);

	                            db.execSQL(requeteSql, args);
	                    }
	                }
	            db.execSQL("COMMIT;");
	        } catch (Exception e) {
	            SSUtils.log ("SSCarteDAO", "Error while saveIngredient" + e.getMessage());
	        }
	        finally{
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveIngredient : " + e.getMessage()); }
	        	SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}
}
