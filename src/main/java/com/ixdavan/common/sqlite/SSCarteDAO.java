/*
 * Keeps a local SQLite copy of a catalogue received as JSON and answers menu queries from it. The
 * save methods each wipe one group of tables and refill it from a JSONArray inside a single
 * BEGIN/COMMIT, mapping JSON keys onto columns and flattening nested arrays into link tables or
 * comma-delimited text. The read methods build SQL strings, walk the Cursor and turn rows into
 * SSCategorie, SSProduit, SSAccompagnement and similar models, often grouping consecutive rows
 * under one parent. Every method that touches the database first polls SSQueriesLibrary.lockBase()
 * every 100 ms and clears SSQueriesLibrary.baseIsLocked in its finally block, so only one call
 * works on the base at a time and a call that never returns from lockBase blocks its thread.
 * Readers join tables filled by different save methods; for a non-default catalogue, for example,
 * a product appears in produits(...) only after saveProduits, saveCategories and saveModifiers
 * have all stored rows for it.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.models.carte.SSVisibilite;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static methods: every call opens its own SSQueriesLibrary, uses it, then
 * closes it, so nothing is cached between calls and no instance is ever needed.
 */
public class SSCarteDAO {
	
	/**
	 * Save menu macarons into local database.
	 * 
	 * @param ctx Context
	 * @param jarraySSMacarons Macarons.
	 */
	public static void saveMacarons(Context ctx, JSONArray jarraySSMacarons ){
	    // A null or empty array returns at once, without taking the lock, so the existing macarons
	    // table is left as it was rather than being emptied.
	    if (jarraySSMacarons != null && jarraySSMacarons.length() > 0){
	        SSQueriesLibrary oConnexionSQLite = null;
	        try {
				//check lock database
				while(!SSQueriesLibrary.lockBase()){
				    // Polls the shared lock every 100 ms; there is no timeout, so this waits for
				    // as long as another method holds the flag.
				    SystemClock.sleep(100);
				}
				// A fresh helper is created per call and closed in the finally block below, so no
				// connection outlives the method.
				oConnexionSQLite = new SSQueriesLibrary(ctx);
	            SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	            // The delete and all inserts run in one explicit transaction so the table is
	            // swapped as a whole when COMMIT runs.
	            db.execSQL("BEGIN;");
	            // The table is cleared first; only entries in the incoming array survive this
	            // save.
	            db.execSQL("DELETE FROM macarons");
	            
	                // INSERT OR REPLACE means that if the same id_macaron appears twice in the
	                // array, the later entry overwrites the earlier one instead of raising a
	                // constraint error.
	                String requeteSql = "INSERT OR REPLACE INTO macarons (";
	                    requeteSql += "id_macaron, ";
	                    requeteSql += "name ";
	                requeteSql += ") VALUES (?, ?) ";

	                JSONObject obj = null;

	                Integer numItems = jarraySSMacarons.length();
	                // The bound i <= numItems - 1 visits the same indexes as i < numItems, for
	                // example 0, 1 and 2 when the array holds three entries.
	                for (int i = 0 ; i <= numItems - 1 ; i++){

	                    obj = null;
	                    // An entry that is not a JSON object leaves obj null and is skipped, while
	                    // the rest of the array is still processed.
	                    try { obj = jarraySSMacarons.getJSONObject(i);} 
	                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

	                    if (obj != null){
	                            String idMacaron = SSJSONUtils.getNullableStringValue(obj, "id_macaron");
	                            String name = SSJSONUtils.getNullableStringValue(obj, "name");

	                            // Both values come from getNullableStringValue, and an entry
	                            // lacking either key is dropped rather than stored with a NULL
	                            // column.
	                            if (idMacaron != null && name != null){
	                            	List<String> ListeArgs = new ArrayList<String>();
	                                ListeArgs.add(idMacaron);
	                                ListeArgs.add(name);
	                                String[] args = new String[ListeArgs.size()];
	                                // The list is converted to the String[] form that
	                                // SQLiteDatabase.execSQL(sql, bindArgs) expects, in the column
	                                // order of requeteSql.
	                                args = ListeArgs.toArray(args);
	                                db.execSQL(requeteSql, args);
	                        }
	                    }
	                }
	            // Only reached when no exception escaped the loop; any exception jumps to the
	            // catch below, which skips this line.
	            db.execSQL("COMMIT;");
	        } catch (Exception e) {
	            // Errors are logged and swallowed, so the caller gets no signal that the save did
	            // not complete.
	            SSUtils.log ("SSCarteDAO","Error while saveMacarons" + e.getMessage());
	        }
	        finally{
	            // Closing has its own try so that a failure here cannot stop the lock flag from
	            // being cleared on the next line.
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveMacarons : " + e.getMessage()); }
	        	// Releases the lock taken by lockBase(); every exit path of the guarded block
	        	// passes through here.
	        	SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}
	
	
	/**
	 * Save tag.
	 * @param ctx
	 * @param jarraySSTags Tags.
	 */
	public static void saveTags(Context ctx, JSONArray jarraySSTags ){
	    // Same guard as saveMacarons: a null or empty array leaves the tags table untouched and
	    // never takes the lock.
	    if (jarraySSTags != null && jarraySSTags.length() > 0){
			
	    SSQueriesLibrary oConnexionSQLite = null;
	        try {
	        	//check lock database
	 			while(!SSQueriesLibrary.lockBase()){
	 				// Same 100 ms polling loop as the other methods; the flag it waits on is
	 				// cleared in finally.
	 				SystemClock.sleep(100);
	 			}
	 			oConnexionSQLite = new SSQueriesLibrary(ctx);
	 			SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	 			// Delete and inserts share one transaction, committed at the end of the loop.
	 			db.execSQL("BEGIN;");
	            db.execSQL("DELETE FROM tags");
                // INSERT OR REPLACE, so a repeated id_tag in the array keeps only its last entry.
                String requeteSql = "INSERT OR REPLACE INTO tags (";
                    requeteSql += "id_tag, ";
                    requeteSql += "name ";
                requeteSql += ") VALUES (?, ?) ";

                JSONObject obj = null;

                Integer numItems = jarraySSTags.length();
                for (int i = 0 ; i <= numItems - 1 ; i++){

                    obj = null;
                    // A non-object entry is printed and skipped; the loop carries on with the next
                    // index.
                    try { obj = jarraySSTags.getJSONObject(i);} 
                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

                    if (obj != null){
                        // Unlike saveMacarons there is no check on missing fields here: every
                        // readable object is inserted with whatever getStringValue returns for
                        // id_tag and name.
                        List<String> ListeArgs = new ArrayList<String>();
                        ListeArgs.add(SSJSONUtils.getStringValue(obj, "id_tag"));
                        ListeArgs.add(SSJSONUtils.getStringValue(obj, "name"));

                        String[] args = new String[ListeArgs.size()];
                        args = ListeArgs.toArray(args);

                        // Binds id_tag then name, matching the column order declared in
                        // requeteSql.
                        db.execSQL(requeteSql, args);
                    }
                }
                // Commit is the last step of the try; an exception before it goes straight to the
                // catch.
                db.execSQL("COMMIT;");
	        } catch (Exception e) {
	        	SSUtils.log ("SSCarteDAO", "Error while saveTag" + e.getMessage());
	        }
	        finally{
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveTag : " + e.getMessage()); }
	            // Clears the lock flag whether the save committed or failed.
	            SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}
	
	/**
	 * Save allergenes.
	 * @param ctx
	 * @param jarraySSAllergenes Allergenes.
	 */
	public static void saveAllergenes(Context ctx, JSONArray jarraySSAllergenes ){
	    // A null or empty array leaves the allergenes table as it was.
	    if (jarraySSAllergenes != null && jarraySSAllergenes.length() > 0){
	    	SSQueriesLibrary oConnexionSQLite = null;
	        try {
				//check lock database
				while(!SSQueriesLibrary.lockBase()){
				    // Waits for the shared lock, polling every 100 ms.
				    SystemClock.sleep(100);
				}
				oConnexionSQLite = new SSQueriesLibrary(ctx);
	            SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	            db.execSQL("BEGIN;");
	            // All allergens are replaced within the transaction started just above.
	            db.execSQL("DELETE FROM allergenes");
	            
	                // Plain INSERT, unlike the tags and macarons saves, so a repeated id is not
	                // merged by the statement itself.
	                String requeteSql = "INSERT INTO allergenes(";
	                    requeteSql += "id_allergene, ";
	                    requeteSql += "name, ";
	                    requeteSql += "picto ";
	                requeteSql += ") VALUES (?, ?,?) ";

	                JSONObject obj = null;

	                Integer numItems = jarraySSAllergenes.length();
	                for (int i = 0 ; i <= numItems - 1 ; i++){

	                    obj = null;
	                    try { obj = jarraySSAllergenes.getJSONObject(i);} 
	                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

	                    if (obj != null){
	                            List<String> ListeArgs = new ArrayList<String>();
	                            // The JSON key id_allergen_group fills the id_allergene column;
	                            // saveProduits later links products through the allergengroup
	                            // array, whose values match these ids.
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "id_allergen_group"));
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "name"));
	                            // The JSON key css is stored as picto; allergenes() later matches
	                            // picto against 'icon-' followed by a fonticons id to fetch the
	                            // glyph text.
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "css"));

	                            String[] args = new String[ListeArgs.size()];
	                            args = ListeArgs.toArray(args);

	                            db.execSQL(requeteSql, args);
	                    }
	                }
	            // Commits the delete and every insert together.
	            db.execSQL("COMMIT;");
	        } catch (Exception e) {
	            SSUtils.log ("SSCarteDAO", "Error while saveAllergene" + e.getMessage());
	        }
	        finally{
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveAllergene : " + e.getMessage()); }
	        	// Releases the lock taken above.
	        	SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}
	
	/**
	 * Save ingredients.
	 * @param ctx
	 * @param jarraySSIngredients Ingredients.
	 */
	public static void saveIngredients(Context ctx, JSONArray jarraySSIngredients ){
	    // A null or empty array leaves the ingredients table unchanged.
	    if (jarraySSIngredients != null && jarraySSIngredients.length() > 0){
	    	SSQueriesLibrary oConnexionSQLite = null;
	        try {
				//check lock database
				while(!SSQueriesLibrary.lockBase()){
				    // Same polling wait on the shared lock.
				    SystemClock.sleep(100);
				}
				oConnexionSQLite = new SSQueriesLibrary(ctx);
	            SQLiteDatabase db = oConnexionSQLite.getWritableDatabase();
	            db.execSQL("BEGIN;");
	            // The whole ingredients list is replaced in this transaction.
	            db.execSQL("DELETE FROM ingredients");
	            
	                // Plain INSERT of id and name; produits_ingredients rows written by
	                // saveProduits refer to these ids.
	                String requeteSql = "INSERT INTO ingredients(";
	                    requeteSql += "id_ingredient, ";
	                    requeteSql += "name ";
	                requeteSql += ") VALUES (?, ?) ";

	                JSONObject obj = null;

	                Integer numItems = jarraySSIngredients.length();
	                for (int i = 0 ; i <= numItems - 1 ; i++){

	                    obj = null;
	                    try { obj = jarraySSIngredients.getJSONObject(i);} 
	                    catch (JSONException e) { e.printStackTrace();System.out.println(e.getMessage()); }

	                    if (obj != null){
	                            List<String> ListeArgs = new ArrayList<String>();
	                            // Values are read with getStringValue and inserted without a
	                            // presence check, as in saveTags.
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "id_ingredient"));
	                            ListeArgs.add(SSJSONUtils.getStringValue(obj, "name"));

	                            String[] args = new String[ListeArgs.size()];
	                            args = ListeArgs.toArray(args);

	                            db.execSQL(requeteSql, args);
	                    }
	                }
	            // Commits only after every entry has been processed.
	            db.execSQL("COMMIT;");
	        } catch (Exception e) {
	            SSUtils.log ("SSCarteDAO", "Error while saveIngredient" + e.getMessage());
	        }
	        finally{
	            try { if (oConnexionSQLite != null) oConnexionSQLite.close(); } 
	            catch (Exception e) { SSUtils.log ("SSCarteDAO", "Error while saveIngredient : " + e.getMessage()); }
	        	// Clears the lock in every case.
	        	SSQueriesLibrary.baseIsLocked = false;
	        }
	    }
	}


    /**
     * Rebuilds produits and its nine link tables from one array in a single transaction: one pass
     * writes the produits rows, then separate passes over the same array fill payments,
     * visibilities, side dishes, ingredients, tags, allergens, photos, groups and news; each
     * product in each pass has its own try, so a bad entry loses only its rows for that pass.
     */
    public static void saveProduits(Context context, JSONArray produits) {
        // A null or empty array returns without locking or deleting, keeping the previous
        // catalogue.
        if(produits != null && produits.length() > 0) {
            SSQueriesLibrary sqLiteOpenHelper = null;
            try {
                while(!SSQueriesLibrary.lockBase()) {
                    // Same 100 ms polling wait as the other methods.
                    SystemClock.sleep(100);
                }
                sqLiteOpenHelper = new SSQueriesLibrary(context);
                SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
                String requeteSQL = "";
                // Everything below, deletes included, is committed together at the end of the
                // method.
                db.execSQL("BEGIN;");
                // Link tables are emptied before produits itself, leaving no link rows that point
                // to product ids from the previous catalogue.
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
                // The produits table is emptied last, after all tables that reference its ids.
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
                // One placeholder per column listed above; the values added to argsArray below
                // must follow exactly that column order, 51 in all.
                requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                // The loop runs from 0 through length - 1, visiting each product once.
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    JSONObject produit = produits.getJSONObject(i);
                    // Errors for one product are caught inside the loop, so the remaining products
                    // are still inserted.
                    try {
                        List<String> argsArray = new ArrayList<>();
                        // Nullable lookups let a missing key reach SQLite as NULL, which the
                        // readers then replace through their COALESCE defaults.
                        String id_produit = SSJSONUtils.getNullableStringValue(produit, "id_product");
                        String name = SSJSONUtils.getNullableStringValue(produit, "name");
                        String priceTTC = SSJSONUtils.getNullableStringValue(produit, "price_ttc");
                        String priceTTCVae = SSJSONUtils.getNullableStringValue(produit, "price_ttc_vae");
                        String priceHT = SSJSONUtils.getNullableStringValue(produit, "price_ht");
                        String priceHTVae = SSJSONUtils.getNullableStringValue(produit, "price_ht_vae");
                        String tax = SSJSONUtils.getNullableStringValue(produit, "id_tax");
                        String taxVae = SSJSONUtils.getNullableStringValue(produit, "id_tax_vae");
                        // has_payment_restrictions is read as text and only the exact string
                        // "true" stores 1; any other value, for example "1", stores 0.
                        String hasRestrictions = SSJSONUtils.getStringValue(produit, "has_payment_restrictions");
                        String quantity = SSJSONUtils.getNullableStringValue(produit, "quantity");
                        String link = SSJSONUtils.getNullableStringValue(produit, "link_rewrite");

                        // id_product is the one required field for the main row; the other
                        // nullable values may go in as NULL.
                        if(id_produit != null) {
                            argsArray.add(id_produit);
                            argsArray.add(SSJSONUtils.getNullableStringValue(produit, "reference"));
                            argsArray.add(name);
                            // Descriptions use getStringValue rather than the nullable variant,
                            // unlike reference and name.
                            argsArray.add(SSJSONUtils.getStringValue(produit, "description"));
                            argsArray.add(SSJSONUtils.getStringValue(produit, "description_short"));
                            argsArray.add(priceTTC);
                            argsArray.add(priceTTCVae);
                            argsArray.add(priceHT);
                            argsArray.add(priceHTVae);
                            argsArray.add(tax);
                            argsArray.add(taxVae);
                            // id_category_default fills category_default_id here and
                            // default_categorie_id further down; produit() and produitsWithIds
                            // read default_categorie_id.
                            argsArray.add(SSJSONUtils.getStringValue(produit, "id_category_default"));
                            argsArray.add(hasRestrictions.equals("true") ? "1" : "0");
                            argsArray.add(quantity);
                            argsArray.add(link);
                            argsArray.add(SSJSONUtils.getStringValue(produit, "id_macaron"));
                            // The JSON key indisponibility_message lands in the visibility_message
                            // column, which the readers return through setVisibiliteMessage.
                            argsArray.add(SSJSONUtils.getStringValue(produit, "indisponibility_message"));
                            String id_object_picture = "";
                            // The pictures array is scanned twice, once for the cover picture and
                            // once for the custom one; the array may be absent, in which case both
                            // columns get an empty string.
                            JSONArray picturesJSONArray = SSJSONUtils.getJSONArray(produit, "pictures");
                            if(picturesJSONArray != null) {
                                for(int j = 0, jL = picturesJSONArray.length() - 1; j <= jL; j++) {
                                    JSONObject imageJSON = picturesJSONArray.getJSONObject(j);
                                    String idObjectPicture = SSJSONUtils.getStringValue(imageJSON, "id_object_picture");
                                    JSONArray typesJSONArray = SSJSONUtils.getJSONArray(imageJSON, "types");
                                    // A picture counts only when it has a non-empty id and a types
                                    // array.
                                    if(idObjectPicture.length() > 0 && typesJSONArray != null) {
                                        // The test runs on the serialized types array, and the
                                        // surrounding quotes make it match a whole element:
                                        // ["productCover","thumb"] matches, while
                                        // ["productCoverLarge"] does not because no quote follows
                                        // productCover.
                                        if(typesJSONArray.toString().contains("\"productCover\"")) {
                                            id_object_picture = idObjectPicture;
                                            // The first matching picture wins; later covers are
                                            // ignored for this column but still go to
                                            // produits_photos in a later pass.
                                            break;
                                        }
                                    }
                                }
                            }
                            // Stays an empty string when no picture carries the productCover type.
                            argsArray.add(id_object_picture);
                            // Reset so that the productCustom scan cannot inherit the cover id.
                            id_object_picture = "";
                            if(picturesJSONArray != null) {
                                for(int j = 0, jL = picturesJSONArray.length() - 1; j <= jL; j++) {
                                    JSONObject imageJSON = picturesJSONArray.getJSONObject(j);
                                    String idObjectPicture = SSJSONUtils.getStringValue(imageJSON, "id_object_picture");
                                    JSONArray typesJSONArray = SSJSONUtils.getJSONArray(imageJSON, "types");
                                    if(idObjectPicture.length() > 0 && typesJSONArray != null) {
                                        // Same whole-element test, this time for productCustom,
                                        // whose id goes to picture_custom.
                                        if(typesJSONArray.toString().contains("\"productCustom\"")) {
                                            id_object_picture = idObjectPicture;
                                            break;
                                        }
                                    }
                                }
                            }
                            argsArray.add(id_object_picture);
                            argsArray.add(SSJSONUtils.getStringValue(produit, "id_category_default"));
                            // active_cross_selling uses the two-argument getBooleanValue, while
                            // enable_vae and enable_vad below pass true as a third argument.
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "active_cross_selling") ? "1" : "0");
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "enable_vae", true) ? "1" : "0");
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "enable_vad", true) ? "1" : "0");
                            // Deposit starts at 0 and stays 0 when no extradisplayprice entry
                            // carries a deposit key.
                            double deposit = 0;
                            {
                                JSONArray jsonArrayPriceDisplayJSON = SSJSONUtils.getJSONArray(produit, "extradisplayprice");
                                if (jsonArrayPriceDisplayJSON != null) {
                                    int jsonArrayPriceDisplayJSONLength = jsonArrayPriceDisplayJSON.length();
                                    // Every object in extradisplayprice is scanned; the break
                                    // below only leaves the key loop of one object, so when
                                    // several objects hold a deposit the last one wins.
                                    for (int j = 0, jL = jsonArrayPriceDisplayJSONLength - 1; j <= jL; j++) {
                                        JSONObject jsonObjectPriceDisplay = jsonArrayPriceDisplayJSON.getJSONObject(j);
                                        Iterator<String> keysPriceDisplay = jsonObjectPriceDisplay.keys();
                                        while (keysPriceDisplay.hasNext()) {
                                            String keyPriceDisplay = keysPriceDisplay.next();
                                            if (keyPriceDisplay.contentEquals("deposit")) {
                                                String sValue = SSJSONUtils.getStringValue(jsonObjectPriceDisplay, keyPriceDisplay);
                                                // Double.parseDouble throws on non-numeric text,
                                                // which sends this product to the per-product catch
                                                // and loses its produits row.
                                                deposit = Double.parseDouble(sValue);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Stored as the text of a double, for example 1.5 becomes "1.5" and
                            // the default becomes "0.0".
                            argsArray.add(String.valueOf(deposit));
                            argsArray.add(SSJSONUtils.getBooleanValue(produit, "print_if_no_store", false) ? "1" : "0");

                            String visibilityFrom = SSJSONUtils.getStringValue(produit, "from");
                            // from is parsed with the yyyyMMddHHmmss template and stored as epoch
                            // seconds, the same unit the readers compute with date.getTime() /
                            // 1000.
                            Date visibilityFromDate = SSFormatters.date(context, visibilityFrom, SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if(visibilityFromDate != null) {
                                // Integer division drops the milliseconds: a getTime() of
                                // 1700000000123 stores 1700000000.
                                argsArray.add(String.valueOf(visibilityFromDate.getTime() / 1000));
                            } else {
                                // A missing or unparsable start stores 0.0, the lowest bound, so
                                // the product is visible from the start.
                                argsArray.add(String.valueOf(0.0));
                            }

                            String visibilityTo = SSJSONUtils.getStringValue(produit, "to");
                            Date visibilityToDate = SSFormatters.date(context, visibilityTo, SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if(visibilityToDate != null) {
                                argsArray.add(String.valueOf(visibilityToDate.getTime() / 1000));
                            } else {
                                // A missing or unparsable end stores 3000000000.0, the same upper
                                // bound the readers fall back to in COALESCE(visibility_to,
                                // 3000000000).
                                argsArray.add(String.valueOf(3000000000.0));
                            }

                            // display_outdated lets a product pass the date-window test in the
                            // readers even outside its from/to range.
                            boolean displayOutdated = SSJSONUtils.getBooleanValue(produit, "display_outdated", true);
                            argsArray.add(displayOutdated ? "1" : "0");

                            // preorder_type is stored as an int; the readers turn it back into
                            // SSProduit.SSPreorderType by indexing values(), and filter on the
                            // values 2 and 3.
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

                            // Nutritional data is kept as raw JSON text, and an empty string when
                            // absent; the readers parse it back only when the text is non-empty.
                            JSONObject nutritionalData = SSJSONUtils.getJSONObject(produit, "nutritional_data");
                            if(nutritionalData != null) {
                                argsArray.add(nutritionalData.toString());
                            } else {
                                argsArray.add("");
                            }

                            // The block names are stored as plain text, while the block contents
                            // go to produits_ingredients in a later pass.
                            argsArray.add(SSJSONUtils.getStringValue(produit, "block_ingredient_1_name"));
                            argsArray.add(SSJSONUtils.getStringValue(produit, "block_ingredient_2_name"));


                            // Every boost column defaults to an empty string, so a product without
                            // product_boost still fills all fifteen boost placeholders.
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
                                // Integer boost fields are stored as their decimal text, so a
                                // missing key gives whatever getIntValue returns as its default.
                                boostIdProductTarget = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_product_target"));
                                boostIdProductTargetMapping = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_product_target_mapping"));
                                boostIdCrossSellingTrigger = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_cross_selling_trigger"));
                                // stores_exclusion holds the mode that boost() tests: 0 ignores
                                // the store list, 1 excludes the listed stores and 2 keeps only
                                // them.
                                boostStoresExclusion = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "stores_exclusion"));

                                JSONArray storesExclusionIdsJSON = SSJSONUtils.getJSONArray(boostJSON, "stores_exclusion_ids");
                                if(storesExclusionIdsJSON != null) {
                                    // The list is wrapped in commas on both sides so that a LIKE
                                    // '%,id,%' test can match a whole id: ids 12 and 40 become
                                    // ",12,40,".
                                    StringBuilder storesExclusionIdsStringBuilder = new StringBuilder();
                                    storesExclusionIdsStringBuilder.append(",");
                                    for(int j = 0; j < storesExclusionIdsJSON.length(); j++) {
                                        String id_store_exclude = SSJSONUtils.getStringValue(storesExclusionIdsJSON, j);
                                        storesExclusionIdsStringBuilder.append(id_store_exclude);
                                        storesExclusionIdsStringBuilder.append(",");
                                    }
                                    // String.join with a single element returns that element
                                    // unchanged, so the value stored is exactly the builder text.
                                    boostStoresExclusionIds = String.join(",", storesExclusionIdsStringBuilder.toString());
                                }

                                boostTitle = SSJSONUtils.getStringValue(boostJSON, "title");
                                boostMessage = SSJSONUtils.getStringValue(boostJSON, "message");
                                boostIdPicture = String.valueOf(SSJSONUtils.getIntValue(boostJSON, "id_picture"));
                                boostCta = SSJSONUtils.getStringValue(boostJSON, "cta");
                                // The boost flags are stored as "1" or "0", which boost() compares
                                // against 1.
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
                        // The argument list is turned into the String[] that execSQL binds to the
                        // placeholders, in the order it was filled.
                        String[] argsArrayArray = new String[argsArray.size()];
                        argsArrayArray = argsArray.toArray(argsArrayArray);
                        db.execSQL(requeteSQL, argsArrayArray);
                    } catch (Exception e) {
                        // A failure is logged and the loop moves on to the next product.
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
                        // Products with no payment_restrictions array, or an empty one, get no
                        // rows here.
                        JSONArray paymentRestrictionsJSONArray = SSJSONUtils.getJSONArray(produit, "payment_restrictions");
                        if(paymentRestrictionsJSONArray != null && paymentRestrictionsJSONArray.length() > 0) {
                            for(int j = 0, jL = paymentRestrictionsJSONArray.length() - 1; j <= jL; j++) {
                                JSONObject paymentRestrictionJSON = paymentRestrictionsJSONArray.getJSONObject(j);
                                String paiement_id = SSJSONUtils.getStringValue(paymentRestrictionJSON, "id_payment_mode");
                                String force_if_empty = SSJSONUtils.getStringValue(paymentRestrictionJSON, "force_if_empty");
                                // A restriction is kept only when both its payment id and its
                                // force_if_empty value are non-empty text.
                                if(paiement_id.length() > 0 && force_if_empty.length() > 0) {
                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(paiement_id);
                                    // force_if_empty is stored as received;
                                    // produitsRestrictionsWithIds later compares it with 1.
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
                        // JSONObject.get throws when the key is absent, so a product without
                        // visibility gets no rows here and drops out of every reader that
                        // inner-joins produits_visibilites.
                        Object visibility = produit.get("visibility");
                        if(visibility instanceof String) {
                            // Only the string "always" creates rows, seven default SSVisibilite
                            // models; any other string creates none.
                            if(((String)visibility).contentEquals("always")) {
                                for(int j = 1; j <= 7; j++) {
                                    SSVisibilite visibiliteModel = new SSVisibilite();
                                    visibilities.add(visibiliteModel);
                                }
                            }
                        } else if(visibility instanceof JSONObject) {
                            JSONObject visibilityObject = (JSONObject) visibility;
                            // A single object applies the same window to all seven days.
                            for(int j = 1; j <= 7; j++) {
                                SSVisibilite visibiliteModel = new SSVisibilite(visibilityObject);
                                visibilities.add(visibiliteModel);
                            }
                        } else if(visibility instanceof  JSONArray) {
                            JSONArray visibilityArray = (JSONArray) visibility;
                            // An array gives one model per element, so its length sets how many
                            // days get a row.
                            for(int j = 0, jL = visibilityArray.length() - 1; j <= jL; j++) {
                                JSONObject visibilityArrayObject = visibilityArray.getJSONObject(j);
                                SSVisibilite visibiliteModel = new SSVisibilite(visibilityArrayObject);
                                visibilities.add(visibiliteModel);
                            }
                        }

                        // jour_id is the list index, so "always" and a single object produce days
                        // 0 through 6, and an array of three produces days 0, 1 and 2.
                        for(int j = 0, jL = visibilities.size() - 1; j <= jL; j++) {
                            SSVisibilite visibilite = visibilities.get(j);
                            List<String> argsArray = new ArrayList<>();
                            argsArray.add(produit_id);
                            argsArray.add(String.valueOf(j));
                            int from = 0;
                            try {
                                // Colons are stripped and the result divided by 100, so "11:30:00"
                                // becomes 113000 and then 1130, the four-digit form that the
                                // readers compare with heure.
                                from = Integer.parseInt(visibilite.getFrom().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // unparsable time: keep 0
                            }
                            argsArray.add(String.valueOf(from));
                            int to = 0;
                            try {
                                // Same conversion for the end time; "23:59:00" gives 2359, the
                                // readers' default upper bound.
                                to = Integer.parseInt(visibilite.getTo().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // unparsable time: keep 0
                            }
                            argsArray.add(String.valueOf(to));
                            // visibility_display lets the readers show the product even when the
                            // hour falls outside its window.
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
                                    // The flags and quantities are read separately so that
                                    // quantity_min can fall back on is_required below.
                                    boolean is_required = SSJSONUtils.getBooleanValue(sidedishesJSON, "is_required");
                                    boolean is_free = SSJSONUtils.getBooleanValue(sidedishesJSON, "is_free");
                                    Integer quantity_min = SSJSONUtils.getNullableIntegerValue(sidedishesJSON, "quantity_min");
                                    int quantity_max = SSJSONUtils.getIntValue(sidedishesJSON, "quantity_max");
                                    String template = SSJSONUtils.getStringValue(sidedishesJSON, "template");
                                    // A parent id of 0 marks a top-level group; accompagnements()
                                    // reads children by matching parent_id.
                                    int id_parent = SSJSONUtils.getIntValue(sidedishesJSON, "id_parent");

                                    JSONArray id_product_defaultJSONArray = SSJSONUtils.getJSONArray(sidedishesJSON, "id_product_default");
                                    boolean multiple_by_product = SSJSONUtils.getBooleanValue(sidedishesJSON, "multiple_by_product");

                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(id_category);
                                    argsArray.add(id_cross_selling);
                                    // position is the index in the sidedishes array, so the first
                                    // group has position 0, which isCustomBox() reads and
                                    // accompagnements() sorts by.
                                    argsArray.add(String.valueOf(j));
                                    argsArray.add(is_required ? "1" : "0");
                                    argsArray.add(is_free ? "1" : "0");
                                    // When quantity_min is absent the minimum follows is_required:
                                    // a required group gets 1, an optional one 0.
                                    if (quantity_min != null)
                                        argsArray.add(String.valueOf(quantity_min));
                                    else
                                        argsArray.add(is_required ? "1" : "0");
                                    argsArray.add(String.valueOf(quantity_max));
                                    // midday and evening default to true and display_plus to
                                    // false; accompagnements() keeps a group only if the flag for
                                    // the current half of the day is 1.
                                    argsArray.add(SSJSONUtils.getBooleanValue(sidedishesJSON, "midday", true) ? "1" : "0");
                                    argsArray.add(SSJSONUtils.getBooleanValue(sidedishesJSON, "evening", true) ? "1" : "0");
                                    argsArray.add(SSJSONUtils.getBooleanValue(sidedishesJSON, "display_plus", false) ? "1" : "0");
                                    // An empty template is stored as "default", the same value
                                    // accompagnements() uses in COALESCE.
                                    argsArray.add(template.length() > 0 ? template : "default");
                                    argsArray.add(SSJSONUtils.getStringValue(sidedishesJSON, "title"));
                                    argsArray.add(SSJSONUtils.getStringValue(sidedishesJSON, "subtitle"));
                                    argsArray.add(String.valueOf(id_parent));
                                    // Default product ids are joined with commas without
                                    // surrounding commas: [3, 8] becomes "3,8", which
                                    // accompagnements() splits back on ",".
                                    if (id_product_defaultJSONArray != null && id_product_defaultJSONArray.length() > 0) {
                                        StringBuilder id_product_defaultStringBuilder = new StringBuilder();
                                        {
                                            for (int k = 0; k < id_product_defaultJSONArray.length(); k++) {
                                                // A comma is added before every id except the first,
                                                // since the builder is still empty at that point.
                                                if (id_product_defaultStringBuilder.length() > 0)
                                                    id_product_defaultStringBuilder.append(",");
                                                // This array is read with JSONArray.getString, while
                                                // the following arrays use
                                                // SSJSONUtils.getStringValue.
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

                                    // pos_custom_box is flattened the same way, for example [1, 4]
                                    // becomes "1,4".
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

                                    // id_product_immutable uses the same comma joining, and an
                                    // empty string when the array is absent.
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

                                    // id_product_max uses the same comma joining, and an empty
                                    // string when the array is absent.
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

                                    // The tutorial value is stored as the text of an int.
                                    argsArray.add(String.valueOf(SSJSONUtils.getIntValue(sidedishesJSON, "tutorial")));
                                    String[] argsArrayArray = new String[argsArray.size()];
                                    argsArrayArray = argsArray.toArray(argsArrayArray);
                                    // The 23 values are bound in the column order of the INSERT
                                    // above.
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
                requeteSQL += "colonne, ";
                requeteSQL += "position ";
                requeteSQL += ") VALUES (?, ?, ?, ?) ";
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        if(produit != null) {
                            String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                            JSONArray block_ingredient_1sJSONArray = SSJSONUtils.getJSONArray(produit, "block_ingredient_1");
                            if(block_ingredient_1sJSONArray != null && block_ingredient_1sJSONArray.length() > 0) {
                                for(int j = 0, jL = block_ingredient_1sJSONArray.length() - 1; j <= jL; j++) {
                                    // The block arrays hold ingredient ids as plain values,
                                    // matching id_ingredient from saveIngredients.
                                    String ingredient_id_1 = block_ingredient_1sJSONArray.getString(j);
                                    List<String> argsArray = new ArrayList<>();
                                    argsArray.add(produit_id);
                                    argsArray.add(ingredient_id_1);
                                    argsArray.add("0");
                                    // position is the index within its block, so
                                    // ingredientsInProduit() returns ingredients in the order they
                                    // were received.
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
                                    // The second block is stored with colonne "1"; positions
                                    // restart at 0 within this block.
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
                for(int i = 0, iL = produits.length() - 1; i <= iL; i++) {
                    try {
                        JSONObject produit = produits.getJSONObject(i);
                        if(produit != null) {
                            String produit_id = SSJSONUtils.getStringValue(produit, "id_product");
                            JSONArray tagsJSONArray = SSJSONUtils.getJSONArray(produit, "tag");
                            if(tagsJSONArray != null && tagsJSONArray.length() > 0) {
                                for(int j = 0, jL = tagsJSONArray.length() - 1; j <= jL; j++) {
                                    // The tag array holds tag ids directly.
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
                                if(idObjectPicture.length() > 0 && typesJSONArray != null) {
                                    if(typesJSONArray.toString().contains("\"productCover\"")) {
                                        List<String> argsArray1 = new ArrayList<>();
                                        argsArray1.add(produit_id);
                                        // position is the index in the full pictures array, so
                                        // covers at indexes 0 and 2 store positions 0 and 2;
                                        // photos() only relies on their order.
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
                                // Null or empty group ids are skipped.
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

                // Commits the deletes and every pass together; any exception escaping a pass goes
                // to the catch below instead.
                db.execSQL("COMMIT;");
            } catch (Exception e) {
                SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits" + e.getMessage());
            } finally {
                // The helper is closed only if it was created, and a close failure is logged
                // rather than rethrown.
                if (sqLiteOpenHelper != null) {
                    try {
                        sqLiteOpenHelper.close();
                    } catch (Exception e) {
                        SSUtils.log(SSCarteDAO.class.getSimpleName(), "Error while saveProduits : " + e.getMessage());
                    }
                }
                // Releases the lock for the next caller.
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }


    // =========================================================================================================================================================================================
    // MODIFIERS
    // =========================================================================================================================================================================================

    public static void saveModifiers( Context context, JSONArray modifiers )
    {
        // Unlike the earlier saves there is no guard on an empty array: with no entries the table
        // is emptied and nothing is inserted.
        SSQueriesLibrary reference = null;

        try
        {
            // Waits for the shared lock, polling every 100 ms.
            while( !SSQueriesLibrary.lockBase() )
                SystemClock.sleep( 100 );


            reference = new SSQueriesLibrary( context );
            SQLiteDatabase database = reference.getWritableDatabase();

            // The delete and inserts are committed together.
            database.execSQL( "BEGIN;" );

            String SQL = "";

            // All modifiers are replaced on each save.
            SQL = "DELETE FROM produits_modifiers ";
            database.execSQL( SQL );

            SQL = "INSERT INTO produits_modifiers (";
            SQL += "produit_id, ";
            SQL += "exceptional_closure, ";
            SQL += "express_product, ";
            SQL += "price_ttc, ";
            SQL += "price_ttc_vae ";
            SQL += ") VALUES (?, ?, ?, ?, ?) ";

            // Every entry is inserted; unlike the other saves there is no per-entry try, so one
            // failing entry ends the whole loop in the catch below.
            for( int i = 0; i < modifiers.length(); i++ )
            {
                JSONObject modifier = modifiers.getJSONObject( i );

                String idProduct            = SSJSONUtils.getStringValue( modifier, "id_product" );
                String priceTTC             = SSJSONUtils.getStringValue( modifier, "price_ttc" );
                String priceTTCVAE          = SSJSONUtils.getStringValue( modifier, "price_ttc_vae" );
                // The JSON key is_express_checkout_exceptional_closure fills the
                // exceptional_closure column.
                String exceptionalClosure   = SSJSONUtils.getStringValue( modifier, "is_express_checkout_exceptional_closure" );
                String expressProduct       = SSJSONUtils.getStringValue( modifier, "express_product" );

                List< String > argsArray = new ArrayList<>();

                argsArray.add( idProduct );
                // Only the exact text "1" sets the flag; any other value, "true" included, stores
                // "0".
                argsArray.add( exceptionalClosure.contentEquals( "1" ) ? "1" : "0" );
                // express_product becomes 1 only for "1"; produits() and categories() filter on it
                // when essentiels is set.
                argsArray.add( expressProduct.contentEquals( "1" ) ? "1" : "0" );
                // These prices replace the produits prices in the readers whenever the catalogue
                // is not the default one.
                argsArray.add( priceTTC );
                argsArray.add( priceTTCVAE );

                String[] args = new String[ argsArray.size() ];
                args = argsArray.toArray( args );

                database.execSQL( SQL, args );
            }

            // Commits the whole replacement.
            database.execSQL( "COMMIT;" );
        }
        catch( Exception e )
        {
            SSUtils.log( "SSCarteDAO", "Error while saveModifiers" + e.getMessage() );
        }
        finally
        {
            try
            {
                if( reference != null )
                    reference.close();
            }
            catch( Exception e )
            {
                SSUtils.log( "SSCarteDAO", "Error while saveModifiers : " + e.getMessage() );
            }

            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

    }

    // =========================================================================================================================================================================================
    // CATEGORIES
    // =========================================================================================================================================================================================

    public static void saveCategories( Context context, JSONArray categories )
    {

        // Rebuilds categories, their banner links and their product links from one array in one
        // transaction, walking the array three times.
        SSQueriesLibrary reference = null;

        try
        {
            // Waits for the shared lock before opening the base.
            while( !SSQueriesLibrary.lockBase() )
                SystemClock.sleep( 100 );


            reference = new SSQueriesLibrary( context );
            SQLiteDatabase database = reference.getWritableDatabase();

            // All three deletes and every insert are committed together.
            database.execSQL( "BEGIN;" );

            String SQL = "";

            // The link tables are emptied before categories itself.
            SQL = "DELETE FROM produits_categories ";
            database.execSQL( SQL );

            SQL = "DELETE FROM bannieres_categories ";
            database.execSQL( SQL );

            SQL = "DELETE FROM categories";
            database.execSQL( SQL );

            // INSERT OR REPLACE, so a repeated id_category keeps its last entry.
            SQL = "INSERT OR REPLACE INTO categories (";
            SQL += "id_categorie, ";
            SQL += "name, ";
            SQL += "short_name, ";
            SQL += "label_lunch, ";
            SQL += "label_diner, ";
            SQL += "position, ";
            SQL += "picture, ";
            SQL += "active, ";
            SQL += "active_menu, ";
            SQL += "link, ";
            SQL += "is_navigation_by_desire ";
            SQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            // Declared outside the loops and reused by the banner and product passes below.
            JSONObject category = null;
            //> Enregistre chaque catégorie
            for( int i = 0; i <= categories.length() - 1; i++ )
            {
                try
                {
                    category = categories.getJSONObject( i );
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                    System.out.println( e.getMessage() );
                }

                if( category != null )
                {
                    List< String > argsArray = new ArrayList<>();

                    // The flags are read before the required-field test but only used when the row
                    // is written.
                    boolean active = SSJSONUtils.getBooleanValue( category, "active" );

                    String idCategorie = SSJSONUtils.getNullableStringValue( category, "id_category" );
                    String name = SSJSONUtils.getNullableStringValue( category, "name" );
                    String shortName = SSJSONUtils.getStringValue( category, "short_name" );
                    String labelLunch = SSJSONUtils.getStringValue( category, "label_lunch" );
                    String labelDiner = SSJSONUtils.getStringValue( category, "label_diner" );
                    Integer position = SSJSONUtils.getNullableIntegerValue( category, "position" );
                    boolean activeMenu = SSJSONUtils.getBooleanValue( category, "active_menu" );
                    String linkRewrite = SSJSONUtils.getStringValue( category, "link_rewrite" );
                    boolean isNavigationByDesire = SSJSONUtils.getBooleanValue( category, "is_navigation_by_desire" );

                    // A category without an id, a name or a position is not stored, though its
                    // banners and products are still read in the passes below.
                    if( ( idCategorie != null ) && ( name != null ) && ( position != null ) )
                    {
                        argsArray.add( idCategorie );
                        argsArray.add( name );
                        argsArray.add( shortName );
                        argsArray.add( labelLunch );
                        argsArray.add( labelDiner );
                        argsArray.add( String.valueOf( position ) );

                        String idPicture = "";

                        // The picture is chosen among the category's pictures by type.
                        JSONArray picturesJSONArray = SSJSONUtils.getJSONArray( category, "pictures" );
                        if( ( picturesJSONArray != null ) && ( picturesJSONArray.length() > 0 ) )
                        {
                            for( int j = 0; j < picturesJSONArray.length(); j++ )
                            {
                                JSONObject pictureJson = picturesJSONArray.getJSONObject( j );

                                String idPictureValue = SSJSONUtils.getStringValue( pictureJson, "id_object_picture" );
                                // types is read as text, so the contains test below runs on the
                                // array's serialized form.
                                String types = SSJSONUtils.getStringValue( pictureJson, "types" );

                                // No break: when several pictures are typed menuThumb, the last
                                // one wins.
                                if( types.contains( "menuThumb" ) )
                                    idPicture = idPictureValue;
                            }
                        }

                        // An empty string is stored when no menuThumb picture exists.
                        argsArray.add( idPicture );
                        argsArray.add( active ? "1" : "0" );
                        argsArray.add( activeMenu ? "1" : "0" );
                        argsArray.add( linkRewrite );
                        argsArray.add( isNavigationByDesire ? "1" : "0" );

                        String[] args = new String[ argsArray.size() ];
                        args = argsArray.toArray( args );

                        database.execSQL( SQL, args );
                    }
                }

            }

            //> Bannieres
            {
                // Banner links store the banner id, the category and the banner's own position.
                SQL = "INSERT INTO bannieres_categories (";
                SQL += "banniere_id, ";
                SQL += "categorie_id, ";
                SQL += "position ";
                SQL += ") VALUES (?, ?, ?) ";

                for( int i = 0; i < categories.length(); i++ )
                {
                    category = categories.getJSONObject( i );
                    if( category != null )
                    {
                        String idCategory = SSJSONUtils.getStringValue( category, "id_category" );
                        JSONArray banners = SSJSONUtils.getJSONArray( category, "banners" );

                        // The banner pass needs a non-empty category id and at least one banner.
                        if( ( idCategory.length() > 0 ) && ( banners != null ) && ( banners.length() > 0 ) )
                        {
                            for( int j = 0; j < banners.length(); j++ )
                            {
                                JSONObject banner = SSJSONUtils.getJSONObject( banners, j );

                                int idBanner = SSJSONUtils.getIntValue( banner, "id_banner" );
                                int position = SSJSONUtils.getIntValue( banner, "position" );

                                // Banners without a positive id are skipped.
                                if( idBanner > 0 )
                                {
                                    List< String > argsArray = new ArrayList<>();

                                    argsArray.add( String.valueOf( idBanner ) );
                                    argsArray.add( idCategory );
                                    argsArray.add( String.valueOf( position ) );

                                    String[] args = new String[ argsArray.size() ];
                                    args = argsArray.toArray( args );

                                    database.execSQL( SQL, args );
                                }
                            }
                        }
                    }
                }
            }
            //< Bannieres

            //> Produits
            {
                // INSERT OR REPLACE, so a product listed twice in one category keeps the later
                // position.
                SQL = "INSERT OR REPLACE INTO produits_categories (";
                SQL += "categorie_id, ";
                SQL += "produit_id, ";
                SQL += "position ";
                SQL += ") VALUES (?, ?, ?) ";

                for( int i = 0; i <= categories.length() - 1; i++ )
                {
                    try
                    {
                        category = categories.getJSONObject( i );
                    }
                    catch( JSONException e )
                    {
                        e.printStackTrace();
                        System.out.println( e.getMessage() );
                    }

                    if( category != null )
                    {
                        String idCategorie = SSJSONUtils.getNullableStringValue( category, "id_category" );
                        JSONArray products = SSJSONUtils.getJSONArray( category, "products" );

                        // The position counter restarts at 0 for each category.
                        int position = 0;
                        if( ( idCategorie != null ) && ( products != null ) && ( products.length() > 0 ) )
                        {
                            for( int j = 0; j < products.length(); j++ )
                            {
                                String idProduct = products.getString( j );

                                List< String > argsArray = new ArrayList<>();

                                argsArray.add( idCategorie );
                                argsArray.add( idProduct );
                                // Post-increment gives positions in array order: products [15, 9,
                                // 22] get positions 0, 1 and 2, the order produits() and
                                // accompagnements() sort by.
                                argsArray.add( String.valueOf( position++ ) );

                                String[] args = new String[ argsArray.size() ];
                                args = argsArray.toArray( args );

                                database.execSQL( SQL, args );
                            }
                        }
                    }
                }
            }
            //< Produits

            database.execSQL( "COMMIT;" );
        }
        catch( Exception e )
        {
            // Errors are logged and not rethrown.
            SSUtils.log( "SSCarteDAO", "Error while saveCategories" + e.getMessage() );
        }
        finally
        {
            try
            {
                if( reference != null )
                    reference.close();
            }
            catch( Exception e )
            {
                SSUtils.log( "SSCarteDAO", "Error while saveCategories : " + e.getMessage() );
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    // =========================================================================================================================================================================================
    // TAGS
    // =========================================================================================================================================================================================

    public static List< SSTag > tags( Context context )
    {
        // Returns an empty list when the table is empty or the query fails.
        List< SSTag > tags = new ArrayList<>();

        SSQueriesLibrary reference = null;
        Cursor cursor = null;
        try
        {
            // Waits for the shared lock.
            while( !SSQueriesLibrary.lockBase() )
                SystemClock.sleep( 100 );


            reference = new SSQueriesLibrary( context );
            SQLiteDatabase database = reference.getWritableDatabase();

            // COALESCE turns a NULL id into 0 and a NULL name into an empty string, so the setters
            // never receive null.
            String SQL = "SELECT COALESCE( id_tag, 0 ), ";
            SQL += "COALESCE( name, '' ) ";
            SQL += "FROM tags ";
            // Rows come back sorted by id.
            SQL += "ORDER BY id_tag ASC ";
            cursor = database.rawQuery( SQL, null );

            while( cursor.moveToNext() )
            {
                SSTag tag = new SSTag();
                tag.setIdTag( cursor.getInt( 0 ) );
                tag.setNom( cursor.getString( 1 ) );

                tags.add( tag );
            }
        }
        catch( Exception e )
        {
            SSUtils.log( "SSCarteDAO", "Error tag : " + e.getMessage() );
        }
        finally
        {
            // The cursor can only exist if the helper was created first, so closing it inside this
            // check misses no case.
            if( reference != null )
            {
                if( cursor != null )
                    cursor.close();

                try
                {
                    reference.close();
                }
                catch( Exception e )
                {
                    SSUtils.log( "SSCarteDAO", "Error tag : " + e.getMessage() );
                }
            }

            // Releases the lock in every case.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return tags;
    }

    /**
     * Returns null when no boost applies; otherwise an SSBoost built from the product's boost
     * columns.
     */
    public static SSBoost boost(Context context, int idProduit, int jourId, int currentTime, Date date, boolean isVae, int storeId) {

        SSBoost boost = null;

        SQLiteDatabase baseDonnees = null;
        SSQueriesLibrary sqlQueriesLibrary = null;
        Cursor cursor = null;

        try {

            // Wait until no other query holds the database
            while (!SSQueriesLibrary.lockBase()) {
                // Waits for the shared lock.
                SystemClock.sleep(100);
            }


            sqlQueriesLibrary = new SSQueriesLibrary(context);

            baseDonnees = sqlQueriesLibrary.getWritableDatabase();

            String requeteSQL;

            // The boost fields are read from the source product p; the joins below only decide
            // whether the boost is active.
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

            // Joins the target product t, which must be inside its from/to window at the given
            // date, in epoch seconds as saved by saveProduits.
            requeteSQL += "JOIN produits t ";
            requeteSQL += "ON ( ";
            requeteSQL += " p.boost_target = t.id_produit ";
            requeteSQL += " AND COALESCE(t.visibility_from, 0) <= " + (date.getTime()/1000) + " ";
            requeteSQL += " AND COALESCE(t.visibility_to, 3000000000) >= " + (date.getTime()/1000) + " ";
            requeteSQL += " ) ";

            // The target must also have a visibility row for the day, open at currentTime on the
            // four-digit scale, for example 1130.
            requeteSQL += "JOIN produits_visibilites pv ";
            requeteSQL += "ON ( ";
            requeteSQL += " t.id_produit = pv.produit_id";
            // This placeholder comes before the one in WHERE, which is why jourId is bound first
            // below.
            requeteSQL += " AND pv.jour_id = ? ";
            requeteSQL += " AND COALESCE(pv.visibility_from, 0) <= " + currentTime + " ";
            requeteSQL += " AND COALESCE(pv.visibility_to, 2359) >= " + currentTime;
            requeteSQL += ") ";

            // Inner join: a target with no produits_modifiers row blocks the boost.
            requeteSQL += "JOIN produits_modifiers m ";
            requeteSQL += "ON (t.id_produit = m.produit_id) ";

            requeteSQL += "WHERE p.id_produit = ? ";

            // The source product must be enabled for the channel that isVae selects.
            if (isVae) {
                requeteSQL += " AND p.enable_vae = 1 ";
            } else {
                requeteSQL += " AND p.enable_vad = 1 ";
            }

            // Exclusion mode 0 accepts every store, 1 rejects stores found in the list and 2
            // accepts only them: with boost_stores ",12,40," and storeId 12, mode 1 fails and mode
            // 2 passes.
            requeteSQL += "AND (p.boost_exclusion = 0 ";
            requeteSQL += "OR (p.boost_exclusion = 1 AND p.boost_stores NOT LIKE '%,'||"+storeId+"||',%') ";
            requeteSQL += "OR (p.boost_exclusion = 2 AND p.boost_stores LIKE '%,'||"+storeId+"||',%')) ";

            List<String> listArgs = new ArrayList<>();

            // Bound in placeholder order: day first, then product id.
            listArgs.add(String.valueOf(jourId));
            listArgs.add(String.valueOf(idProduit));

            String[] args = new String[listArgs.size()];
            args = listArgs.toArray(args);

            cursor = baseDonnees.rawQuery(requeteSQL, args);

            // If several rows match, each replaces the previous boost, so the last row is
            // returned.
            while (cursor.moveToNext()) {
                boost = new SSBoost();
                boost.setTarget(cursor.getInt(0));
                boost.setMapping(cursor.getInt(1));
                boost.setTrigger(cursor.getInt(2));

                boost.setTitre(cursor.getString(3));
                boost.setMessage(cursor.getString(4));
                boost.setImage(cursor.getInt(5));
                boost.setCta(cursor.getString(6));
                // The flags were stored as "1" or "0" by saveProduits.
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

            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return boost;
    }

    public static boolean isCustomBox(Context context, int produitId) {

        // Returns false when the product has no first side-dish group or the query fails.
        boolean isCustomBox = false;

        SQLiteDatabase baseDonnees = null;
        SSQueriesLibrary sqlQueriesLibrary = null;
        Cursor cursor = null;

        try {

            // Wait until no other query holds the database
            while (!SSQueriesLibrary.lockBase()) {
                // Waits for the shared lock.
                SystemClock.sleep(100);
            }


            sqlQueriesLibrary = new SSQueriesLibrary(context);

            baseDonnees = sqlQueriesLibrary.getWritableDatabase();

            String requeteSQL;

            // SQLite treats the double-quoted text as a string literal when no column bears that
            // name, so this yields 1 when the template equals custom_box_42 and 0 otherwise.
            requeteSQL = "SELECT (template = \"custom_box_42\") AS is_custom_box ";
            requeteSQL += "FROM produits_accompagnements ";
            requeteSQL += "WHERE produit_id = ? ";
            // Only the first group, position 0 as saved by saveProduits, decides the result.
            requeteSQL += "AND position = 0 ";

            List<String> listArgs = new ArrayList<>();

            listArgs.add(String.valueOf(produitId));

            String[] args = new String[listArgs.size()];
            args = listArgs.toArray(args);

            cursor = baseDonnees.rawQuery(requeteSQL, args);

            while (cursor.moveToNext()) {

                // If more than one row matches, the last row read decides.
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

            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return isCustomBox;
    }

    /**
     * Builds a product's side-dish groups: each group row comes from produits_accompagnements, and
     * the products offered inside it come from the group's category. The query returns one row per
     * group and product, and the loop folds consecutive rows with the same group id into one
     * SSAccompagnement.
     */
    public static List<SSAccompagnement> accompagnements(Context context, int id_produit, int id_accompagnement, int id_jour, int hour, Date date, boolean is_vae)
    {
        List<SSAccompagnement> accompagnements = new ArrayList<>();
        SSQueriesLibrary queriesLibrary = null;
        Cursor cursor = null;

        try {

            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase()) {

                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();

            // The catalogue flag decides both where prices come from and which joins and filters
            // are added below.
            boolean is_default_catalogue = SSGeolocation.shared().isDefaultCatalogue();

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
            // Outside the default catalogue the TTC prices come from produits_modifiers; in it
            // they come from produits.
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
            // LEFT JOINs keep a group row even when its category has no matching product; COALESCE
            // then turns the missing product values into 0 or an empty string.
            sql_query += "LEFT JOIN categories c ON (a.categorie_id = c.id_categorie) ";
            sql_query += "LEFT JOIN produits_categories pc ON (c.id_categorie = pc.categorie_id) ";

            sql_query += "LEFT JOIN produits p ON (pc.produit_id = p.id_produit ";
            if (is_default_catalogue) {

                // In the default catalogue this condition sits inside the join, so a product
                // without print_if_no_store becomes a NULL product on the row instead of removing
                // the row.
                sql_query += "AND p.print_if_no_store = 1 ";
            }

            sql_query += ") ";
            // This placeholder is bound first, with id_jour.
            sql_query += "LEFT JOIN produits_visibilites pv ON (p.id_produit = pv.produit_id AND pv.jour_id = ?) ";
            if (!is_default_catalogue) {

                // The modifiers join is only added outside the default catalogue, matching the pm
                // price columns selected above.
                sql_query += "LEFT JOIN produits_modifiers pm ON (p.id_produit = pm.produit_id) ";
            }
            sql_query += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";

            // Bound second, with id_produit.
            sql_query += "WHERE a.produit_id = ? ";

            // A positive id_accompagnement asks for the child groups of that group; otherwise
            // top-level groups are returned.
            if (id_accompagnement > 0) {

                // Child mode: only grouped_list and custom_box_42 groups, and each row must carry
                // an existing product, with a modifiers row outside the default catalogue.
                sql_query += "AND a.parent_id = ? ";
                sql_query += "AND a.template IN ('grouped_list', 'custom_box_42') ";
                sql_query += "AND p.id_produit IS NOT NULL ";
                if (!is_default_catalogue) {

                    sql_query += "AND pm.produit_id IS NOT NULL ";
                }

                // Filtre sur la visibilité des produits pour leur affichage dans l'accompagnement //

                sql_query += "AND ((COALESCE(pv.visibility_from, 0) <= " + hour + " AND COALESCE(pv.visibility_to, 2359) >= " + hour + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
                // A product passes when it is inside its hour window or flagged for display, and
                // inside its date window or flagged display_outdated.
                sql_query += "AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 +  ") OR COALESCE(p.display_outdated, 0) == 1) ";

                // The channel filter applies to the product on the row.
                if (is_vae) {

                    sql_query += "AND p.enable_vae = 1 ";

                } else {

                    sql_query += "AND p.enable_vad = 1 ";
                }

            } else {

                // Top-level mode: grouped_list and custom_box_42 groups are kept whatever their
                // product rows, while other groups need a visible, enabled product on the row.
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

                // Closes the product condition and the surrounding OR opened with the template
                // test.
                sql_query += " )) ";
            }

            // heure uses the same four-digit scale as the visibility times, so 1600 and above
            // selects evening groups and anything lower selects midday ones.
            if (hour >= 1600) {

                sql_query += "AND a.evening = 1 ";

            } else {

                sql_query += "AND a.midday = 1 ";
            }
            // Sorting by group position first keeps the rows of one group together, which the
            // folding loop below relies on.
            sql_query += "ORDER BY a.position ASC, ";
            sql_query += "pc.position ASC, ";
            sql_query += "p.id_produit ASC ";

            List<String> elements_to_bind = new ArrayList<>();

            // Bound in placeholder order: day, product, then the parent group id when one was
            // given.
            elements_to_bind.add(String.valueOf(id_jour));
            elements_to_bind.add(String.valueOf(id_produit));

            if (id_accompagnement > 0) {

                elements_to_bind.add(String.valueOf(id_accompagnement));
            }

            String sql_elements_to_bind[] = new String[elements_to_bind.size()];
            sql_elements_to_bind = elements_to_bind.toArray(sql_elements_to_bind);

            cursor = base.rawQuery(sql_query, sql_elements_to_bind);

            // -1 cannot equal any group id, since COALESCE yields 0 at least, so the first row
            // always opens a new group.
            int current_accompagnement_id = -1;

            while (cursor.moveToNext()) {

                int new_current_accompagnement_id = cursor.getInt(5);
                if (new_current_accompagnement_id != current_accompagnement_id) {

                    SSAccompagnement accompagnement = new SSAccompagnement();
                    accompagnement.setIdCategorie(cursor.getInt(0));
                    accompagnement.setNom(cursor.getString(1));
                    // An empty group title falls back to the category name.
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

                    String ids_default = cursor.getString(12);
                    // Splitting on a quoted comma gives ["3", "8"] for "3,8"; an empty column
                    // gives a one-element list holding an empty string.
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
                    current_accompagnement_id = new_current_accompagnement_id;
                }

                // Every row adds a product to the current group; a row with no matching product
                // adds one whose values are the COALESCE defaults, id 0 included.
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

                // The check matters only before any group exists, which the -1 start already rules
                // out after the first row.
                if (accompagnements.size() > 0) {

                    accompagnements.get(accompagnements.size() - 1).getProduits().add(produit);
                }

                int id_macaron = cursor.getInt(35);
                // A macaron is attached only for a positive id, since COALESCE turns a missing
                // macaron into 0.
                if (id_macaron > 0) {

                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(id_macaron);
                    macaron.setNom(cursor.getString(36));

                    produit.setMacaron(macaron);
                }
            }

        } catch (Exception e) {

            SSUtils.log("SSCarteDAO", "Error accompagnements : " + e.getMessage());

        } finally {

            if (queriesLibrary != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {
                    queriesLibrary.close();

                } catch (Exception e) {

                    SSUtils.log("SSCarteDAO", "Error accompagnements : " + e.getMessage());
                }
            }

            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return accompagnements;
    }

    public static List<Integer> photos(Context ctx, int idProduit)
    {
        // Returns the picture ids of the product's cover photos, in stored position order, or an
        // empty list.
        List<Integer> photos = new ArrayList<>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase())
                SystemClock.sleep(100);

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            // A NULL picture becomes 0.
            requeteSQL += "SELECT COALESCE(picture, 0) ";
            requeteSQL += "FROM produits_photos ";
            requeteSQL += "WHERE produit_id = ? ";
            requeteSQL += "ORDER BY position ASC ";

            List<String> argsArray = new ArrayList<>();
            argsArray.add(String.valueOf(idProduit));

            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursebr = base.rawQuery(requeteSQL, args);
            while(cursebr.moveToNext()) {
                photos.add(cursebr.getInt(0));
            }
        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error photos : "+ex.getMessage());
        } finally {
            if (db != null) {
                if (cursebr != null)
                    cursebr.close();
                try { db.close(); } catch (Exception ex) { SSUtils.log("SSCarteDAO", "Error photos : "+ex.getMessage()); }
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }
        return photos;
    }

    public static List<SSConsommable> consommables(Context ctx)
    {
        // Lists the products of the category whose id is stored under the _CONSUMABLE_CATEGORY_ID_
        // configuration, in category position order.
        List<SSConsommable> consommables = new ArrayList<>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase())
                SystemClock.sleep(100);

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            requeteSQL += "SELECT COALESCE(p.id_produit, 0), ";
            requeteSQL += "COALESCE(p.reference, ''), ";
            requeteSQL += "COALESCE(p.name, ''), ";
            // The modifier price is used when present, otherwise the product price, otherwise 0.0.
            requeteSQL += "COALESCE(pm.price_ttc, COALESCE(p.price_ttc, 0.0)), ";
            requeteSQL += "COALESCE(pm.price_ttc_vae, COALESCE(p.price_ttc_vae, 0.0)), ";
            requeteSQL += "COALESCE(p.price_ht, 0.0), ";
            requeteSQL += "COALESCE(p.price_ht_vae, 0.0), ";
            requeteSQL += "COALESCE(p.deposit, 0.0), ";
            requeteSQL += "COALESCE(p.picture, 0), ";
            requeteSQL += "COALESCE(p.picture_custom, 0), ";
            // type is the configuration id whose value equals this product's id, or
            // _CONSUMABLE_CATEGORY_ID_ when none does.
            requeteSQL += "COALESCE(c2.id_configuration, '_CONSUMABLE_CATEGORY_ID_') ";
            requeteSQL += "FROM configurations c, ";
            requeteSQL += "produits_categories pc, ";
            requeteSQL += "produits p, ";
            requeteSQL += "produits_modifiers pm ";
            // The configuration ids tested come from SSConsommable.values(), inserted as text into
            // the query.
            requeteSQL += "LEFT JOIN (SELECT id_configuration, value FROM configurations WHERE id_configuration IN ( "+ SSConsommable.values() +")) c2 ";
            requeteSQL += "ON (p.id_produit = c2.value) ";

            // The category is read from the configuration value, and a product must also have a
            // modifiers row to be listed.
            requeteSQL += "WHERE c.id_configuration = '_CONSUMABLE_CATEGORY_ID_' ";
            requeteSQL += "AND c.value = pc.categorie_id ";
            requeteSQL += "AND pc.produit_id = p.id_produit ";
            requeteSQL += "AND p.id_produit = pm.produit_id ";
            requeteSQL += "ORDER BY pc.position ASC ";

            cursebr = base.rawQuery(requeteSQL, null);
            while(cursebr.moveToNext()) {
                SSConsommable consommable = new SSConsommable();
                consommable.setIdProduit(cursebr.getInt(0));
                consommable.setReference(cursebr.getString(1));
                consommable.setNom(cursebr.getString(2));
                consommable.setPrixTTC(cursebr.getDouble(3));
                consommable.setPrixTTCVae(cursebr.getDouble(4));
                consommable.setPrixHT(cursebr.getDouble(5));
                consommable.setPrixHTVae(cursebr.getDouble(6));
                consommable.setDeposit(cursebr.getDouble(7));
                consommable.setPicture(cursebr.getInt(8));
                consommable.setCustomPicture(cursebr.getInt(9));
                consommable.setType(cursebr.getString(10));
                consommables.add(consommable);
            }
        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error consommables : "+ex.getMessage());
        } finally {
            if (db != null) {
                if (cursebr != null)
                    cursebr.close();
                try { db.close(); } catch (Exception ex) { SSUtils.log("SSCarteDAO", "Error consommables : "+ex.getMessage()); }
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }
        return consommables;
    }

    public static List<SSProduit> crossSellings(Context ctx, String configuration)
    {
        // Lists the products of the category whose id is stored under the given configuration key,
        // sorted by product id.
        List<SSProduit> crossSellings = new ArrayList<>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase())
                SystemClock.sleep(100);

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            requeteSQL += "SELECT COALESCE(p.id_produit, 0), ";
            requeteSQL += "COALESCE(p.reference, ''), ";
            requeteSQL += "COALESCE(p.name, ''), ";
            requeteSQL += "COALESCE(p.description, ''), ";
            requeteSQL += "COALESCE(p.description_short, ''), ";
            // TTC prices come only from produits_modifiers here, with no fallback to produits.
            requeteSQL += "COALESCE(pm.price_ttc, 0.0), ";
            requeteSQL += "COALESCE(pm.price_ttc_vae, 0.0), ";
            requeteSQL += "COALESCE(p.price_ht, 0.0), ";
            requeteSQL += "COALESCE(p.price_ht_vae, 0.0), ";
            requeteSQL += "COALESCE(p.deposit, 0.0), ";
            requeteSQL += "COALESCE(p.has_payment_restrictions, 0), ";
            requeteSQL += "COALESCE(p.quantity, 0), ";
            requeteSQL += "COALESCE(p.link, ''), ";
            requeteSQL += "COALESCE(p.picture, 0), ";
            requeteSQL += "COALESCE(p.picture_custom, 0), ";
            requeteSQL += "COALESCE(m.id_macaron, 0), ";
            requeteSQL += "COALESCE(m.name, '') ";
            requeteSQL += "FROM configurations c, ";
            requeteSQL += "produits_categories pc, ";
            requeteSQL += "produits p, ";
            requeteSQL += "produits_modifiers pm ";
            requeteSQL += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            // The configuration key is a bound parameter; the products must also have a modifiers
            // row.
            requeteSQL += "WHERE c.id_configuration = ? ";
            requeteSQL += "AND c.value = pc.categorie_id ";
            requeteSQL += "AND pc.produit_id = p.id_produit ";
            requeteSQL += "AND p.id_produit = pm.produit_id ";
            requeteSQL += "ORDER BY p.id_produit ASC ";

            List<String> argsArray = new ArrayList<>();
            argsArray.add(configuration);

            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursebr = base.rawQuery(requeteSQL, args);
            while(cursebr.moveToNext()) {
                SSProduit produit = new SSProduit();
                produit.setIdProduit(cursebr.getInt(0));
                produit.setReference(cursebr.getString(1));
                produit.setNom(cursebr.getString(2));
                produit.setDescription(cursebr.getString(3));
                produit.setDescriptionShort(cursebr.getString(4));
                produit.setPrixTTC(cursebr.getDouble(5));
                produit.setPrixTTCVae(cursebr.getDouble(6));
                produit.setPrixHT(cursebr.getDouble(7));
                produit.setPrixHTVae(cursebr.getDouble(8));
                produit.setDeposit(cursebr.getDouble(9));
                produit.setHasPaymentRestrictions(cursebr.getInt(10) == 1);
                produit.setQuantity(cursebr.getInt(11));
                produit.setLink(cursebr.getString(12));
                produit.setPicture(cursebr.getInt(13));
                produit.setCustomPicture(cursebr.getInt(14));

                /*check if produit has a macaron*/
                int idMacaron = cursebr.getInt(15);
                // A macaron is attached only for a positive id.
                if (idMacaron > 0) {
                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(idMacaron);
                    macaron.setNom(cursebr.getString(16));
                    produit.setMacaron(macaron);
                }

                crossSellings.add(produit);
            }
        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error crossSellings : "+ex.getMessage());
        } finally {
            if (db != null) {
                if (cursebr != null)
                    cursebr.close();
                try { db.close(); } catch (Exception ex) { SSUtils.log("SSCarteDAO", "Error crossSellings : "+ex.getMessage()); }
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }
        return crossSellings;
    }

    public static List<SSAllergene> allergenes(Context ctx, int idProduit)
    {
        // With idProduit 0 every allergen is returned; otherwise only those linked to that
        // product.
        List<SSAllergene> allergenes = new ArrayList<SSAllergene>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase())
                SystemClock.sleep(100);

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            requeteSQL += "SELECT COALESCE(id_allergene, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(unicode, '') ";
            requeteSQL += "FROM allergenes ";
            // The glyph text comes from fonticons: a picto of "icon-7" matches the fonticons row
            // whose id is 7, and a picto with no match gives an empty string.
            requeteSQL += "LEFT JOIN fonticons ";  /*picto*/
            requeteSQL += "ON (picto = 'icon-' || id_fonticon) ";
            // The product filter and its bound argument are added together, so the query and its
            // arguments stay in step.
            if (idProduit != 0) {  /*produit allergen*/
                requeteSQL += "WHERE id_allergene IN ( ";
                requeteSQL += " SELECT allergene_id ";
                requeteSQL += " FROM produits_allergenes ";
                requeteSQL += " WHERE produit_id = ? ";
                requeteSQL += ") ";
            }
            requeteSQL += "ORDER BY id_allergene ASC ";

            if (idProduit != 0) {
                List<String> argsArray = new ArrayList<String>();
                argsArray.add(String.valueOf(idProduit));

                String[] args = new String[argsArray.size()];
                args = argsArray.toArray(args);

                cursebr = base.rawQuery(requeteSQL, args);
            } else {
                cursebr = base.rawQuery(requeteSQL, null);
            }
            while(cursebr.moveToNext()) {
                SSAllergene allergene = new SSAllergene();
                allergene.setIdAllergene(cursebr.getInt(0));
                allergene.setNom(cursebr.getString(1));
                // The unicode text from fonticons is stored as the allergen's picto.
                allergene.setPicto(cursebr.getString(2));
                allergenes.add(allergene);
            }
        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error allergene : "+ex.getMessage());
        } finally {
            if (db != null) {
                if (cursebr != null)
                    cursebr.close();
                try { db.close(); } catch (Exception ex) { SSUtils.log("SSCarteDAO", "Error allergene : "+ex.getMessage()); }
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }
        return allergenes;
    }

    public static List<SSIngredient> ingredientsInProduit(Context ctx, Integer idProduit, Integer colonne)
    {
        // Returns the ingredients of one block of a product, sorted by position.
        List<SSIngredient> ingredients = new ArrayList<SSIngredient>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase())
                SystemClock.sleep(100);

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL ;

            requeteSQL  = "SELECT COALESCE(id_ingredient, 0), ";
            requeteSQL += "COALESCE(name, '') ";
            requeteSQL += "FROM produits_ingredients, ";
            requeteSQL += "ingredients ";
            requeteSQL += "WHERE produit_id = ? ";
            // colonne 0 selects block_ingredient_1 and 1 selects block_ingredient_2, as
            // saveProduits stored them.
            requeteSQL += "AND colonne = ? ";
            requeteSQL += "AND ingredient_id = id_ingredient ";
            requeteSQL += "ORDER BY position ASC ";

            ArrayList<String> argsArray = new ArrayList<>();
            argsArray.add(String.valueOf(idProduit));
            argsArray.add(String.valueOf(colonne));

            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursebr = base.rawQuery(requeteSQL, args);
            while(cursebr.moveToNext()) {
                SSIngredient ingredient = new SSIngredient();
                ingredient.setIdIngredient(cursebr.getInt(0));
                ingredient.setNom(cursebr.getString(1));
                ingredients.add(ingredient);
            }
        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error ingredientsInProduit : "+ex.getMessage());
        } finally {
            if (db != null) {
                if (cursebr != null)
                    cursebr.close();
                try { db.close(); } catch (Exception ex) { SSUtils.log("SSCarteDAO", "Error ingredientsInProduit : "+ex.getMessage()); }
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }
        return ingredients;
    }


    /**
     * Returns active categories, each holding its visible products for the given day, hour, date
     * and channel, after tag, allergen, category and customer-group filters. Rows come sorted by
     * category position, then product position, and consecutive rows of the same category are
     * folded into one SSCategorie.
     */
    public static List<SSCategorie> produits(Context context, boolean essentiels, Boolean byDesire, List<SSTag> tags, List<SSAllergene> allergenes, List<String> categoriesId, int jour, int heure, Date date, boolean isVAE) {
        List<SSCategorie> categories = new ArrayList<>();
        SQLiteDatabase db;
        SSQueriesLibrary queriesLibrary = null;
        Cursor cursor = null;
        // Wait until the base is released by any other access
        while (!SSQueriesLibrary.lockBase()) {
            // The lock is taken before the try, so the finally below only runs once the lock is
            // held.
            SystemClock.sleep(100);
        }

        try {
            queriesLibrary = new SSQueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();

            // The catalogue flag switches the price source and adds either the print_if_no_store
            // filter or the modifiers join.
            boolean isDefaultCatalogue = SSGeolocation.shared().isDefaultCatalogue();

            String query = "SELECT COALESCE(c.id_categorie, 0), ";
            query += "COALESCE(c.name, ''), ";
            // heure of 1600 or more picks the dinner label, anything lower the lunch label.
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
            // The visibility defaults match those the filters use: 0 to 2359 for hours, 0.0 to
            // 3000000000.0 for dates in seconds.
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
            // produits_modifiers is only listed outside the default catalogue, matching the pm
            // columns selected above.
            if (!isDefaultCatalogue) {
                query += ", produits_modifiers pm ";
            }
            // The LEFT JOIN keeps products without a macaron, which then get id 0 and an empty
            // name.
            query += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            query += "WHERE c.active = 1 ";
            // A null byDesire adds no navigation filter; true keeps desire categories; false keeps
            // menu-active categories that are not by desire.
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
            // The only bound placeholder; the day is bound below while the other values are
            // written into the text.
            query += "AND pv.jour_id = ? ";
            // A product passes when the hour lies in its day window or visibility_display is 1.
            query += "AND ((COALESCE(pv.visibility_from, 0) <= " + heure + " AND COALESCE(pv.visibility_to, 2359) >= " + heure + ") OR COALESCE(pv.visibility_display, 0) == 1) ";

            // A product passes when the date, in epoch seconds, lies in its window or
            // display_outdated is 1.
            query += "AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 + ") OR COALESCE(p.display_outdated, 0) == 1) ";

            if (isDefaultCatalogue) {
                query += "AND p.print_if_no_store = 1 ";
            } else {
                query += "AND p.id_produit = pm.produit_id ";
                // Limits the results to express products when essentiels is set.
                if (essentiels) {
                    query += "AND pm.express_product = 1 ";
                }
            }

            // A product passes the VAE filter when enable_vae is 1 or preorder_type is 3, and the
            // other filter when enable_vad is 1 or preorder_type is 2.
            if (isVAE) {
                query += " AND ( p.enable_vae = 1 ";
                query += " OR p.preorder_type = 3 ) ";
            } else {
                query += " AND (p.enable_vad = 1 ";
                query += " OR p.preorder_type = 2 ) ";
            }

            if (essentiels && !isDefaultCatalogue) {
                query += "AND pm.express_product = 1 ";
            }

            // Products carrying any of the given tags are excluded; the ids are written into the
            // text as integers, for example "IN ( 4, 9 )".
            if (tags != null && tags.size() > 0) {
                query += "AND pc.produit_id NOT IN ( ";
                query += "SELECT produit_id ";
                query += "FROM produits_tags ";
                query += "WHERE tag_id IN ( ";
                for (SSTag tag : tags) {
                    query += String.valueOf(tag.getIdTag());
                    // The separator follows every tag except the one found at the last index.
                    if (tags.indexOf(tag) < tags.size() - 1) {
                        query += ", ";
                    }
                }
                query += ") ";
                query += ") ";
            }

            // Products linked to any of the given allergens are excluded the same way.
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

            // Category ids are written into the query exactly as given, comma-separated, with no
            // binding.
            if (categoriesId != null && categoriesId.size() > 0) {
                query += "AND c.id_categorie IN ( ";
                int categoryIndex = 0;
                for (String categoryId : categoriesId) {
                    query += categoryId;
                    if (categoryIndex < categoriesId.size() - 1) {
                        query += ", ";
                    }
                    categoryIndex++;
                }
                query += ") ";
            }

            // Only products linked to one of the current customer groups from SSGeolocation are
            // kept.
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
            // Sorting by category position first keeps each category's rows together for the
            // folding loop.
            query += "ORDER BY c.position ASC, ";
            query += "pc.position ASC ";

            ArrayList<String> args = new ArrayList<>();
            // Only the day is bound; it fills the single placeholder.
            args.add(String.valueOf(jour));
            String[] arrArgs = new String[args.size()];
            arrArgs = args.toArray(arrArgs);

            cursor = db.rawQuery(query, arrArgs);
            // Category ids come from an inner join, so starting at 0 makes the first row open a
            // new category.
            int currentCategoryId = 0;
            SSCategorie categorie;
            SSProduit produit;

            while (cursor.moveToNext()) {
                int idCategorie = cursor.getInt(0);
                if (idCategorie != currentCategoryId) {
                    categorie = new SSCategorie();
                    categorie.setIdCategorie(idCategorie);
                    categorie.setNom(cursor.getString(1));
                    categorie.setLabel(cursor.getString(2));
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
                // Stored seconds are turned back into milliseconds for Date, for example
                // 1700000000 becomes 1700000000000.
                produit.setDateFrom(new Date(cursor.getLong(19) * 1000));
                produit.setDateTo(new Date(cursor.getLong(20) * 1000));
                produit.setVisibiliteMessage(cursor.getString(21));

                try {
                    // preorder_type indexes the enum's values(); an index outside the range is
                    // logged and the product keeps its default type.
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

                // The stored text is parsed only when non-empty; invalid JSON is logged and the
                // product keeps no nutritional data.
                String nutritional = cursor.getString(31);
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
                if (idMacaron > 0) {
                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(idMacaron);
                    macaron.setNom(cursor.getString(35));
                    produit.setMacaron(macaron);
                }

                // Each product goes into the category opened most recently, which the ordering
                // guarantees is its own.
                categories.get(categories.size() - 1).getProduits().add(produit);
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return categories;
    }

    public static List<SSProduit> produits(Context context) {
        // Returns the link and picture of every stored product, with no filter or order.
        List<SSProduit> produits = new ArrayList<>();
        SQLiteDatabase db;
        SSQueriesLibrary queriesLibrary = null;
        Cursor cursor = null;
        // Wait until the base is released by any other access
        while (!SSQueriesLibrary.lockBase()) {
            // The lock is taken before the try, as in the other produits method.
            SystemClock.sleep(100);
        }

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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return produits;
    }


    //------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------

    public static SSProduit produit(Context context, int idProduit, int idJour, int heureOrder, Date dateOrder) {
        // Returns the product only when it is visible for the given day, hour and date; otherwise
        // null.
        SSProduit produit = null;

        SSQueriesLibrary sqlHelper = null;
        Cursor cursor = null;
        try {
            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            sqlHelper = new SSQueriesLibrary(context);
            SQLiteDatabase db = sqlHelper.getWritableDatabase();

            SSGeolocation sharedGeoloc = SSGeolocation.shared();
            // The catalogue flag picks the price source and the extra filter, as in produits(...).
            boolean isDefaultCatalogue = sharedGeoloc.isDefaultCatalogue();

            String requeteSQL = "SELECT COALESCE(p.id_produit, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.reference, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.name, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.description, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.description_short, ''), ";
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
            requeteSQL = requeteSQL + "COALESCE(pv.visibility_to, 2359), ";
            requeteSQL = requeteSQL + "COALESCE(p.visibility_from, 0.0), ";
            requeteSQL = requeteSQL + "COALESCE(p.visibility_to, 3000000000.0), ";
            requeteSQL = requeteSQL + "COALESCE(p.visibility_message, ''), ";
            requeteSQL = requeteSQL + "COALESCE(p.preorder_type, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.enable_vae, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.enable_vad, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.picture, 0), ";
            requeteSQL = requeteSQL + "COALESCE(p.picture_custom, 0), ";
            // The default category id written by saveProduits into default_categorie_id.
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
            requeteSQL = requeteSQL + "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            // Bound first, with idProduit; the day fills the second placeholder.
            requeteSQL = requeteSQL + "WHERE p.id_produit = ? ";
            requeteSQL = requeteSQL + "AND p.id_produit = pv.produit_id ";
            requeteSQL = requeteSQL + "AND pv.jour_id = ? ";
            // Same hour-window test as produits(...), with visibility_display as the override.
            requeteSQL = requeteSQL + "AND ((COALESCE(pv.visibility_from, 0) <= " + String.valueOf(heureOrder) + " AND COALESCE(pv.visibility_to, 2359) >= " + String.valueOf(heureOrder) + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
            // Same date-window test, with display_outdated as the override.
            requeteSQL = requeteSQL + "AND ((COALESCE(p.visibility_from, 0) <= " + String.valueOf(dateOrder.getTime() / 1000) + " AND COALESCE(p.visibility_to, 3000000000) >= " + String.valueOf(dateOrder.getTime() / 1000) + ") OR COALESCE(p.display_outdated, 0) == 1) ";
            if (isDefaultCatalogue) {
                requeteSQL = requeteSQL + "AND p.print_if_no_store = 1 ";
            } else {
                requeteSQL = requeteSQL + "AND p.id_produit = pm.produit_id ";
            }

            ArrayList<String> argsList = new ArrayList<String>();
            argsList.add(String.valueOf(idProduit));
            argsList.add(String.valueOf(idJour));

            String[] selectionArgs = new String[argsList.size()];
            selectionArgs = argsList.toArray(selectionArgs);

            cursor = db.rawQuery(requeteSQL, selectionArgs);

            // The visibility join gives at most one row per stored day entry; if several match,
            // the last one is returned.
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
                // Seconds times 1000 gives the milliseconds Date expects.
                produit.setDateFrom(new Date(cursor.getLong(15) * (long) 1000));
                produit.setDateTo(new Date(cursor.getLong(16) * (long) 1000));
                produit.setVisibiliteMessage(cursor.getString(17));
                try {
                    // An out-of-range preorder value is logged and the product keeps its default
                    // type.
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
                // An empty or null nutritional text leaves the field unset.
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
                if (cursor != null) {
                    cursor.close();
                }

                try {
                    sqlHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error produit : " + e.getMessage());
                }
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return produit;
    }

    public static HashMap<String, SSProduit> produitsWithIds(Context context, JSONArray aIdsProduits, boolean hideAccompagnements) {
        // Maps each found product id, as text, to its product; ids with no stored product are
        // simply absent.
        HashMap<String, SSProduit> hProduits = new HashMap<String, SSProduit>();

        SSQueriesLibrary sqlHelper = null;
        Cursor cursor = null;
        try {
            // Waits for the shared lock.
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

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
            // The default category name is joined in for setNomCategorieDefault.
            requeteSQL.append("LEFT JOIN categories c ON (p.default_categorie_id = c.id_categorie) ");
            requeteSQL.append("WHERE p.id_produit IN (");
            // One placeholder per requested id: three ids give "IN (?, ?, ?)".
            for (int i = 0; i < aIdsProduits.length(); i++) {
                requeteSQL.append("?");
                if (i < aIdsProduits.length() - 1) {
                    requeteSQL.append(", ");
                }
            }
            requeteSQL.append(") ");
            // When set, products of the consumables category, found through the
            // _CONSUMABLE_CATEGORY_ID_ configuration, are left out.
            if (hideAccompagnements) {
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
                // The ids are bound in array order, matching the placeholders written above.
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

                // The key is the integer id as text, so "007" in the request would come back under
                // "7".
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return hProduits;
    }

    /**
     * Same lookup with consumables kept.
     */
    public static HashMap<String, SSProduit> produitsWithIds(Context context, JSONArray aIdsProduits) {
        return produitsWithIds(context, aIdsProduits, false);
    }

    public static HashMap<Integer, Boolean> produitsRestrictionsWithIds(Context context, List<String> idsProduits) {

        // Maps each payment id that restricts any of the given products to its force_if_empty
        // flag.
        HashMap<Integer, Boolean> restrictions = new HashMap<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()){
                SystemClock.sleep(100);
            }


            salledeRead = new SSQueriesLibrary(context);
            db = salledeRead.getWritableDatabase();

            StringBuilder requeteSQL = new StringBuilder();

            requeteSQL.append("SELECT paiement_id, ");
            // The minimum across products makes a payment forced only when every matching row has
            // 1: products A with 1 and B with 0 for payment 5 give false.
            requeteSQL.append("MIN(COALESCE(force_if_empty, 0)) ");
            requeteSQL.append("FROM produits_paiements ");
            requeteSQL.append("WHERE produit_id IN (");
            // One placeholder per product id, filled from the list in the same order.
            for (int i = 0; i < idsProduits.size(); i++) {
                requeteSQL.append("?");

                if (i < idsProduits.size() - 1) {
                    requeteSQL.append(", ");
                }
            }
            requeteSQL.append(") ");
            // Grouping gives one row, and so one map entry, per payment id.
            requeteSQL.append("GROUP BY paiement_id ");

            // Product ids are bound as text parameters
            String[] args = idsProduits.toArray(new String[0]);

            cursor = db.rawQuery(requeteSQL.toString(), args);

            while (cursor.moveToNext()) {

                int paiement_id = cursor.getInt(0);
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return restrictions;
    }

    public static List<Boolean> produitsRestrictionsWithIds(Context context, JSONArray idsProduits, String classPaiement) {

        // Returns one flag per restriction row whose payment provider equals classPaiement and
        // whose product is among the ids; the list is empty when none match.
        List<Boolean> restrictions = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()){
                SystemClock.sleep(100);
            }


            salledeRead = new SSQueriesLibrary(context);
            db = salledeRead.getWritableDatabase();

            StringBuilder requeteSQL = new StringBuilder();

            requeteSQL.append("SELECT COALESCE(force_if_empty, 0) ");
            requeteSQL.append("FROM paiements p, ");
            requeteSQL.append("produits_paiements pp ");
            // The provider is the first placeholder, so classPaiement is bound before the product
            // ids.
            requeteSQL.append("WHERE p.provider = ? ");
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
            argsArray.add(classPaiement);
            for (int i = 0; i < idsProduits.length(); i++) {
                argsArray.add(idsProduits.getString(i));
            }

            String[] args = new String[argsArray.size()];

            args = argsArray.toArray(args);

            cursor = db.rawQuery(requeteSQL.toString(), args);

            while (cursor.moveToNext()) {

                // Each flag is true only when the stored force_if_empty is 1.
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return restrictions;
    }

    /**
     * Returns the active categories, of the requested navigation type, that hold at least one
     * product passing the same day, hour, date, channel, tag, allergen and group filters as
     * produits(...). Unlike produits(...), every filter value except the hour and date is bound as
     * a parameter.
     */
    public static List<SSCategorie> categories(Context context, boolean essentiels, boolean byDesire, JSONArray tags, JSONArray allergenes, int jour, int heure, Date date, boolean vae) {
        // The outer try catches any Throwable and passes it to rethrow$, which throws it
        // unchanged; exceptions are already handled by the inner catch below.
        try {

            List<SSCategorie> categories = new ArrayList<>();

            SQLiteDatabase db = null;
            Cursor cursor = null;
            SSQueriesLibrary salledeRead = null;

            try {

                // Waits for the shared lock.
                while(!SSQueriesLibrary.lockBase()){
                    SystemClock.sleep(100);
                }


                salledeRead = new SSQueriesLibrary(context);
                db = salledeRead.getWritableDatabase();

                boolean isDefaultCatalogue = SSGeolocation.shared().isDefaultCatalogue();

                List<String> argsArray = new ArrayList<>();
                // The day is bound first because its placeholder appears first in the subquery;
                // tags, allergens and groups are appended after it in the same order as their
                // placeholders.
                argsArray.add(String.valueOf(jour));

                String requeteSQL = "SELECT COALESCE(id_categorie, 0), ";
                requeteSQL += "COALESCE(name, ''), ";
                requeteSQL += "COALESCE(picture, 0) ";
                requeteSQL += "FROM categories ";
                requeteSQL += "WHERE active = 1 ";
                // byDesire is a primitive here, so one of the two navigation filters is always
                // applied.
                if (byDesire) {
                    requeteSQL += " AND is_navigation_by_desire = 1 ";
                } else {
                    requeteSQL += "AND active_menu = 1 ";
                    requeteSQL += " AND is_navigation_by_desire = 0 ";
                }
                // A category qualifies when the subquery finds at least one matching product in
                // it.
                requeteSQL += "AND id_categorie IN ( ";
                requeteSQL += " SELECT pc.categorie_id ";
                requeteSQL += " FROM produits_categories pc, ";
                requeteSQL += " produits p, ";
                requeteSQL += " produits_visibilites pv ";
                if (!isDefaultCatalogue) {
                    requeteSQL += ", produits_modifiers pm ";
                }
                requeteSQL += " WHERE pc.produit_id = p.id_produit ";
                requeteSQL += " AND p.id_produit = pv.produit_id ";
                requeteSQL += " AND pv.jour_id = ? ";
                // Same hour-window test as the product readers, with visibility_display as the
                // override.
                requeteSQL += " AND ((COALESCE(pv.visibility_from, 0) <= "+heure+" AND COALESCE(pv.visibility_to, 2359) >= "+heure+") OR COALESCE(pv.visibility_display, 0) == 1) ";
                // Same date-window test, with display_outdated as the override.
                requeteSQL += " AND ((COALESCE(p.visibility_from, 0) <= "+(date.getTime() / 1000)+" AND COALESCE(p.visibility_to, 3000000000) >= "+(date.getTime() / 1000)+") OR COALESCE(p.display_outdated, 0) == 1) ";
                if (isDefaultCatalogue) {
                    requeteSQL += " AND p.print_if_no_store = 1 ";
                } else {
                    requeteSQL += " AND p.id_produit = pm.produit_id ";

                    if (essentiels) {
                        requeteSQL += " AND pm.express_product = 1 ";
                    }
                }

                // Same channel rule as produits(...): preorder_type 3 passes the VAE filter and 2
                // the other one.
                if (vae) {
                    requeteSQL += " AND ( p.enable_vae = 1 ";
                    requeteSQL += " OR p.preorder_type = 3 ) ";
                } else {
                    requeteSQL += " AND (p.enable_vad = 1 ";
                    requeteSQL += " OR p.preorder_type = 2 ) ";
                }

                if (tags != null && tags.length() > 0) {

                    requeteSQL += " AND pc.produit_id NOT IN ( ";

                    requeteSQL += "  SELECT produit_id ";
                    requeteSQL += "  FROM produits_tags ";
                    requeteSQL += "  WHERE tag_id IN ( ";

                    // One placeholder per tag, each added to the arguments right away, so the two
                    // stay aligned: two tags give "?, ?".
                    for (int t = 0; t < tags.length(); t++) {
                        requeteSQL += (t > 0) ? ", ?" : "?";
                        argsArray.add(tags.getString(t));
                    }

                    requeteSQL += "  ) ";
                    requeteSQL += " ) ";
                }

                if (allergenes != null && allergenes.length() > 0) {

                    requeteSQL += " AND pc.produit_id NOT IN ( ";

                    requeteSQL += "  SELECT produit_id ";
                    requeteSQL += "  FROM produits_allergenes ";
                    requeteSQL += "  WHERE allergene_id IN ( ";

                    // Allergen ids are bound the same way, after the tags.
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
                int i = 0;
                List<String> groupes = SSGeolocation.shared().getGroupes();
                for (String groupe : groupes) {
                    // Group ids from SSGeolocation are bound too, after the allergens.
                    requeteSQL += "?";
                    argsArray.add(groupe);

                    if (i < groupes.size() - 1) {
                        requeteSQL += ", ";
                    }
                    i++;
                }
                requeteSQL += " ) ";
                requeteSQL += ") ";
                // The three closing parentheses end the group IN, the product IN and the category
                // IN, in that order.
                requeteSQL += ") ";
                // Categories come back sorted by their stored position.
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
                // Releases the lock.
                SSQueriesLibrary.baseIsLocked = false;
            }

            return categories;
        } catch (Throwable thrown) {
            // rethrow$ never returns, so this throw only lets the method end without a return
            // value; the caught Throwable propagates as is.
            throw rethrow$(thrown);
        }
    }

    public static List<SSCategorie> categories(Context context) {

        // Returns every stored category, active or not, without ordering.
        List<SSCategorie> categories = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()){
                SystemClock.sleep(100);
            }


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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return categories;
    }

    public static String categorieShortName(Context context, int idCategorie) {

        // Returns an empty string when the category is not found.
        String shortName = "";

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SSQueriesLibrary salledeRead = null;

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()){
                SystemClock.sleep(100);
            }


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

            while (cursor.moveToNext()) {
                shortName = cursor.getString(0);
                // An empty short name falls back to the full name.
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return shortName;
    }


    public static boolean categorieByDesire(Context pContext, String pIdCategorie){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        // Returns false when the category is missing or the query fails.
        boolean vByDesire = false;

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            vQl = new SSQueriesLibrary(pContext);
            SQLiteDatabase vBase = vQl.getWritableDatabase();

            String vRequeteSql = "SELECT COALESCE(is_navigation_by_desire, 0) ";
            vRequeteSql += "FROM categories ";
            vRequeteSql += "WHERE id_categorie = ? ";

            List<String> vListParams = new ArrayList<>();
            // The id is bound as given, as text.
            vListParams.add(pIdCategorie);
            String[] vParams = new String[vListParams.size()];
            vParams = vListParams.toArray(vParams);

            vCursor = vBase.rawQuery(vRequeteSql, vParams);

            while(vCursor.moveToNext()){
                vByDesire = (vCursor.getInt(0) == 1);
            }

        }catch (Exception e){
            SSUtils.log("SSCarteDAO", "Error categorieByDesire : " + e.getMessage());
        }finally {
            if(vQl != null){
                if (vCursor != null)
                    vCursor.close();
                try{
                    vQl.close();
                }catch (Exception e){
                    SSUtils.log("SSCarteDAO", "Error categorieByDesire : " + e.getMessage());
                }
            }
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vByDesire;
    }

    public static boolean isActiveCrossSelling (Context pContext, int pIdProduit){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        // Returns false when the product is missing or the query fails.
        boolean vActiveCrossSelling = false;

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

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
                // Only a stored 1 counts as active; saveProduits writes "1" or "0".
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vActiveCrossSelling;
    }

    public static String idCategorie(Context pContext, String pLink){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        // Returns an empty string when no category has this link.
        String vId = "";

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            vQl = new SSQueriesLibrary(pContext);
            SQLiteDatabase vBase = vQl.getWritableDatabase();

            String vRequeteSql = "SELECT COALESCE(id_categorie, '') ";
            vRequeteSql += "FROM categories ";
            // Looks the category up by the link_rewrite value that saveCategories stored in link;
            // if several share a link, the last row read wins.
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vId;
    }

    public static JSONArray visibilites(Context pContext, int pIdProduit){

        SSQueriesLibrary vQl = null;
        Cursor vCursor = null;
        // Returns one JSON object per stored day entry of the product, sorted by day; the array is
        // empty when none exist.
        JSONArray vArray = new JSONArray();

        try {

            // Waits for the shared lock.
            while(!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            vQl = new SSQueriesLibrary(pContext);
            SQLiteDatabase vBase = vQl.getWritableDatabase();

            String vRequeteSql = "SELECT COALESCE(jour_id, 0), ";
            vRequeteSql += "COALESCE(visibility_from, 0), ";
            // Missing times fall back to 0 and 2359, the same bounds the readers use.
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
                // Keys are jour_id, visibility_from and visibility_to, with the four-digit times
                // produced by saveProduits, for example 1130.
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
            // Releases the lock.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return vArray;
    }

    /**
     * Throws the given Throwable unchanged, checked or not; the return type only lets callers write
     * "throw rethrow$(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so it cannot fail; because the method
        // declares throws T, a checked Throwable passes through without being declared by the
        // caller.
        throw (T) thrown;
    }
}
