/*
 * Caches CMS content that arrives as JSON arrays in the local SQLite database, and reads it back
 * as model objects. Each save method takes the shared lock by polling SSQueriesLibrary.lockBase()
 * every 100 ms and opens a writable connection. Inside one BEGIN/COMMIT it empties its tables and
 * re-inserts the entries that pass its checks. Each read method takes the same lock, runs one
 * query whose COALESCE calls supply defaults, and maps cursor rows to models; both kinds release
 * the cursor, the connection and SSQueriesLibrary.baseIsLocked in finally and log exceptions
 * instead of throwing them. The readers depend on encodings the savers choose: dates as epoch
 * seconds, daily windows as HHmm integers, weekdays as 0 to 6, and id lists wrapped in commas for
 * LIKE matching, with ids such as banner groups or flags resolved through the configurations
 * table.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.ixdavan.common.models.carte.SSVisibilite;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSBanniere;
import com.ixdavan.common.models.cms.SSFlag;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.models.cms.SSJob;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTemoignage;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.models.cms.SSVideo;
import com.ixdavan.common.models.cms.SSWidget;
import com.ixdavan.common.models.commons.SSMenuItem;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so all state shared between calls lives in the database and
 * in the lock flag of SSQueriesLibrary.
 */
public class SSCmsDAO {
    
     /**
      * Replaces the whole jobs table with the valid entries of the array. A null or empty array
      * returns at once, so an empty answer leaves the cached jobs in place instead of clearing
      * them.
      */
     public static void saveJobs(Context context, JSONArray jobs) {
    
        if (jobs != null && jobs.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
                
                // Polls every 100 ms until lockBase() grants the shared lock, with no timeout, so
                // the call blocks for as long as another method holds it. The finally block below
                // sets baseIsLocked back to false, and that is what lets the next waiter through.
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                // The DELETE and every INSERT run in one explicit transaction that ends at the
                // COMMIT below, so the new rows are written together.
                queriesLibrary.execSQL("BEGIN;");
                
                // Clears the table before inserting, so it ends up holding exactly the valid
                // entries of this array; a job missing from the array disappears from the cache.
                String query = "DELETE FROM jobs";
                queriesLibrary.execSQL(query);
                
                // Four placeholders, bound in the order id_job, name, description, icone. The
                // argument list built below must follow that same order.
                String reqSQL = "INSERT INTO jobs (";
                reqSQL += "id_job, ";
                reqSQL += "name, ";
                reqSQL += "description, ";
                reqSQL += "icone ";
                reqSQL += ") VALUES (?, ?, ?, ?) ";
                JSONObject job = null;
                // Walks indices 0 to length-1. An element that is not a JSON object is printed and
                // skipped, and the rest of the batch goes on.
                for (Integer i = 0 ; i <= jobs.length() - 1 ; i++) {
                    job = null;
                    try {         
                        job = jobs.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (job != null) {

                        // id_job and name are read with the nullable getter and decide whether the
                        // row is written. description uses the plain getter. The JSON key icon
                        // feeds the icone column, which jobs() later joins to fonticons.
                        Integer idJob = SSJSONUtils.getNullableIntegerValue(job, "id_job");
                        String name = SSJSONUtils.getNullableStringValue(job, "name");
                        String description = SSJSONUtils.getStringValue(job, "description");
                        String icone = SSJSONUtils.getNullableStringValue(job, "icon");
                        
                        if (idJob != null && name != null) {
                        
                            List<String> argsArray = new ArrayList<String>();
                            // Every value is bound as text, e.g. id_job 12 is bound as "12".
                            argsArray.add(String.valueOf(idJob));
                            argsArray.add(name);
                            argsArray.add(description);
                            argsArray.add(icone);
                            String[] args = new String[argsArray.size()];
                            args = argsArray.toArray(args);
                            queriesLibrary.execSQL(reqSQL, args);
                        
                        }
                    }
                }
                
                queriesLibrary.execSQL("COMMIT;");
                System.out.println("saveJobs");
                
            } catch (Exception e) {
               // Any exception after BEGIN ends up here and is only logged. The method returns
               // normally either way.
               SSUtils.log("SSShopDAO", "Error while saveJobs : " + e.getMessage()); 
            } finally {
                // cnx is null only if the lock wait or the constructor threw. Closing is wrapped
                // in its own try so that a close error is logged and does not skip the unlock
                // below.
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                         SSUtils.log("SSShopDAO", "Error while saveJobs : " + e.getMessage());
                    }
                }
                // Runs on every path, including failures, so this method does not leave the lock
                // held when it returns.
                SSQueriesLibrary.baseIsLocked = false;
            }
            
        }
    }
     
    /**
     * Replaces the videos table with the array's entries. An entry is kept only when id_video,
     * slug and orientation are all present. A null or empty array leaves the table untouched.
     */
    public static void saveVideos(Context context, JSONArray videos) {
        
        if (videos != null && videos.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
            
                // Same 100 ms lock wait as the other methods. The finally block releases the lock.
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }

                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase base = cnx.getWritableDatabase();

                base.execSQL("BEGIN;");

                String query = "DELETE FROM videos";
                // Clears the table first, so videos left out of the new array are dropped.
                base.execSQL(query);
                
                // Three placeholders, bound in the order id_video, slug, orientation.
                String reqSQL = "INSERT INTO videos (";
                reqSQL += "id_video, ";
                reqSQL += "slug, ";
                reqSQL += "orientation ";
                reqSQL += ") VALUES (?, ?, ?) ";
                JSONObject video = null;
                // Skips an element that is not a JSON object after printing the error.
                for (Integer i = 0 ; i <= videos.length() - 1 ; i++) {
                    video = null;
                    try {         
                        video = videos.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (video != null) {

                        Integer idVideo = SSJSONUtils.getNullableIntegerValue(video, "id_video");
                        String slug = SSJSONUtils.getNullableStringValue(video, "slug");
                        // orientation is read as an Integer and bound through String.valueOf, e.g.
                        // 1 becomes "1". A missing orientation drops the whole video.
                        Integer orientation = SSJSONUtils.getNullableIntegerValue(video, "orientation");
                        
                        if (idVideo != null && slug != null && orientation != null) {
                        
                            List<String> argsArray = new ArrayList<String>();
                            argsArray.add(String.valueOf(idVideo));
                            argsArray.add(String.valueOf(slug));
                            argsArray.add(String.valueOf(orientation));
                            String[] args = new String[argsArray.size()];
                            args = argsArray.toArray(args);
                            base.execSQL(reqSQL, args);
                        
                        }

                    }
                }

                // Ends the transaction that BEGIN opened. Readers see the new rows once they next
                // take the lock.
                base.execSQL("COMMIT;");
                System.out.println("saveVideos");
            
            } catch (Exception e) {
                SSUtils.log("SSCMSDAO", "Error while saveVideos : " + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSCMSDAO", "Error while saveVideos : " + e.getMessage());
                    }
                }
                // Releases the shared lock on success and on failure alike.
                SSQueriesLibrary.baseIsLocked = false;
            }
            
        }
    }
    
    /**
     * Rebuilds the bannieres table and the per-day windows in bannieres_visibilites from one
     * array, in one transaction. Only entries marked active and app that carry an id_banner are
     * stored, and both passes below apply the same test. A null or empty array does nothing.
     */
    public static void saveBannieres(Context context, JSONArray bannieres) {
        
        if (bannieres != null && bannieres.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                // Empties the child table first and refills it in the second pass, so no
                // visibility row outlives its banner.
                String query = "DELETE FROM bannieres_visibilites";
                queriesLibrary.execSQL(query);
                
                query = "DELETE FROM bannieres";
                queriesLibrary.execSQL(query);
                
                // 26 columns and 26 placeholders. The values are appended below strictly in this
                // column order, so a new column needs its name here, one more ?, and its value at
                // the matching spot in argsArray.
                String reqSQL = "INSERT INTO bannieres (";
                reqSQL += "id_banniere, ";
                reqSQL += "banniere_groupe_id, ";
                reqSQL += "link, ";
                reqSQL += "link_text, ";
                reqSQL += "legende, ";
                reqSQL += "description, ";
                reqSQL += "picture, ";
                reqSQL += "picture_landscape, ";
                reqSQL += "id_push_campaign, ";
                reqSQL += "name_campaign, ";
                reqSQL += "name_design, ";
                reqSQL += "location_design, ";
                reqSQL += "discount, ";
                reqSQL += "vae, ";
                reqSQL += "vad, ";
                reqSQL += "nb_rows, ";
                reqSQL += "customer_groupes, ";
                reqSQL += "all_stores, ";
                reqSQL += "show_if_no_store, ";
                reqSQL += "visibility_from, ";
                reqSQL += "visibility_to, ";
                reqSQL += "stores, ";
                reqSQL += "mode_display, ";
                reqSQL += "product_id, ";
                reqSQL += "nbr_visibility_day, ";
                reqSQL += "position ";
                reqSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                
                JSONObject banniere;
                // These working variables are reused across iterations, and each is reassigned
                // before use for an accepted banner.
                Integer idBanniere = null, idBannieresGroupe = null;
                String link = null, linkText = null, legende = null, description = null;
                String idPushCampaign = null, nameCampaign = null, nameDesign = null, locationDesign = null, discount = null;
                Integer picturePortrait = null, pictureApp = null;
                Boolean isVAE = null, isVAD = null, isAllStores = null, isShowIfNoStore = null;
                Boolean isActive = null, isApp = null;
                Integer nbRows = null;
                JSONArray groupes = null;
                Double dateDébut = null, dateFin = null;
                JSONArray stores = null;
                List<String> argsArray ;
                String[] args;
                
                for (int i = 0; i < bannieres.length(); i++) {
                    
                    // getJSONObject throws when an element is not an object. Unlike saveJobs,
                    // which skips such elements, this ends the whole save through the outer catch.
                    banniere = bannieres.getJSONObject(i);
                    if (banniere != null) {
                        
                        isActive = SSJSONUtils.getBooleanValue(banniere, "active");
                        isApp = SSJSONUtils.getBooleanValue(banniere, "app");
                        idBanniere = SSJSONUtils.getNullableIntegerValue(banniere, "id_banner");
                        
                        // An entry that fails this test gets no banner row. Because the second
                        // pass repeats the same test, it gets no visibility rows either.
                        if (isActive && isApp && idBanniere != null) {
                            
                            argsArray = new ArrayList<String>();
                            argsArray.add(String.valueOf(idBanniere));
                            // id_banner_group becomes banniere_groupe_id, which splashscreens()
                            // and tutoriels() match against a configurations value.
                            idBannieresGroupe = SSJSONUtils.getIntValue(banniere, "id_banner_group");
                            argsArray.add(String.valueOf(idBannieresGroupe));
                            link = SSJSONUtils.getStringValue(banniere, "link");
                            argsArray.add(link);
                            linkText = SSJSONUtils.getStringValue(banniere, "link_text");
                            argsArray.add(linkText);
                            legende = SSJSONUtils.getStringValue(banniere, "legend");
                            argsArray.add(legende);
                            description = SSJSONUtils.getStringValue(banniere, "description");
                            argsArray.add(description);
                            // picture_portrait fills the picture column and picture_apps fills
                            // picture_landscape, following the column order above. splashscreens()
                            // reads picture and bannieres() reads picture_landscape.
                            picturePortrait = SSJSONUtils.getIntValue(banniere, "picture_portrait");
                            argsArray.add(String.valueOf(picturePortrait));
                            pictureApp = SSJSONUtils.getIntValue(banniere, "picture_apps");
                            argsArray.add(String.valueOf(pictureApp));
                            idPushCampaign = SSJSONUtils.getStringValue(banniere, "id_push_campaign");
                            argsArray.add(idPushCampaign);
                            nameCampaign = SSJSONUtils.getStringValue(banniere, "name_campaign");
                            argsArray.add(nameCampaign);
                            nameDesign = SSJSONUtils.getStringValue(banniere, "name_design");
                            argsArray.add(nameDesign);
                            locationDesign = SSJSONUtils.getStringValue(banniere, "location_design");
                            argsArray.add(locationDesign);
                            discount = SSJSONUtils.getStringValue(banniere, "discount");
                            argsArray.add(discount);
                            isVAE = SSJSONUtils.getBooleanValue(banniere, "vae");
                            // Booleans are stored as "1" or "0", and a null from the getter counts
                            // as false. This matches the = 1 filters in bannieres().
                            argsArray.add((isVAE != null && isVAE ? "1" : "0"));
                            isVAD = SSJSONUtils.getBooleanValue(banniere, "vad");
                            argsArray.add((isVAD != null && isVAD ? "1" : "0"));
                            // size_apps is stored as nb_rows.
                            nbRows = SSJSONUtils.getIntValue(banniere, "size_apps");
                            argsArray.add(String.valueOf(nbRows));
                            // Builds a list wrapped in commas, e.g. groups [3, 17] give ",3,17,".
                            // The commas at both ends let readers match one id with LIKE
                            // '%,'||id||',%', so 7 matches ",7," but not the 17 inside ",17,". No
                            // groups stores "", which the readers treat as visible to every user.
                            groupes = SSJSONUtils.getJSONArray(banniere, "customer_group");
                            if (groupes != null && groupes.length() > 0) {
                                StringBuilder buffer = new StringBuilder();
                                buffer.append(",");
                                for (int j = 0 ; j < groupes.length() ; j++) {
                                    if (j > 0) {
                                        buffer.append(",");
                                    }
                                    buffer.append(groupes.getString(j));
                                }
                                buffer.append(",");
                                argsArray.add(buffer.toString());
                            } else {
                                argsArray.add("");
                            }
                            isAllStores = SSJSONUtils.getBooleanValue(banniere, "all_store");
                            argsArray.add((isAllStores != null && isAllStores ? "1" : "0"));
                            isShowIfNoStore = SSJSONUtils.getBooleanValue(banniere, "show_if_no_store");
                            argsArray.add((isShowIfNoStore != null && isShowIfNoStore ? "1" : "0"));
                            // Dates are stored as epoch seconds held in a double, e.g. a parse
                            // giving 1234567890500 ms yields 1234567890.5. The value must stay in
                            // seconds, because the readers compare it with Date.getTime()/1000.
                            String dateDébutString = SSJSONUtils.getStringValue(banniere, "from");
                            if (dateDébutString.length() > 0) {
                                Date dateDébutDate = SSFormatters.date(context, dateDébutString, SSFormattersTemplate.yyyyMMddHHmmss);
                                dateDébut = (dateDébutDate.getTime() / (double)1000);
                                argsArray.add(String.valueOf(dateDébut));
                            } else {
                                // An empty start date stores 0.0, so the banner counts as visible
                                // from the epoch onward.
                                argsArray.add("0.0");
                            }
                            String dateFinString = SSJSONUtils.getStringValue(banniere, "to");
                            if (dateFinString.length() > 0) {
                                Date dateFinDate = SSFormatters.date(context, dateFinString, SSFormattersTemplate.yyyyMMddHHmmss);
                                dateFin = (dateFinDate.getTime() / (double)1000);
                                argsArray.add(String.valueOf(dateFin));
                            } else {
                                // An empty end date becomes 3000000000.0 seconds. This is the same
                                // open upper bound the readers use in COALESCE(b.visibility_to,
                                // 3000000000).
                                argsArray.add("3000000000.0");
                            }
                            // Store ids use the same comma encoding as customer groups, e.g. [5,
                            // 12] becomes ",5,12,". bannieres() matches it with LIKE against the
                            // current store id. An empty or missing list stores "".
                            stores = SSJSONUtils.getJSONArray(banniere, "stores");
                            if (stores != null && stores.length()> 0) {
                                StringBuilder buffer = new StringBuilder();
                                buffer.append(",");
                                for (int j = 0 ; j < stores.length() ; j++) {
                                    if (j> 0) {
                                        buffer.append(",");
                                    }
                                    buffer.append(stores.getString(j));
                                }
                                buffer.append(",");
                                argsArray.add(buffer.toString());
                                
                            } else {
                                argsArray.add("");
                            }
                            // The last four columns come straight from integer keys. id_product is
                            // stored as product_id.
                            argsArray.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "mode_display")));
                            argsArray.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "id_product")));
                            argsArray.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "nbr_visibility_day")));
                            argsArray.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "position")));

                            args = new String[argsArray.size()];
                            args = argsArray.toArray(args);
                            // Inserts the banner row. The visibility rows come only after every
                            // banner has been inserted.
                            queriesLibrary.execSQL(reqSQL, args);
                            
                        }
                        
                    }
                    
                }
                
                // Second pass: every banner row now exists. Each accepted banner gets up to seven
                // rows here, one per active weekday.
                String requeteSQL = "INSERT INTO bannieres_visibilites (";
                requeteSQL += "banniere_id, ";
                requeteSQL += "jour_id, ";
                requeteSQL += "visibility_from, ";
                requeteSQL += "visibility_to ";
                requeteSQL += ") VALUES (?, ?, ?, ?) ";
                
                for (int i = 0; i < bannieres.length(); i++) {
                    
                    banniere = bannieres.getJSONObject(i);
                    if (banniere != null) {
                        
                        isActive = SSJSONUtils.getBooleanValue(banniere, "active");
                        isApp = SSJSONUtils.getBooleanValue(banniere, "app");
                        idBanniere = SSJSONUtils.getNullableIntegerValue(banniere, "id_banner");
                        
                        if (isActive && isApp && idBanniere != null) {
                            
                            SSVisibilite visibilite;
                            List<SSVisibilite> visibilites = new ArrayList<SSVisibilite>();
                            
                            // get throws when the visibility key is absent, which ends the save
                            // through the outer catch. The JSON type of the value decides how the
                            // seven weekday slots are filled.
                            Object visibility = banniere.get("visibility");
                            
                            // Only the exact string "always" yields seven default slots. Any other
                            // string leaves the list empty, so the banner gets no visibility rows
                            // and none of the joins on bannieres_visibilites will return it.
                            if (visibility instanceof String) {
                                String visibilityString = (String)visibility;
                                if (visibilityString.contentEquals("always")) {
                                    for (int j = 0 ; j < 7 ; j++) {
                                        visibilites.add(new SSVisibilite());
                                    }
                                }
                            } else if (visibility instanceof JSONObject) {
                                // A single object describes one day: all seven slots start
                                // inactive, and only the slot for that day is replaced.
                                for (int j = 0 ; j < 7 ; j++) {
                                    visibilites.add(new SSVisibilite(false));
                                }

                                JSONObject visibilityJSONObject = (JSONObject) visibility;
                                int j = SSJSONUtils.getIntValue(visibilityJSONObject, "day");
                                // The guard keeps the day within 1 to 7, because visibilites
                                // always has 7 entries here. Days outside that range are ignored
                                // and their slot stays inactive.
                                if (j > 0 && j <= visibilites.size()) {
                                    // shift the day number to a zero-based week index
                                    int numeroJour = (j + 6) % 7;
                                    // For example, day 1 gives (1+6)%7 = 0 and day 7 gives 13%7 =
                                    // 6, so the stored jour_id values run from 0 to 6.
                                    visibilites.set(numeroJour, new SSVisibilite(visibilityJSONObject));
                                }
                            } else if (visibility instanceof JSONArray) {
                                // An array lists several days. Each valid day replaces its slot,
                                // and a later entry for the same day overwrites an earlier one.
                                for (int j = 0 ; j < 7 ; j++) {
                                    visibilites.add(new SSVisibilite(false));
                                }
                                JSONArray visibilityJSONArray = (JSONArray) visibility;
                                for (int j = 0 ; j < visibilityJSONArray.length() ; j++) {
                                    JSONObject visibilityJSONObject = visibilityJSONArray.getJSONObject(j);
                                    int jour = SSJSONUtils.getIntValue(visibilityJSONObject, "day");
                                    if (jour > 0 && jour <= visibilites.size()) {
                                        // Same mapping as above: day 3 lands in slot 2.
                                        int numeroJour = (jour + 6) % 7;
                                        visibilites.set(numeroJour, new SSVisibilite(visibilityJSONObject));
                                    }
                                }
                            }
                            
                            // The list index jour is stored as jour_id, so rows use the 0 to 6
                            // numbering built above. Readers must pass the weekday in that same
                            // numbering.
                            for (int jour = 0 ; jour < visibilites.size() ; jour++) {
                                
                                visibilite = visibilites.get(jour);
                                int debut = 0, fin = 0;
                                
                                // An inactive slot writes nothing. Without a row for a day, the
                                // readers' inner joins hide the banner on that day.
                                if (visibilite.isActive()) {
                                    
                                    argsArray = new ArrayList<String>();
                                    argsArray.add(String.valueOf(idBanniere));
                                    argsArray.add(String.valueOf(jour));
                                    
                                    // Removes the colons and divides by 100, e.g. "09:30:00"
                                    // becomes 93000 and then 930. That is the HHmm form that
                                    // splashscreens() and bannieres() compare with the current
                                    // hour. A null or non-numeric value is caught and stored as an
                                    // empty string.
                                    String visibilityStart = visibilite.getFrom();
                                    try {                                    
                                        visibilityStart = visibilityStart.replace(":", "");
                                        debut = (Integer.parseInt(visibilityStart) / 100);
                                        argsArray.add(String.valueOf(debut));
                                    } catch (Exception e) {
                                        argsArray.add("");
                                    }
                                    
                                    // Same conversion for the end of the window, e.g. "23:59:00"
                                    // gives 2359, which is also the readers' default upper bound.
                                    String visibilityEnd = visibilite.getTo();
                                    try {
                                        visibilityEnd = visibilityEnd.replace(":", "");
                                        fin = (Integer.parseInt(visibilityEnd) / 100);
                                        argsArray.add(String.valueOf(fin));
                                    } catch (Exception e) {
                                        argsArray.add("");
                                    }
                                    
                                    args = new String[argsArray.size()];
                                    args = argsArray.toArray(args);
                                    queriesLibrary.execSQL(requeteSQL, args);
                                    
                                }
                            }
                        }
                    }
                }
                
                // A single COMMIT covers the deletes, the banner rows and the visibility rows.
                queriesLibrary.execSQL("COMMIT;");
                System.out.println("saveBannieres");
               
            } catch (Exception e) {
               SSUtils.log("SSCMSDAO", "Error while saveBannieres : " + e.getMessage()); 
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSCMSDAO", "Error while saveBannieres : " + e.getMessage());
                    }
                }
                // Releases the lock whether the save committed or failed.
                SSQueriesLibrary.baseIsLocked = false;
            }
        }

    }


    /**
     * Replaces the actualites table. An entry needs id_news, title, description and link; the
     * other fields may be missing.
     */
    public static void saveActualites(Context context, JSONArray actualites) {
        
        if (actualites != null && actualites.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try{
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                // Clears the news cache. The links in actualites_flags are rebuilt separately by
                // saveFlags.
                String query = "DELETE FROM actualites";
                queriesLibrary.execSQL(query);
                
                // Ten placeholders in column order. date holds epoch seconds, and picture and
                // picture2 take the two image keys.
                String reqSQL = "INSERT INTO actualites (";
                reqSQL += "id_actualite, ";
                reqSQL += "date, ";
                reqSQL += "title, ";
                reqSQL += "description_short, ";
                reqSQL += "description, ";
                reqSQL += "picture, ";
                reqSQL += "picture2, ";
                reqSQL += "link, ";
                reqSQL += "app_text, ";
                reqSQL += "app_link ";
                reqSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                JSONObject actualite = null;
                // An element that is not an object is printed and skipped.
                for (Integer i = 0 ; i <= actualites.length() - 1 ; i++) {
                    actualite = null;
                    try {         
                        actualite = actualites.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (actualite != null) {

                        Integer idActualite = SSJSONUtils.getNullableIntegerValue(actualite, "id_news");
                        String dateAdd = SSJSONUtils.getNullableStringValue(actualite, "date_display");
                        String title = SSJSONUtils.getNullableStringValue(actualite, "title");
                        String description = SSJSONUtils.getNullableStringValue(actualite, "description");
                        String link = SSJSONUtils.getNullableStringValue(actualite, "link");
                        String appBtnText = SSJSONUtils.getNullableStringValue(actualite, "app_btn_text");
                        String appBtnLink = SSJSONUtils.getNullableStringValue(actualite, "app_btn_link");
                        String descriptionShort = SSJSONUtils.getNullableStringValue(actualite, "description_short");
                        
                        if (idActualite != null && title != null && description != null
                                && link != null) {
                            
                            List<String> argsArray = new ArrayList<String>();
                            argsArray.add(String.valueOf(idActualite));
                            // Parses date_display as "yyyy-MM-dd HH:mm:ss" in the device's default
                            // time zone and stores epoch seconds, e.g. 1234567890123 ms becomes
                            // 1234567890. Readers multiply by 1000 to rebuild the Date. A missing
                            // date stores 0. A date that is present but cannot be parsed throws a
                            // ParseException, which leaves the loop for the outer catch, so COMMIT
                            // is not reached.
                            if (dateAdd != null) {
                                Locale localeFR = Locale.FRANCE;
                                SimpleDateFormat spDate = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", localeFR);
                                Date createdAt = spDate.parse(dateAdd);
                                argsArray.add(String.valueOf(createdAt.getTime() / 1000));
                            }
                            else {
                                argsArray.add(String.valueOf(0));
                            }
                            argsArray.add(String.valueOf(title));
                            // A missing short description is stored as "" rather than SQL NULL.
                            if (descriptionShort != null) {
                                argsArray.add(descriptionShort);
                            }
                            else {
                                argsArray.add("");
                            }
                            argsArray.add(String.valueOf(description));
                            // image_thumbnail and image_banner feed picture and picture2, which
                            // the readers fetch with getInt.
                            argsArray.add(SSJSONUtils.getStringValue(actualite, "image_thumbnail"));
                            argsArray.add(SSJSONUtils.getStringValue(actualite, "image_banner"));
                            argsArray.add(String.valueOf(link));
                            // The button text and link are bound as read. The readers COALESCE
                            // them to '' when they come back.
                            argsArray.add(appBtnText);
                            argsArray.add(appBtnLink);
                            String[] args = new String[argsArray.size()];
                            args = argsArray.toArray(args);
                            queriesLibrary.execSQL(reqSQL, args);
                        }
                    }
                }
                
                // Ends the transaction. A parse failure above skips this line.
                queriesLibrary.execSQL("COMMIT;");
                System.out.println("saveActualites");
                
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveActualites" + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveActualites : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }	
    }
    
    /**
     * Rebuilds two tables from the same array: flags from each entry's own fields, then
     * actualites_flags from each entry's news list. The link pass checks only id_news_flag and
     * news, so a flag skipped in the first pass for lacking a name can still receive link rows.
     */
    public static void saveFlags(Context context, JSONArray flags) {
        
        if (flags != null && flags.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                String query = "DELETE FROM flags";
                queriesLibrary.execSQL(query);
                
                // INSERT OR REPLACE turns a constraint conflict into an overwrite, so a duplicate
                // key makes the later entry replace the earlier one instead of failing the batch.
                query = "INSERT OR REPLACE INTO flags (";
                query += "id_flag, ";
                query += "name, ";
                query += "is_visible, ";
                query += "is_news ";
                query += ") VALUES (?, ?, ?, ?) ";
                JSONObject flag = null;
                for (Integer i = 0 ; i <= flags.length() - 1 ; i++) {

                    flag = null;
                    try {
                        flag = flags.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (flag != null) {
                        

                        // The flag id comes from id_news_flag. Both passes read this same key, so
                        // the link rows point at the stored flag ids.
                        Integer idFlag = SSJSONUtils.getNullableIntegerValue(flag, "id_news_flag");
                        String name = SSJSONUtils.getNullableStringValue(flag, "name");
                        // visible and is_news become "1" or "0". flags() keeps only rows where
                        // both are 1.
                        boolean visible = SSJSONUtils.getBooleanValue(flag, "visible");
                        boolean app = SSJSONUtils.getBooleanValue(flag, "is_news");
                        
                        if (idFlag != null && name != null) {
                            
                            List<String> argsArray = new ArrayList<String>();
                            argsArray.add(String.valueOf(idFlag));
                            argsArray.add(name);
                            argsArray.add((visible ? "1" : "0"));
                            argsArray.add((app ? "1" : "0"));
                            String[] args = new String[argsArray.size()];
                            args = argsArray.toArray(args);
                            queriesLibrary.execSQL(query, args);
                        }
                    }
                }

                // The links are cleared here, inside the same transaction as the flags themselves.
                query = "DELETE FROM actualites_flags";
                queriesLibrary.execSQL(query);
                
                query = "INSERT OR REPLACE INTO actualites_flags (";
                query += "actualite_id, ";
                query += "flag_id, ";
                query += "position ";
                query += ") VALUES (?, ?, ?) ";
                flag = null;
                for (Integer i = 0 ; i <= flags.length() - 1 ; i++) {
                    
                    flag = null;
                    try {
                        flag = flags.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (flag != null) {
                        
                        Integer idFlag = SSJSONUtils.getNullableIntegerValue(flag, "id_news_flag");
                        JSONArray news = SSJSONUtils.getJSONArray(flag, "news");
                        
                        if (idFlag != null && news != null) {
                            String idActualite;
                            // position is the index within the flag's news array, e.g. news ["41",
                            // "7"] links 41 at 0 and 7 at 1. The readers order by it.
                            for (int j = 0 ; j < news.length() ; j++) {
                                idActualite = news.getString(j);
                                if (idActualite != null) {
                                    List<String> argsArray = new ArrayList<String>();
                                    argsArray.add(idActualite);
                                    argsArray.add(String.valueOf(idFlag));
                                    argsArray.add(String.valueOf(j));
                                    String[] args = new String[argsArray.size()];
                                    args = argsArray.toArray(args);
                                    queriesLibrary.execSQL(query, args);
                                }
                            }
                        }
                    }
                }
                // One COMMIT covers both tables, so the flags and their links are replaced
                // together.
                queriesLibrary.execSQL("COMMIT;");
                
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveFlags" + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveFlags : " + e.getMessage());
                    }
                }
                // Releases the lock on every path.
                SSQueriesLibrary.baseIsLocked = false;
            }
        }	
    }

    /**
     * Replaces the groupes table. Each entry maps an id to a slug, read from the indentifiant key,
     * and to its default collection. instances() and widget() later join groupes on slug to reach
     * the instances of that collection.
     */
    public static void saveGroupes(Context context, JSONArray groupes) {
        
        if (groupes != null && groupes.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                // Empties the group table before the new entries go in.
                String query = "DELETE FROM groupes";
                queriesLibrary.execSQL(query);
                
                String reqSQL = "INSERT INTO groupes (";
                reqSQL += "id_groupe, ";
                reqSQL += "slug, ";
                reqSQL += "default_collection_id ";
                reqSQL += ") VALUES (?, ?, ?) ";
                JSONObject groupe = null;
                for (Integer i = 0 ; i <= groupes.length() - 1 ; i++) {
                    groupe = null;
                    try {         
                        groupe = groupes.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (groupe != null) {

                        // The id comes from id_widget_group, and only this nullable read can be
                        // null here.
                        Integer idGroupe = SSJSONUtils.getNullableIntegerValue(groupe, "id_widget_group");
                        String slug = SSJSONUtils.getStringValue(groupe, "indentifiant");
                        String defaultCollection = SSJSONUtils.getStringValue(groupe, "default_collection");
                        
                        if (idGroupe != null && slug != null && defaultCollection != null) {
                            
                            List<String> argsArray = new ArrayList<String>();
                            argsArray.add(String.valueOf(idGroupe));
                            argsArray.add(String.valueOf(slug));
                            argsArray.add(String.valueOf(defaultCollection));
                            String[] args = new String[argsArray.size()];
                            args = argsArray.toArray(args);
                            // Binds id, slug and default collection id in column order.
                            queriesLibrary.execSQL(reqSQL, args);
                        }
                    }
                }
                queriesLibrary.execSQL("COMMIT;");
                System.out.println("saveGroupes");
                
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveGroupes" + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveGroupes : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }	
    }

    /**
     * Replaces the links from collections to instances. Each collection's instance array becomes
     * one row per instance, with the array index as position, e.g. instances [a, b] in collection
     * 3 give (3, a, 0) and (3, b, 1).
     */
    public static void saveCollections(Context context, JSONArray collections) {
        
        if (collections != null && collections.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {

                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                // Only the link table is cleared. The collections themselves are not stored by
                // this method.
                String query = "DELETE FROM collections_instances";
                queriesLibrary.execSQL(query);
                
                String reqSQL = "INSERT INTO collections_instances (";
                reqSQL += "collection_id, ";
                reqSQL += "instance_id, ";
                reqSQL += "position ";
                reqSQL += ") VALUES (?, ?, ?) ";
                
                JSONObject collection = null;
                for (Integer i = 0 ; i <= collections.length() - 1 ; i++) {

                    collection = null;
                    try {         
                        collection = collections.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (collection != null) {

                        Integer idCollection = SSJSONUtils.getNullableIntegerValue(collection, "id_widget_collection");
                        JSONArray instances = SSJSONUtils.getJSONArray(collection, "instance");
                        
                        JSONObject instance = null;
                        List<String> argsArray  = null;
                        String[] args = null;
                        
                        if (idCollection != null && instances != null && instances.length() > 0) {
                            
                            for (Integer j = 0 ; j <= instances.length() - 1 ; j++) {

                                // getJSONObject sits outside the inner try, so an element that is
                                // not an object ends the whole save through the outer catch.
                                instance = instances.getJSONObject(j);
                                if (instance != null) {

                                    String idInstance = SSJSONUtils.getNullableStringValue(instance, "id_widget_instance");
                                    
                                    if (idInstance != null) {
                                        
                                        // An error on a single link insert is swallowed, so one
                                        // bad row does not stop the rest of the batch or the
                                        // COMMIT.
                                        try {
                                            argsArray = new ArrayList<String>();
                                            argsArray.add(String.valueOf(idCollection));
                                            argsArray.add(String.valueOf(idInstance));
                                            // j is the instance's index in the array, which
                                            // instances() later orders by.
                                            argsArray.add(String.valueOf(j));
                                            args = new String[argsArray.size()];
                                            args = argsArray.toArray(args);
                                            queriesLibrary.execSQL(reqSQL, args);
                                        } catch (Exception e) {}
                                        
                                    }
                                }
                            }
                        }
                    }
                }

                queriesLibrary.execSQL("COMMIT;");
                System.out.println("saveCollections");
                
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveCollections" + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveCollections : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }	
    }
    
    /**
     * Replaces the instances table. Unlike the other savers it requires no field: every object
     * element is inserted with whatever the getters return for missing keys.
     */
    public static void saveInstances(Context context, JSONArray instances) {
        
        if (instances != null && instances.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                // Empties the table before the new instances are inserted.
                String query = "DELETE FROM instances";
                queriesLibrary.execSQL(query);
                
                String reqSQL = "INSERT INTO instances (";
                reqSQL += "id_instance, ";
                reqSQL += "name, ";
                reqSQL += "class_name, ";
                reqSQL += "content, ";
                reqSQL += "params ";
                reqSQL += ") VALUES (?, ?, ?, ?, ?) ";
                JSONObject instance = null;
                for (Integer i = 0 ; i <= instances.length() - 1 ; i++) {
                    
                    instance = null;
                    try {         
                        instance = instances.getJSONObject(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (instance != null) {

                        int idInstance = SSJSONUtils.getIntValue(instance, "id_widget_instance");
                        String name = SSJSONUtils.getStringValue(instance, "name");
                        String className = SSJSONUtils.getStringValue(instance, "widget_class_name");
                        // The whole params object is stored as JSON text for widget() to parse
                        // again, and its Content string is copied into its own column for
                        // instances(). Without params, both columns get "".
                        JSONObject params = SSJSONUtils.getJSONObject(instance, "params");
                        String content = "";
                        if (params != null) {
                            content = SSJSONUtils.getStringValue(params, "Content");
                        }

                        List<String> argsArray = new ArrayList<String>();
                        argsArray.add(String.valueOf(idInstance));
                        argsArray.add(name);
                        argsArray.add(className);
                        argsArray.add(content);
                        argsArray.add(params != null ? params.toString() : "");
                        
                        String[] args = new String[argsArray.size()];
                        args = argsArray.toArray(args);
                        // Inserts id, name, class name, content and params in column order.
                        queriesLibrary.execSQL(reqSQL, args);
                    }
                }
                queriesLibrary.execSQL("COMMIT;");
                
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveInstances" + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveInstances : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    
    /**
     * Replaces menus_items with the items of the menu whose identifiant is hambappli. When no such
     * menu is present, the table is still emptied and the empty state is committed.
     */
    public static void saveMenus(Context context, JSONArray menus) {
               
        if (menus != null && menus.length() > 0) {
            
            SSQueriesLibrary cnx = null;

            try {
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                // The table is cleared before the search, so it ends up empty if the loop finds no
                // matching menu.
                String query = "DELETE FROM menus_items";
                queriesLibrary.execSQL(query);

                String reqSQL = "INSERT INTO menus_items (";
                reqSQL += "label, ";
                reqSQL += "deeplink, ";
                reqSQL += "target ";
                reqSQL += ") VALUES (?, ?, ?) ";
                
                int  i = 0;
                JSONObject menu;
                String identifiant;
                // only the first "hambappli" menu is stored
                while (i < menus.length()) {
                    // getJSONObject throws on an element that is not an object, which ends the
                    // save before COMMIT.
                    menu = menus.getJSONObject(i);
                    identifiant = SSJSONUtils.getStringValue(menu, "identifiant");
                    if (!identifiant.contentEquals("hambappli")) {
                        i++;
                        continue;
                    }
                    JSONArray items = SSJSONUtils.getJSONArray(menu, "items");
                    if (items != null) {
                        JSONObject item;
                        String label, url, target;
                        for (int j = 0 ; j < items.length() ; j++) {
                            item = items.getJSONObject(j);
                            label = SSJSONUtils.getStringValue(item, "label");
                            url = SSJSONUtils.getStringValue(item, "url");
                            target = SSJSONUtils.getStringValue(item, "target");
                            // Items without a label or a URL are skipped. The URL is stored in the
                            // deeplink column.
                            if (label.length() > 0 && url.length() > 0) {
                                List<String> argsArray = new ArrayList<String>();
                                argsArray.add(label);
                                argsArray.add(url);
                                // A blank target defaults to "_self", the same default that
                                // menusItems() applies in SQL.
                                if (target != null && target.length() > 0) {
                                    argsArray.add(target);
                                } else {
                                    argsArray.add("_self");
                                }
                                
                                String[] args = new String[argsArray.size()];
                                args = argsArray.toArray(args);
                                queriesLibrary.execSQL(reqSQL, args);
                            }
                        }
                    }
                    // Leaves the loop after the matching menu, so a second hambappli menu is never
                    // read.
                    break;
                }
                queriesLibrary.execSQL("COMMIT;");
                
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error saveMenus : " + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error saveMenus : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
            
        }
    }
    
    /**
     * Replaces the links from categories to posts. Each category's posts array becomes rows whose
     * position is the array index, which instagrams() orders by. A category with an empty id or no
     * posts adds nothing.
     */
    public static void saveInstagramCategories(Context context, JSONArray categories) {
        
        if (categories != null && categories.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                String query = "DELETE FROM instagram_categories";
                queriesLibrary.execSQL(query);

                String reqSQL = "INSERT INTO instagram_categories (";
                reqSQL += "id_categorie, ";
                reqSQL += "post_id, ";
                reqSQL += "position ";
                reqSQL += ") VALUES (?, ?, ?) ";
                
                List<String> argsArray ;
                String[] args;
                
                JSONObject categorie;
                String idCategorie, idPost;
                JSONArray posts;
                for (int i = 0; i < categories.length(); i++) {
                    categorie = categories.getJSONObject(i);
                    // The category id stays text here and is compared as stored with the
                    // configuration value in instagrams().
                    idCategorie = SSJSONUtils.getStringValue(categorie, "id_insta_display_category");
                    posts = SSJSONUtils.getJSONArray(categorie, "posts");
                    if (idCategorie.length() > 0 && posts != null && posts.length() > 0) {
                        for (int j = 0; j < posts.length(); j++) {
                            idPost = posts.getString(j);
                            // Empty post ids are skipped. The position still counts them, because
                            // j is taken from the array index.
                            if (idPost != null && idPost.length() > 0) {
                                argsArray  = new ArrayList<String>();
                                argsArray.add(idCategorie);
                                argsArray.add(idPost);
                                argsArray.add(String.valueOf(j));
                                args = new String[argsArray.size()];
                                args = argsArray.toArray(args);
                                queriesLibrary.execSQL(reqSQL, args);
                            }
                        }
                    }
                }
                
                // Commits all category links together.
                queriesLibrary.execSQL("COMMIT;");
                
            } catch (Exception e) {
                SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
            
        }
    }
    
    /**
     * Rebuilds instagram_posts and the table linking posts to products from one array, in two
     * passes: first the posts, then their product links. The product table is emptied first, so
     * links belonging to posts missing from the new array go with them.
     */
    public static void saveInstagramPosts(Context context, JSONArray posts) {
        
        if (posts != null && posts.length() > 0) {
            
            SSQueriesLibrary cnx = null;
            
            try {
                
                while (!SSQueriesLibrary.lockBase()) {
                    SystemClock.sleep(100L);
                }
                
                cnx = new SSQueriesLibrary(context);
                SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
                
                queriesLibrary.execSQL("BEGIN;");
                
                // Child links are cleared before the posts they refer to.
                String query = "DELETE FROM instagram_produits";
                queriesLibrary.execSQL(query);
                
                query = "DELETE FROM instagram_posts";
                queriesLibrary.execSQL(query);

                String reqSQL = "INSERT INTO instagram_posts (";
                reqSQL += "id_post, ";
                reqSQL += "link, ";
                reqSQL += "image_small, ";
                reqSQL += "image_medium, ";
                reqSQL += "image_large, ";
                reqSQL += "presentation ";
                reqSQL += ") VALUES (?, ?, ?, ?, ?, ?) ";
                
                List<String> argsArray ;
                String[] args;
                
                JSONObject post;
                String idPost, link, imageSmall, imageMedium, imageLarge, presentation;
                // Every element is inserted, with no field required. An element that is not an
                // object throws and ends the save.
                for (int i = 0; i < posts.length(); i++) {
                    post = posts.getJSONObject(i);
                    idPost = SSJSONUtils.getStringValue(post, "id_insta_post");
                    link = SSJSONUtils.getStringValue(post, "link");
                    imageSmall = SSJSONUtils.getStringValue(post, "image_thumbnail");
                    imageMedium = SSJSONUtils.getStringValue(post, "image_low_resolution");
                    imageLarge = SSJSONUtils.getStringValue(post, "image_standard_resolution");
                    presentation = SSJSONUtils.getStringValue(post, "presentation");
                    argsArray = new ArrayList<String>();
                    argsArray.add(idPost);
                    argsArray.add(link);
                    argsArray.add(imageSmall);
                    argsArray.add(imageMedium);
                    argsArray.add(imageLarge);
                    argsArray.add(presentation);
                    args = new String[argsArray.size()];
                    args = argsArray.toArray(args);
                    queriesLibrary.execSQL(reqSQL, args);
                }
                
                // The statement is reused for the second pass: three placeholders for post,
                // product and position.
                reqSQL = "INSERT INTO instagram_produits (";
                reqSQL += "post_id, ";
                reqSQL += "produit_id, ";
                reqSQL += "position ";
                reqSQL += ") VALUES (?, ?, ?) ";
                
                JSONArray produits;
                String idProduit;
                for (int i = 0; i < posts.length(); i++) {
                    post = posts.getJSONObject(i);
                    idPost = SSJSONUtils.getStringValue(post, "id_insta_post");
                    produits = SSJSONUtils.getJSONArray(post, "products");
                    if (produits != null && produits.length() > 0) {
                        // position is the product's index in the post's products array.
                        // instagram() and instagrams() order linked products by it, and the lowest
                        // position supplies the name of the first product.
                        for (int j = 0; j < produits.length(); j++) {
                            idProduit = produits.getString(j);
                            argsArray  = new ArrayList<String>();
                            argsArray.add(idPost);
                            argsArray.add(idProduit);
                            argsArray.add(String.valueOf(j));
                            args = new String[argsArray.size()];
                            args = argsArray.toArray(args);
                            queriesLibrary.execSQL(reqSQL, args);
                        }
                    }
                }
                
                // One COMMIT covers both passes.
                queriesLibrary.execSQL("COMMIT;");
                
            } catch (Exception e) {
                SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
            } finally {
                if (cnx != null) {
                    try {
                        cnx.close();
                    }
                    catch (Exception e) {
                        SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
            
        }
    }
    
    /**
     * Returns every cached job ordered by id, or an empty list if the query fails.
     */
    public static List<SSJob> jobs(Context context) {
        
        List<SSJob> jobs = new ArrayList<SSJob>();
        SSJob job = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;

        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_job, 0), ";
            reqSQL += "COALESCE(name, ''), ";
            reqSQL += "COALESCE(description, ''), ";
            reqSQL += "COALESCE(unicode, '') ";
            reqSQL += "FROM jobs ";
            // The LEFT JOIN keeps jobs whose icone matches no fonticon; their picto comes back as
            // '' through COALESCE.
            reqSQL += "LEFT JOIN fonticons ";
            reqSQL += "ON (icone = id_fonticon) ";
            reqSQL += "ORDER BY id_job ASC ";
            c = queriesLibrary.rawQuery(reqSQL, null);
            while (c.moveToNext()) {
                job = new SSJob();
                // Column indices follow the SELECT order: 0 id, 1 name, 2 description, 3 unicode.
                job.setIdJob(c.getInt(0));
                job.setNom(c.getString(1));
                job.setDescription(c.getString(2));
                job.setPicto(c.getString(3));
                jobs.add(job);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error jobs : " + e.getMessage());
        } finally {
            
            if (cnx != null) {
                
                // The cursor exists only if the query ran, and it is closed before the connection.
                if (c != null) {
                    c.close();
                }
                
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error jobs : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return jobs;
        
    }
    
    /**
     * Looks up the video whose id equals the value stored under the given configuration id.
     * Returns an empty SSVideo, not null, when nothing matches. If several rows match, the last
     * one read wins.
     */
    public static SSVideo video(Context context, String configuration) {
        
        SSVideo video = new SSVideo();
        
        SSQueriesLibrary cnx = null;
        Cursor c = null;

        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_video, 0), ";
            reqSQL += "COALESCE(slug, '') ";
            reqSQL += "FROM configurations, ";
            reqSQL += "videos ";
            reqSQL += "WHERE id_configuration = ? ";
            reqSQL += "AND value = id_video ";
            List<String> argsArray = new ArrayList<String>();
            // The configuration id is the only bound argument. String.valueOf turns a null into
            // "null", which then matches no row.
            argsArray.add(String.valueOf(configuration));
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                video = new SSVideo();
                video.setIdVideo(c.getInt(0));
                video.setSlug(c.getString(1));
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error video : " + e.getMessage());
        } finally {
            
            if (cnx != null) {
                
                if (c != null) {
                    c.close();
                }
                
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error video : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return video;
        
    }
    
    /**
     * Returns the banners of the splash-screen group that are visible right now, judged by today's
     * weekday, the current HHmm time, the current epoch second and the user's customer groups,
     * ordered by position and then id.
     */
    public static List<SSSplashscreen> splashscreens(Context context) {

        List<SSSplashscreen> splashscreens = new ArrayList<SSSplashscreen>();
        SSSplashscreen splashscreen = null;
        
        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            Date aujourdhui = new Date();
            int heure = 0;
            int jour = 0;
            try {
                // heure is the current time as an HHmm integer, e.g. 14:05 gives 1405, to compare
                // with the visibility_from and visibility_to values stored by saveBannieres. If
                // formatting or parsing fails, heure falls back to 0 and jour keeps whatever value
                // it had when the exception was thrown.
                heure = Integer.parseInt(SSFormatters.string(context, aujourdhui, SSFormattersTemplate.HHmm));
                // The weekday must use the same 0 to 6 numbering that saveBannieres writes into
                // jour_id, or no visibility row matches.
                jour = SSFormatters.dayOfWeek(aujourdhui);
            } catch (Exception e) {
                heure = 0;
            }
            
            String reqSQL = "SELECT COALESCE(b.id_banniere, 0), ";
            reqSQL += "COALESCE(b.link, ''), ";
            reqSQL += "COALESCE(b.link_text, ''), ";
            reqSQL += "COALESCE(b.picture, 0), ";
            reqSQL += "COALESCE(b.id_push_campaign, ''), ";
            reqSQL += "COALESCE(b.name_campaign, ''), ";
            reqSQL += "COALESCE(b.name_design, ''), ";
            reqSQL += "COALESCE(b.location_design, ''), ";
            reqSQL += "COALESCE(b.nbr_visibility_day, 0) ";
            reqSQL += "FROM bannieres b, ";
            reqSQL += "configurations c, ";
            reqSQL += "bannieres_visibilites v ";
            reqSQL += "WHERE b.banniere_groupe_id = c.value ";
            // The splash-screen group id comes from the configurations table, not from code.
            reqSQL += "AND c.id_configuration = '_APP_BANNER_GROUP_SPLASHSCREEN_ID_' ";
            reqSQL += "AND b.id_banniere = v.banniere_id ";
            reqSQL += "AND v.jour_id = ? ";
            // heure is concatenated into the SQL as a number. The COALESCE defaults 0 and 2359
            // make a missing window cover the whole day.
            reqSQL += "AND COALESCE(v.visibility_from, 0) <= " + heure + " ";
            reqSQL += "AND COALESCE(v.visibility_to, 2359) >= " + heure + " ";
            // Range check in epoch seconds, e.g. 1234567890123 ms now gives 1234567890. A missing
            // bound falls back to 0 or 3000000000, mirroring the values saveBannieres writes for
            // empty dates.
            reqSQL += "AND COALESCE(b.visibility_from, 0) <= " + (aujourdhui.getTime() / 1000) + " ";
            reqSQL += "AND COALESCE(b.visibility_to, 3000000000) >= " + (aujourdhui.getTime() / 1000) + " ";
            // A banner with no customer groups always passes. Otherwise one LIKE clause is added
            // per group of the current user. With no groups at all only the IS NULL and empty
            // string branches remain.
            reqSQL += "AND (b.customer_groupes IS NULL OR b.customer_groupes = '' ";
            List<String> argsArray = new ArrayList<String>();
            // The weekday is bound first because v.jour_id = ? comes before the group
            // placeholders. The group values follow in loop order.
            argsArray.add(String.valueOf(jour));
            for (String groupe : SSGeolocation.shared().getGroupes()) {
                // For example, user groups ["3", "8"] add two OR clauses, and a banner stored with
                // ",2,8," matches through '%,8,%'.
                reqSQL += "OR b.customer_groupes LIKE '%,'||?||',%' ";
                argsArray.add(String.valueOf(groupe));
            }
            reqSQL += ") ";
            reqSQL += "ORDER BY b.position ASC, ";
            reqSQL += "b.id_banniere ASC ";
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                splashscreen = new SSSplashscreen();
                // Indices 0 to 8 follow the nine SELECT columns in order.
                splashscreen.setIdBanniere(c.getInt(0));
                splashscreen.setLink(c.getString(1));
                splashscreen.setLinkText(c.getString(2));
                splashscreen.setPicture(c.getInt(3));
                splashscreen.setIdPushCampaign(c.getString(4));
                splashscreen.setNameCampaign(c.getString(5));
                splashscreen.setNameDesign(c.getString(6));
                splashscreen.setLocationDesign(c.getString(7));
                splashscreen.setNbrVisibilityDay(c.getInt(8));
                splashscreens.add(splashscreen);
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error splascreens : " + e.getMessage());
        } finally {
            if (cnx != null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error splascreens : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return splashscreens;
        
    }
    
    /**
     * Returns the banners of the onboarding group named in configurations, ordered by id, with
     * their legend, description and picture. No day, time or group filter applies.
     */
    public static List<SSTutoriel> tutoriels(Context context) {

        List<SSTutoriel> tutoriels = new ArrayList<SSTutoriel>();
        SSTutoriel tutoriel = null;
        
        SSQueriesLibrary cnx = null;
        Cursor c = null;

        try {
             
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_banniere, 0), ";
            reqSQL += "COALESCE(legende, ''), ";
            reqSQL += "COALESCE(description, ''), ";
            reqSQL += "COALESCE(picture, 0) ";
            reqSQL += "FROM bannieres, ";
            reqSQL += "configurations ";
            reqSQL += "WHERE banniere_groupe_id = value ";
            reqSQL += "AND id_configuration = '_APP_BANNER_GROUP_ONBOARDING_ID_' ";
            reqSQL += "ORDER BY id_banniere ASC ";
            c = queriesLibrary.rawQuery(reqSQL, null);

            // dumpCursor prints every row to standard output and then restores the cursor's
            // position, so the loop below still starts before the first row.
            DatabaseUtils.dumpCursor(c);

            while (c.moveToNext()) {
                tutoriel = new SSTutoriel();
                tutoriel.setIdBanniere(c.getInt(0));
                tutoriel.setLegende(c.getString(1));
                tutoriel.setDescription(c.getString(2));
                tutoriel.setPicture(c.getInt(3));
                tutoriels.add(tutoriel);
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error tutoriels : " + e.getMessage());
        } finally {
            if (cnx !=null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error tutoriels : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return tutoriels;
        
    }
    
    /**
     * Returns the news items linked to the flag whose id is stored under _JOBS_TEMOIGNAGE_ID in
     * configurations, in their position order within that flag.
     */
    public static List<SSTemoignage> temoignages(Context context) {

        List<SSTemoignage> temoignages = new ArrayList<SSTemoignage>();
        SSTemoignage temoignage = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_actualite, 0), ";
            reqSQL += "COALESCE(title, ''), ";
            reqSQL += "COALESCE(description_short, ''), ";
            reqSQL += "COALESCE(description, ''), ";
            reqSQL += "COALESCE(picture, 0) ";
            reqSQL += "FROM actualites, ";
            reqSQL += "actualites_flags, ";
            reqSQL += "configurations ";
            reqSQL += "WHERE id_actualite = actualite_id ";
            // The flag is matched through the configuration value, so changing that value changes
            // which news count as testimonials without touching code.
            reqSQL += "AND flag_id = value ";
            reqSQL += "AND id_configuration = '_JOBS_TEMOIGNAGE_ID' ";
            reqSQL += "ORDER BY position ASC ";
            c = queriesLibrary.rawQuery(reqSQL, null);
            while (c.moveToNext()) {
                temoignage = new SSTemoignage();
                temoignage.setIdActualite(c.getInt(0));
                temoignage.setTitle(c.getString(1));
                temoignage.setDescriptionShort(c.getString(2));
                temoignage.setDescription(c.getString(3));
                temoignage.setPicture(c.getInt(4));
                temoignages.add(temoignage);
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error temoignages : " + e.getMessage());
        } finally {
            if (cnx != null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error temoignages : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return temoignages;
    }
    
    /**
     * Finds the id of the news item whose stored link equals link exactly. Returns "" when none
     * matches or the query fails. With several matches, the last row read wins.
     */
    public static String idActualite(Context context, String link) {

        String idActualite = "";

        SSQueriesLibrary cnx = null;
        Cursor c = null;

        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_actualite, '') ";
            reqSQL += "FROM actualites ";
            reqSQL += "WHERE link = ? ";
            ArrayList<String> argsArray = new ArrayList<String>();
            // A null link makes the string binding throw. The catch below handles it, and the
            // method returns "".
            argsArray.add(link);
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while(c.moveToNext()) {
                idActualite = c.getString(0);
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error idActualite : " + e.getMessage());
        } finally {
            if (cnx !=null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error idActualite  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return idActualite;
    }

    /**
     * Builds the visible news flags, each holding its news items, from one joined query ordered by
     * flag name and then link position. Only flags with is_visible and is_news both 1 and at least
     * one linked news item appear.
     */
    public static List<SSFlag> flags(Context context) {

        List<SSFlag> flags = new ArrayList<SSFlag>();
        SSFlag flag = null;
        int idFlagTmp = 0;
        
        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_flag, 0), ";
            reqSQL += "COALESCE(name, ''), ";
            reqSQL += "COALESCE(id_actualite, 0), ";
            reqSQL += "COALESCE(date, 0), ";
            reqSQL += "COALESCE(title, ''), ";
            reqSQL += "COALESCE(description_short, ''), ";
            reqSQL += "COALESCE(description, ''), ";
            reqSQL += "COALESCE(picture, 0), ";
            reqSQL += "COALESCE(picture2, 0), ";
            reqSQL += "COALESCE(link, ''), ";
            reqSQL += "COALESCE(app_text, ''), ";
            reqSQL += "COALESCE(app_link, ''), ";
            reqSQL += "COALESCE(app_link_direct, 0) ";
            reqSQL += "FROM flags, ";
            reqSQL += "actualites_flags, ";
            reqSQL += "actualites ";
            // Inner joins across the three tables drop flags with no news and news with no flag.
            reqSQL += "WHERE id_flag = flag_id ";
            reqSQL += "AND actualite_id = id_actualite ";
            reqSQL += "AND is_visible = 1 ";
            reqSQL += "AND is_news = 1 ";
            reqSQL += "ORDER BY name ASC, ";
            reqSQL += "position ASC ";
            c = queriesLibrary.rawQuery(reqSQL, null);
            while (c.moveToNext()) {
                int idFlag = c.getInt(0);
                // rows are grouped by flag: start a new flag when the id changes
                if (idFlag != idFlagTmp) {
                    idFlagTmp = idFlag;
                    flag = new SSFlag();
                    flag.setIdFlag(idFlag);
                    flag.setNom(c.getString(1));
                    flags.add(flag);
                }
                SSActualite actualite = new SSActualite();
                actualite.setIdActualite(c.getInt(2));
                // date holds epoch seconds, so multiplying by 1000 restores milliseconds, e.g.
                // 1234567890 becomes 1234567890000.
                actualite.setDate(new Date(c.getLong(3) * 1000));
                actualite.setTitle(c.getString(4));
                actualite.setDescriptionShort(c.getString(5));
                actualite.setDescription(c.getString(6));
                actualite.setPicture(c.getInt(7));
                actualite.setPicture2(c.getInt(8));
                actualite.setLink(c.getString(9));
                actualite.setAppText(c.getString(10));
                actualite.setAppLink(c.getString(11));
                actualite.setAppLinkDirect(c.getInt(12));
                // Adds the item to the most recent flag. Since a new flag is created whenever the
                // id changes, this is the flag the current row belongs to.
                flags.get(flags.size() - 1).getActualites().add(actualite);
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error flags : " + e.getMessage());
        } finally {
            if (cnx!=null) {
                if (c!=null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error flags  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return flags;
    }
    
    /**
     * Returns the news items linked to the top-news flag named in configurations, ordered by their
     * position in that flag.
     */
    public static List<SSActualite> actualitesInHome(Context context) {
        
        List<SSActualite> actualites = new ArrayList<SSActualite>();
        SSActualite actualite = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;

        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_actualite, 0), ";
            reqSQL += "COALESCE(date, 0), ";
            reqSQL += "COALESCE(title, ''), ";
            reqSQL += "COALESCE(description_short, ''), ";
            reqSQL += "COALESCE(description, ''), ";
            reqSQL += "COALESCE(picture, 0), ";
            reqSQL += "COALESCE(picture2, 0), ";
            reqSQL += "COALESCE(link, ''), ";
            reqSQL += "COALESCE(app_text, ''), ";
            reqSQL += "COALESCE(app_link, ''), ";
            reqSQL += "COALESCE(app_link_direct, 0) ";
            reqSQL += "FROM configurations, ";
            reqSQL += "actualites_flags, ";
            reqSQL += "actualites ";
            reqSQL += "WHERE id_configuration = '_APP_NEWS_FLAG_TOP_NEWS_ID_' ";
            reqSQL += "AND value = flag_id ";
            reqSQL += "AND actualite_id = id_actualite ";
            reqSQL += "ORDER BY position ASC ";
            c = queriesLibrary.rawQuery(reqSQL, null);
            while (c.moveToNext()) {
                actualite = new SSActualite();
                actualite.setIdActualite(c.getInt(0));
                // Seconds to milliseconds, as in flags().
                actualite.setDate(new Date(c.getLong(1) * 1000));
                actualite.setTitle(c.getString(2));
                actualite.setDescriptionShort(c.getString(3));
                actualite.setDescription(c.getString(4));
                actualite.setPicture(c.getInt(5));
                actualite.setPicture2(c.getInt(6));
                actualite.setLink(c.getString(7));
                actualite.setAppText(c.getString(8));
                actualite.setAppLink(c.getString(9));
                actualite.setAppLinkDirect(c.getInt(10));
                actualites.add(actualite);
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
        } finally {
            if (cnx != null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return actualites;
    }
    
    /**
     * Returns the news items linked to a product, ordered by the product's link position, each
     * tagged with a flag name.
     */
    public static List<SSActualite> actualites(Context context, int idProduit) {
        
        List<SSActualite> actualites = new ArrayList<SSActualite>();
        SSActualite actualite = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(a.id_actualite, 0), ";
            reqSQL += "COALESCE(a.date, 0), ";
            reqSQL += "COALESCE(a.title, ''), ";
            reqSQL += "COALESCE(a.description_short, ''), ";
            reqSQL += "COALESCE(a.description, ''), ";
            reqSQL += "COALESCE(a.picture, 0), ";
            reqSQL += "COALESCE(a.picture2, 0), ";
            reqSQL += "COALESCE(a.link, ''), ";
            reqSQL += "COALESCE(a.app_text, ''), ";
            reqSQL += "COALESCE(a.app_link, ''), ";
            reqSQL += "COALESCE(a.app_link_direct, 0), ";
            reqSQL += "COALESCE(f.name, '') ";
            reqSQL += "FROM produits_actualites pa, ";
            reqSQL += "actualites a ";
            reqSQL += "LEFT JOIN actualites_flags af ON (a.id_actualite = af.actualite_id) ";
            reqSQL += "LEFT JOIN flags f ON (af.flag_id = f.id_flag) ";
            reqSQL += "WHERE pa.produit_id = ? ";
            reqSQL += "AND pa.actualite_id = a.id_actualite ";
            // Testing f.is_visible in WHERE drops rows where the LEFT JOIN found no flag, because
            // is_visible is then NULL. An item in two visible flags comes back twice, once per
            // flag name.
            reqSQL += "AND f.is_visible = 1 ";
            reqSQL += "ORDER BY pa.position ASC ";
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idProduit));
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                actualite = new SSActualite();
                actualite.setIdActualite(c.getInt(0));
                // Turns stored seconds back into a Date through a Calendar. The resulting instant
                // equals new Date(seconds * 1000).
                Calendar cal = Calendar.getInstance(Locale.FRANCE);
                cal.setTimeInMillis(c.getLong(1) * 1000);
                actualite.setDate(cal.getTime());
                actualite.setTitle(c.getString(2));
                actualite.setDescriptionShort(c.getString(3));
                actualite.setDescription(c.getString(4));
                actualite.setPicture(c.getInt(5));
                actualite.setPicture2(c.getInt(6));
                actualite.setLink(c.getString(7));
                actualite.setAppText(c.getString(8));
                actualite.setAppLink(c.getString(9));
                actualite.setAppLinkDirect(c.getInt(10));
                // Column 11 is the flag name, '' when the flag has no name.
                actualite.setFlag(c.getString(11));
                actualites.add(actualite);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
        } finally {
            if (cnx != null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                    
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
                
        return actualites;
    }
    
    /**
     * Loads one news item by id. Returns null when no such row exists or the query fails.
     */
    public static SSActualite actualite(Context context, int idActualite) {
        
        SSActualite actualite = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_actualite, 0), ";
            reqSQL += "COALESCE(date, 0), ";
            reqSQL += "COALESCE(title, ''), ";
            reqSQL += "COALESCE(description_short, ''), ";
            reqSQL += "COALESCE(description, ''), ";
            reqSQL += "COALESCE(picture, 0), ";
            reqSQL += "COALESCE(picture2, 0), ";
            reqSQL += "COALESCE(link, ''), ";
            reqSQL += "COALESCE(app_text, ''), ";
            reqSQL += "COALESCE(app_link, ''), ";
            reqSQL += "COALESCE(app_link_direct, 0) ";
            reqSQL += "FROM actualites ";
            reqSQL += "WHERE id_actualite = ? ";
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idActualite));
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                actualite = new SSActualite();
                actualite.setIdActualite(c.getInt(0));
                Calendar cal = Calendar.getInstance(Locale.FRANCE);
                cal.setTimeInMillis(c.getLong(1) * 1000);
                actualite.setDate(cal.getTime());
                actualite.setTitle(c.getString(2));
                actualite.setDescriptionShort(c.getString(3));
                actualite.setDescription(c.getString(4));
                actualite.setPicture(c.getInt(5));
                actualite.setPicture2(c.getInt(6));
                actualite.setLink(c.getString(7));
                actualite.setAppText(c.getString(8));
                actualite.setAppLink(c.getString(9));
                actualite.setAppLinkDirect(c.getInt(10));
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error actualite : " + e.getMessage());
        } finally {
            if (cnx != null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error actualite : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return actualite;
    }

    /**
     * With idProduit > 0, returns the posts linked to that product; otherwise returns the posts of
     * the top category named in configurations. Each post carries its linked product ids and the
     * name of its first product.
     */
    public static List<SSInstagram> instagrams(Context context, int idProduit) {
        
        List<SSInstagram> instagrams = new ArrayList<SSInstagram>();
        SSInstagram instagram = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(po.id_post, 0), ";
            reqSQL += "COALESCE(po.presentation, ''), ";
            reqSQL += "COALESCE(po.image_small, ''), ";
            reqSQL += "COALESCE(po.image_medium, ''), ";
            reqSQL += "COALESCE(po.image_large, ''), ";
            reqSQL += "COALESCE(p.name, ''), ";
            reqSQL += "COALESCE(pr.produit_id, '') ";
            reqSQL += "FROM instagram_posts po ";
            reqSQL += "LEFT JOIN instagram_categories ca ";
            // The category join keeps only the top category, so ca.position is the post's place in
            // that category. In the product branch it is NULL for posts outside that category, and
            // SQLite sorts NULL first in ascending order.
            reqSQL += "ON (po.id_post = ca.post_id AND ca.id_categorie IN (SELECT value FROM configurations WHERE id_configuration = '_APP_INSTAGRAM_CATEGORY_TOP_ID_')) ";
            reqSQL += "LEFT JOIN instagram_produits pr ";
            reqSQL += "ON (po.id_post = pr.post_id) ";
            reqSQL += "LEFT JOIN produits p ";
            reqSQL += "ON (pr.produit_id = p.id_produit) ";
            if (idProduit > 0) {
                reqSQL += "WHERE po.id_post IN ( ";
                reqSQL += " SELECT post_id ";
                reqSQL += " FROM instagram_produits ";
                reqSQL += " WHERE produit_id = ? ";
                reqSQL += ") ";
            } else {
                reqSQL += "WHERE ca.id_categorie IN ( ";
                reqSQL += " SELECT value ";
                reqSQL += " FROM configurations ";
                reqSQL += " WHERE id_configuration = '_APP_INSTAGRAM_CATEGORY_TOP_ID_' ";
                reqSQL += ") ";
            }
            // Ordering by category position, then id_post descending, then product position keeps
            // each post's rows next to each other and its products in order, which the grouping
            // loop relies on.
            reqSQL += "ORDER BY ca.position ASC, ";
            reqSQL += "id_post DESC, ";
            reqSQL += "pr.position ASC ";
            List<String> argsArray = new ArrayList<String>();
            // The product id is bound only when the product branch added its placeholder, so
            // placeholders and arguments stay in step.
            if (idProduit > 0) {
                argsArray.add(String.valueOf(idProduit));
            }
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            // The start value -1 makes the first row open a post, even when the post id reads as
            // 0.
            int idPostTmp = -1;
            while (c.moveToNext()) {
                int idPost = c.getInt(0);
                // one row per linked product: start a new post when the id changes
                if (idPost != idPostTmp) {
                    idPostTmp = idPost;
                    instagram = new SSInstagram();
                    instagram.setIdPost(idPost);
                    instagram.setPresentation(c.getString(1));
                    instagram.setImageSmall(c.getString(2));
                    instagram.setImageMedium(c.getString(3));
                    instagram.setImageLarge(c.getString(4));
                    instagram.setPremierProduit(c.getString(5));
                    instagrams.add(instagram);
                }
                // A post with no product still yields one row with produit_id coalesced to ''.
                // That row adds no entry.
                String idProd = c.getString(6);
                if (idProd != null && idProd.length() > 0) {
                    instagrams.get(instagrams.size() - 1).getProduits().put(idProd);
                }
            }
        } catch (Exception  e) {
            SSUtils.log("SSCMSDAO", "Error instagrams : " + e.getMessage());
        } finally {
            if (cnx != null) {
                if (c != null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error instagrams : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
                
        return instagrams;
    }

    /**
     * Loads one post with its linked products, or returns null if the post does not exist. The
     * first row fills the post's fields, and every row may add one product id, in link position
     * order.
     */
    public static SSInstagram instagram(Context context, int idPost) {
        
        SSInstagram instagram = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(po.id_post, 0), ";
            reqSQL += "COALESCE(po.presentation, ''), ";
            reqSQL += "COALESCE(po.image_small, ''), ";
            reqSQL += "COALESCE(po.image_medium, ''), ";
            reqSQL += "COALESCE(po.image_large, ''), ";
            reqSQL += "COALESCE(p.name, ''), ";
            reqSQL += "COALESCE(pr.produit_id, '') ";
            reqSQL += "FROM instagram_posts po ";
            reqSQL += "LEFT JOIN instagram_produits pr ";
            reqSQL += "ON (po.id_post = pr.post_id) ";
            reqSQL += "LEFT JOIN produits p ";
            reqSQL += "ON (pr.produit_id = p.id_produit) ";
            reqSQL += "WHERE po.id_post = ? ";
            // Product links come back in the position order saveInstagramPosts stored, so column 5
            // of the first row names the first product.
            reqSQL += "ORDER BY pr.position ASC ";
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idPost));
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                if (instagram == null) {
                    instagram = new SSInstagram();
                    instagram.setIdPost(c.getInt(0));
                    instagram.setPresentation(c.getString(1));
                    instagram.setImageSmall(c.getString(2));
                    instagram.setImageMedium(c.getString(3));
                    instagram.setImageLarge(c.getString(4));
                    instagram.setPremierProduit(c.getString(5));
                }
                String idProduit = c.getString(6);
                if (idProduit != null && idProduit.length() > 0) {
                    instagram.getProduits().put(idProduit);
                }               
            }
            
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error instagram : " + e.getMessage());
        } finally {
            if (cnx != null) {
                
                if (c != null) {
                    c.close();
                }
                
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error instagram : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
                
        return instagram;
    }
    
    /**
     * Returns the instances of the default collection of the group with the given slug, ordered by
     * their position in that collection.
     */
    public static List<SSInstance> instances(Context context, String slug) {

        List<SSInstance> instances = new ArrayList<SSInstance>();
        SSInstance instance = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_instance, 0), ";
            reqSQL += "COALESCE(name, ''), ";
            reqSQL += "COALESCE(content, '') ";
            reqSQL += "FROM instances, ";
            reqSQL += "collections_instances, ";
            reqSQL += "groupes ";
            reqSQL += "WHERE id_instance = instance_id ";
            // The three-way join goes from slug to group, to its default collection, to the linked
            // instances.
            reqSQL += "AND collection_id = default_collection_id ";
            reqSQL += "AND slug = ? ";
            reqSQL += "ORDER BY position ASC ";
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(slug));
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                instance = new SSInstance();
                instance.setIdInstance(c.getInt(0));
                instance.setNom(c.getString(1));
                instance.setContent(c.getString(2));
                instances.add(instance);
            }
            
        } catch (Exception  e) {
            SSUtils.log("SSCMSDAO", "Error instances : " + e.getMessage());
        } finally {
            
            if (cnx != null) {
                
                if (c != null) {
                    c.close();
                }

                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error instances  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return instances;
    }
    
    /**
     * Returns the stored menu items ordered by id_menu_item. saveMenus does not set that column,
     * so its values come from the table definition.
     */
    public static List<SSMenuItem> menusItems(Context context) {
        
        List<SSMenuItem> menusItems = new ArrayList<SSMenuItem>();
        SSMenuItem menuItem = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_menu_item, 0), ";
            reqSQL += "COALESCE(label, ''), ";
            reqSQL += "COALESCE(deeplink, ''), ";
            // A NULL target reads back as "_self", the same default saveMenus writes.
            reqSQL += "COALESCE(target, '_self') ";
            reqSQL += "FROM menus_items ";
            reqSQL += "ORDER BY id_menu_item ASC ";
            c = queriesLibrary.rawQuery(reqSQL, null);
            while (c.moveToNext()) {
                menuItem = new SSMenuItem();
                menuItem.setIdMenuItem(c.getInt(0));
                menuItem.setLabel(c.getString(1));
                menuItem.setDeeplink(c.getString(2));
                menuItem.setTarget(c.getString(3));
                menusItems.add(menuItem);
            }
            
        } catch (Exception  e) {
            SSUtils.log("SSCMSDAO", "Error menusItems : " + e.getMessage());
        } finally {
            
            if (cnx != null) {
                
                if (c != null) {
                    c.close();
                }

                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error menusItems  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return menusItems;
    }
    
    /**
     * Returns the banners attached to categories that are visible for the given weekday (0 to 6,
     * as written by saveBannieres), HHmm time and date. The result is limited to the current store
     * or the no-store case, to the VAE or VAD channel, and to the user's customer groups. Rows
     * come back ordered by category and then position; a banner in several categories appears once
     * per category.
     */
    public static List<SSBanniere> bannieres(Context context, int jour, int heure, Date date, boolean isVae) {

        List<SSBanniere> bannieres = new ArrayList<SSBanniere>();
        SSBanniere banniere = null;
        
        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            // In the default catalogue only banners marked show_if_no_store qualify. Otherwise a
            // banner qualifies if it targets all stores or lists the current store id.
            boolean isDefaultCatalogue = SSGeolocation.shared().isDefaultCatalogue();
            
            String reqSQL = "SELECT COALESCE(b.id_banniere, 0), ";
            reqSQL += "COALESCE(b.link, ''), ";
            reqSQL += "COALESCE(b.picture_landscape, 0), ";
            reqSQL += "COALESCE(b.discount, ''), ";
            reqSQL += "COALESCE(b.nb_rows, 0), ";
            reqSQL += "COALESCE(b.mode_display, 0), ";
            reqSQL += "COALESCE(b.product_id, 0), ";
            reqSQL += "COALESCE(c.categorie_id, 0), ";
            reqSQL += "COALESCE(c.position, 0) ";
            reqSQL += "FROM bannieres b, ";
            reqSQL += "bannieres_categories c, ";
            reqSQL += "bannieres_visibilites v ";
            reqSQL += "WHERE b.id_banniere = c.banniere_id ";
            reqSQL += "AND b.id_banniere = v.banniere_id ";
            reqSQL += "AND v.jour_id = ? ";
            // Daily window and absolute date range, checked with the same defaults as in
            // splashscreens().
            reqSQL += "AND COALESCE(v.visibility_from, 0) <= " + heure + " ";
            reqSQL += "AND COALESCE(v.visibility_to, 2359) >= " + heure + " ";
            reqSQL += "AND COALESCE(b.visibility_from, 0) <= " + (date.getTime() / 1000) + " ";
            reqSQL += "AND COALESCE(b.visibility_to, 3000000000) >= " + (date.getTime() / 1000) + " ";
            if (isDefaultCatalogue) {
                reqSQL += "AND b.show_if_no_store = 1 ";
            } else {
                int idStore = 0;
                JSONObject json = SSGeolocation.shared().getCurrentAdresse();
                if (json != null) {
                    // idStore stays 0 when there is no current address. It is concatenated into
                    // the SQL as an integer, e.g. 12 yields LIKE '%,'||12||',%', which matches
                    // ",5,12,".
                    idStore = SSJSONUtils.getIntValue(json, "id_store");
                }
                reqSQL += "AND (b.all_stores = 1 OR b.stores LIKE '%,'||" + idStore +  "||',%') ";
            }
            // isVae picks exactly one channel flag, so a banner with both vae and vad set
            // qualifies either way.
            if (isVae){
                reqSQL += "AND b.vae = 1 ";
            } else {
                reqSQL += "AND b.vad = 1 ";
            }
            reqSQL += "AND (b.customer_groupes IS NULL OR b.customer_groupes = '' ";
            List<String> argsArray = new ArrayList<String>();
            // jour is bound first, matching the v.jour_id placeholder that comes before the group
            // placeholders.
            argsArray.add(String.valueOf(jour));
            for (String groupe : SSGeolocation.shared().getGroupes()) {
                reqSQL += "OR b.customer_groupes LIKE '%,'||?||',%' ";
                argsArray.add(String.valueOf(groupe));
            }
            reqSQL += ") ";
            reqSQL += "ORDER BY c.categorie_id ASC, ";
            reqSQL += "c.position ASC ";
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                banniere = new SSBanniere();
                banniere.setIdBanniere(c.getInt(0));
                banniere.setLink(c.getString(1));
                banniere.setPicture(c.getInt(2));
                banniere.setDiscount(c.getString(3));
                banniere.setNbRows(c.getInt(4));
                banniere.setModeDisplay(c.getInt(5));
                banniere.setIdProduct(c.getInt(6));
                // Columns 7 and 8 come from bannieres_categories: the category and the position
                // within it.
                banniere.setIdCategorie(c.getInt(7));
                banniere.setPosition(c.getInt(8));
                bannieres.add(banniere);
            }
            
        } catch (Exception  e) {
            SSUtils.log("SSCMSDAO", "Error bannieres : " + e.getMessage());
        } finally {
            
            if (cnx != null) {
                
                if (c != null) {
                    c.close();
                }

                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error bannieres  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return bannieres;
    }
    
    /**
     * Finds one widget instance either through a group slug (the instances of its default
     * collection) or, without a slug, by instance id or class name. When template is given, rows
     * whose params do not hold the same template value are passed over.
     */
    public static SSWidget widget(Context context, int idWidget, String className, String slug, String template) {
        
        SSWidget widget = null;

        SSQueriesLibrary cnx = null;
        Cursor c = null;
        
        try {
            
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(i.id_instance, 0), ";
            reqSQL += "COALESCE(i.name, ''), ";
            reqSQL += "COALESCE(i.content, ''), ";
            reqSQL += "COALESCE(i.params, '') ";
            reqSQL += "FROM instances i ";
            if (slug != null && slug.length() > 0) {
                reqSQL += ", ";
                reqSQL += "collections_instances ci, ";
                reqSQL += "groupes g ";
            }
            // The two slug tests must agree with the argument list built below: one bound value
            // for the slug branch, two for the id and class branch.
            if (slug != null && slug.length() > 0) {
                reqSQL += "WHERE i.id_instance = ci.instance_id ";
                reqSQL += "AND ci.collection_id = g.default_collection_id ";
                reqSQL += "AND g.slug = ? ";
            } else {
                reqSQL += "WHERE i.id_instance = ? ";
                // Because of the OR, a row matching only the class name also qualifies, and that
                // is how the class-name-only overload with id 0 finds widgets.
                reqSQL += "OR i.class_name = ? ";
            }
            List<String> argsArray = new ArrayList<String>();
            if (slug != null && slug.length() > 0) {
                argsArray.add(slug);
            } else {
                argsArray.add(String.valueOf(idWidget));
                argsArray.add(className);
            }
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            // the last matching row wins
            while (c.moveToNext()) {
                boolean isGood = true;
                JSONObject jsonObject = new JSONObject();
                try {
                    // If params is not valid JSON, the parse error is logged and jsonObject stays
                    // empty. That empty object is what the template check and setParams then see.
                    String params = c.getString(3);
                    jsonObject = new JSONObject(params);
                } catch (Exception e) {
                    SSUtils.log("SSCmsDAO", "Error widget : " + e.getMessage());
                }
                if (template != null && template.length() > 0) {
                    String widgetTemplate = SSJSONUtils.getStringValue(jsonObject, "template");
                    if (!widgetTemplate.contentEquals(template)) {
                        isGood = false;
                    }
                }
                if (isGood){
                    widget = new SSWidget();
                    widget.setIdInstance(c.getInt(0));
                    widget.setNom(c.getString(1));
                    widget.setContent(c.getString(2));
                    widget.setParams(jsonObject);
                }
            }
            
        } catch (Exception  e) {
            SSUtils.log("SSCMSDAO", "Error widget : " + e.getMessage());
        } finally {
            
            if (cnx != null) {
                
                if (c != null) {
                    c.close();
                }
                
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error widget  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        
        return widget;
    }
    
    /**
     * Looks up a widget by class name. Id 0 is passed as the id, so rows match by class name or by
     * instance id 0.
     */
    public static SSWidget widget(Context context, String className) {
        
        return widget(context, 0, className, null, null);

    }
    
    /**
     * Looks up a widget by id or class name, with no slug or template filter.
     */
    public static SSWidget widget(Context context, int idWidget, String className) {
        
        return widget(context, idWidget, className, null, null);

    }
    
    /**
     * Maps each requested fonticon id to its unicode string in a JSONObject. Names with no row are
     * simply absent from the result.
     */
    public static JSONObject fonticons(Context context, List<String> names) {

        JSONObject resultat = new JSONObject();
        
        SSQueriesLibrary cnx = null;
        Cursor c = null;

        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100L);
            }
            
            cnx = new SSQueriesLibrary(context);
            SQLiteDatabase queriesLibrary = cnx.getWritableDatabase();
            
            String reqSQL = "SELECT COALESCE(id_fonticon, ''), ";
            reqSQL += "COALESCE(unicode, '') ";
            reqSQL += "FROM fonticons ";
            reqSQL += "WHERE id_fonticon IN ( ";

            List<String> argsArray = new ArrayList<String>();
            // One placeholder per name, separated by commas. A comma goes before every
            // placeholder but the first.
            for (String name : names) {
                if (argsArray.size() > 0) {
                    reqSQL += ", ";
                }
                reqSQL += "?";
                argsArray.add(String.valueOf(name));
            }

            // For example, names ["a", "b"] produce "IN ( ?, ? )" with args ["a", "b"].
            reqSQL += " ) ";

            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);
            c = queriesLibrary.rawQuery(reqSQL, args);
            while (c.moveToNext()) {
                String idFonction = c.getString(0);
                String unicode = c.getString(1);
                // The keys are the ids read back from the table, so a name repeated in the input
                // yields one key.
                SSJSONUtils.setValue(resultat, idFonction, unicode);
            }

        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error fonticons : " + e.getMessage());
        } finally {
            if (cnx!=null) {
                if (c!=null) {
                    c.close();
                }
                try {
                    cnx.close();
                }
                catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error fonticons : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return resultat;
    }

}
