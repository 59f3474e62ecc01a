/*
 * Keeps a local SQLite copy of the setup data served by the IXDAVAN web services and reads it back
 * for the app. updateSetup asks the sync service for a version number and downloads the full setup
 * only when that number is higher than the one stored in shared preferences. Each JSON section
 * then goes to a save method, here or in another DAO, which deletes the target table and
 * re-inserts the rows between BEGIN and COMMIT. Every method that touches the database first polls
 * SSQueriesLibrary.lockBase every 100 ms, opens a new SSQueriesLibrary, and clears baseIsLocked in
 * its finally block. Read methods return empty or default values when a query fails.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSDevise;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPays;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contrôleur de la base de données locale SQLite avec les Webservices de IXDAVAN
 *
 * IXDAVAN COMMON
 */
public class SSSetupDAO {

    ///////////////////////////////////////////////////////////
    // WEBSERVICES
    ///////////////////////////////////////////////////////////

    public static boolean updateSetup(Context context) {

        // Stays true unless the setup download itself returns null. A failed sync, an up-to-date
        // version, or a section whose save fails and logs its error all still return true.
        boolean result = true;

        //Version du setup
        String localVersionKey = "local_setup_version";
        // The stored version is written only at the end of a complete setup pass. A run that fails
        // keeps the old number, so the next call compares against it and tries again.
        int localVersion = SSUtils.getSharedPreferenceIntValue(context, localVersionKey);

        //Object sync pour récupérer la version du setup pour sync
        org.json.JSONObject syncDictionnary = SSWebServices.sync(context);

        // When the sync call returns null, nothing is compared or saved. Control falls through to
        // the verified-review preparation and the method returns true.
        if (syncDictionnary != null) {

            //Nouveau setup uniquement si la version distante est plus récente
            String version = SSJSONUtils.getStringValue(syncDictionnary, "version");
            // A remote version that does not parse as an integer counts as the local one, so
            // nothing is refreshed. With a remote "42" and a local 41 the setup
            // is downloaded; with equal values nothing is refreshed.
            int remoteVersion = localVersion;
            try {
                remoteVersion = Integer.parseInt(version);
            } catch (NumberFormatException ex) {
                SSUtils.log("SSSetupDAO", "Error while updateSetup : " + ex.getMessage());
            }
            // Only a strictly higher remote number triggers a download. With a local 41, a remote
            // 41 or a remote 40 leaves every table untouched.
            if (remoteVersion > localVersion) {

                //Object setup pour récupérer le reste des nouvelles données
                org.json.JSONObject setupDictionnary = SSWebServices.setup(context);

                // A null setup object sets the result to false and skips the version write at the
                // end. The same remote version is therefore seen as new again on the next call.
                if (setupDictionnary != null) {
                    //Préparation des données sur le Setup

                    //Configurations
                    org.json.JSONArray configurations = SSJSONUtils.getJSONArray(setupDictionnary, "configuration");
                    // Every section below is replaced only when its array exists and is non-empty.
                    // A missing or empty key keeps the rows from the previous setup. A present
                    // array deletes the whole table before inserting, so rows absent from the new
                    // array disappear.
                    if (configurations != null && configurations.length() > 0) {
                        //Sauvegarde des configurations
                        saveConfigurations(context, configurations);
                    }

                    //Pays
                    org.json.JSONArray pays = SSJSONUtils.getJSONArray(setupDictionnary, "country");
                    if (pays != null && pays.length() > 0) {
                        //Sauvegarde des pays
                        savePays(context, pays);
                    }

                    //Devises
                    org.json.JSONArray devises = SSJSONUtils.getJSONArray(setupDictionnary, "currency");
                    if (devises != null && devises.length() > 0) {
                        //Sauvegarde des devises
                        saveDevises(context, devises);
                    }

                    //Paiements
                    org.json.JSONArray paiements = SSJSONUtils.getJSONArray(setupDictionnary, "paymentMode");
                    // Payment modes and payment brands are tested together because savePaiements
                    // clears three tables in one transaction. If only one of the two arrays
                    // arrives, all three tables keep their previous contents.
                    org.json.JSONArray marques = SSJSONUtils.getJSONArray(setupDictionnary, "paymentBrand");
                    if (paiements != null && paiements.length() > 0 && marques != null && marques.length() > 0) {
                        //Sauvegarde des paiements / marques
                        savePaiements(context, paiements, marques);
                    }

                    //Fontes Icones
                    org.json.JSONArray fonticons = SSJSONUtils.getJSONArray(setupDictionnary, "fontIcon");
                    if (fonticons != null && fonticons.length() > 0) {
                        //Sauvegarde des fontes icones
                        saveFonticons(context, fonticons);
                    }

                    //Liens universels pour le mobile
                    org.json.JSONArray universalLinks = SSJSONUtils.getJSONArray(setupDictionnary, "universalLink");
                    if (universalLinks != null && universalLinks.length() > 0) {
                        //Sauvegarde des liens universels pour le mobile
                        saveUniversalLinks(context, universalLinks);
                    }

                    //Groupes de widgets
                    org.json.JSONArray groupes = SSJSONUtils.getJSONArray(setupDictionnary, "widgetGroup");
                    // Each section is saved by a separate call that takes and releases the lock on
                    // its own. For the save methods in this class, errors are caught and logged
                    // inside the method, so one failing section does not stop the sections after
                    // it. Sections saved earlier in the run stay committed.
                    if (groupes != null && groupes.length() > 0) {
                        //Sauvegarde des groupes
                        SSCmsDAO.saveGroupes(context, groupes);
                    }

                    //Collections d'éléments
                    org.json.JSONArray collections = SSJSONUtils.getJSONArray(setupDictionnary, "widgetCollection");
                    if (collections != null && collections.length() > 0) {
                        //Sauvegarde des collections
                        SSCmsDAO.saveCollections(context, collections);
                    }

                    //Postcodes
                    org.json.JSONArray postcodes = SSJSONUtils.getJSONArray(setupDictionnary, "postcode");
                    if (postcodes != null && postcodes.length() > 0) {
                        //Sauvegarde des codes postaux
                        SSShopDAO.savePostcodes(context, postcodes);
                    }

                    //Shops
                    org.json.JSONArray shops = SSJSONUtils.getJSONArray(setupDictionnary, "store");
                    if (shops != null && shops.length() > 0) {
                        //Sauvegarde des shops
                        SSShopDAO.saveShops(context, shops);
                    }

                    //Prestations pour les shops
                    org.json.JSONArray prestations = SSJSONUtils.getJSONArray(setupDictionnary, "storeBenefit");
                    if (prestations != null && prestations.length() > 0) {
                        //Sauvegarde des prestations pour les shops
                        SSShopDAO.savePrestations(context, prestations);
                    }

                    //Macarons
                    org.json.JSONArray macarons = SSJSONUtils.getJSONArray(setupDictionnary, "macaron");
                    if (macarons != null && macarons.length() > 0) {
                        //Sauvegarde des macarons
                        SSCarteDAO.saveMacarons(context, macarons);
                    }

                    //Tags
                    org.json.JSONArray tags = SSJSONUtils.getJSONArray(setupDictionnary, "tag");
                    if (tags != null && tags.length() > 0) {
                        //Sauvegarde des tags
                        SSCarteDAO.saveTags(context, tags);
                    }

                    //Allergenes
                    org.json.JSONArray allergenes = SSJSONUtils.getJSONArray(setupDictionnary, "allergengroup");
                    if (allergenes != null && allergenes.length() > 0) {
                        //Sauvegarde des allergenes
                        SSCarteDAO.saveAllergenes(context, allergenes);
                    }

                    //Ingredients
                    org.json.JSONArray ingredients = SSJSONUtils.getJSONArray(setupDictionnary, "ingredient");
                    if (ingredients != null && ingredients.length() > 0) {
                        //Sauvegarde des ingredients
                        SSCarteDAO.saveIngredients(context, ingredients);
                    }

                    //Produits
                    org.json.JSONArray produits = SSJSONUtils.getJSONArray(setupDictionnary, "product");
                    // Products are saved before categories, and news before news flags, in the
                    // order the calls are written. Moving a call changes when its table is
                    // refreshed relative to the others during a single run.
                    if (produits != null && produits.length() > 0) {
                        //Sauvegarde des produits
                        SSCarteDAO.saveProduits(context, produits);
                    }

                    //Categories
                    org.json.JSONArray categories = SSJSONUtils.getJSONArray(setupDictionnary, "category");
                    if (categories != null && categories.length() > 0) {
                        //Sauvegarde des catégories
                        SSCarteDAO.saveCategories(context, categories);
                    }

                    //Actualites
                    org.json.JSONArray actualites = SSJSONUtils.getJSONArray(setupDictionnary, "news");
                    if (actualites != null && actualites.length() > 0) {
                        //Sauvegarde des actualités
                        SSActualiteDAO.saveActualites(context, actualites);
                    }

                    //Actualites Flags
                    org.json.JSONArray flags = SSJSONUtils.getJSONArray(setupDictionnary, "newsFlag");
                    if (flags != null && flags.length() > 0) {
                        //Sauvegarde des flags
                        SSCmsDAO.saveFlags(context, flags);
                    }

                    //Jobs
                    org.json.JSONArray jobs = SSJSONUtils.getJSONArray(setupDictionnary, "jobs");
                    if (jobs != null && jobs.length() > 0) {
                        //Sauvegarde des jobs
                        SSCmsDAO.saveJobs(context, jobs);
                    }

                    //Videos
                    org.json.JSONArray videos = SSJSONUtils.getJSONArray(setupDictionnary, "video");
                    if (videos != null && videos.length() > 0) {
                        //Sauvegarde des videos
                        SSCmsDAO.saveVideos(context, videos);
                    }

                    //Bannières
                    org.json.JSONArray banners = SSJSONUtils.getJSONArray(setupDictionnary, "banner");
                    if (banners != null && banners.length() > 0) {
                        //Sauvegarde des bannieres
                        SSCmsDAO.saveBannieres(context, banners);
                    }

                    //Instances de widgets
                    org.json.JSONArray instances = SSJSONUtils.getJSONArray(setupDictionnary, "widgetInstance");
                    if (instances != null && instances.length() > 0) {
                        //Sauvegarde des instances de widgets
                        SSCmsDAO.saveInstances(context, instances);
                    }

                    //Menus
                    org.json.JSONArray menuItems = SSJSONUtils.getJSONArray(setupDictionnary, "menu");
                    if (menuItems != null && menuItems.length() > 0) {
                        //Sauvegarde des menus
                        SSCmsDAO.saveMenus(context, menuItems);
                    }

                    //Instagram Categories
                    org.json.JSONArray instagramCategories = SSJSONUtils.getJSONArray(setupDictionnary, "instagramCategory");
                    if (instagramCategories != null && instagramCategories.length() > 0) {
                        //Sauvegarde des catégories instagram
                        SSCmsDAO.saveInstagramCategories(context, instagramCategories);
                    }

                    //Instagram Posts
                    org.json.JSONArray posts = SSJSONUtils.getJSONArray(setupDictionnary, "instagramPost");
                    if (posts != null && posts.length() > 0) {
                        //Sauvegarde des posts instagram
                        SSCmsDAO.saveInstagramPosts(context, posts);
                    }

                    //Domaine des images
                    String domainSharingImg = SSSetupDAO.configuration(context, "_DOMAIN_SHARDING_IMG_");
                    if (domainSharingImg != null && domainSharingImg.length() > 0) {
                        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseImageUrlKey), "https://"+domainSharingImg);
                    } else {
                        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseImageUrlKey), SSUtils.getSSAppBaseUrl(context));
                    }

                    //Version du setup
                    SSUtils.setSharedPreferenceValue(context, localVersionKey, Integer.parseInt(version));

                } else
                    result = false;
            }
        }

        //Préparation des avis vérifiés des produits
        SSProduit.prepareAvisVerifie(context);

        // The verified-review preparation above runs on every call, whether or not a new setup was
        // downloaded. It runs before this result is returned.
        return result;
    }

    ///////////////////////////////////////////////////////////
    // LANGUES
    ///////////////////////////////////////////////////////////

    public static void saveLangues(Context context, org.json.JSONArray langues) {
        // A null or empty array returns before the lock is taken. The existing langues rows are
        // left as they are.
        if (langues == null || langues.length() <= 0) {
            return;
        }

        SSQueriesLibrary library = null;
        try {

            // Polls with no timeout: as long as lockBase keeps returning false, the thread sleeps
            // 100 ms and tries again. Calling another locking method of this class while the lock
            // is held would therefore wait on itself.
            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            // The delete and all inserts share one explicit transaction, so readers of the table
            // see either the old list or the new one only after COMMIT.
            base.execSQL("BEGIN;");

            String requeteSQL = "DELETE FROM langues";
            base.execSQL(requeteSQL);

            requeteSQL = "INSERT INTO langues (";
            requeteSQL += "id_langue ";
            requeteSQL += ") VALUES (?) ";

            String value = null;
            // Each element is stored as the id_langue of its own row. The elements are plain
            // strings, not objects, unlike the other sections.
            for (int i = 0; i < langues.length(); i++) {
                try {
                    value = langues.getString(i);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    System.out.println(ex.getMessage());
                }
                if (value == null)
                    continue;

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(value);

                // The list is turned into the String[] that execSQL binds to the "?" placeholders
                // in order. This list-then-array pattern repeats in every method of the class.
                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                base.execSQL(requeteSQL, args);
            }
            base.execSQL("COMMIT;");
            System.out.println("saveLangues");

        } catch (Exception ex) {
            // Any failure, including a failed insert, lands here and is only logged. Callers such
            // as updateSetup cannot tell the save did not complete.
            SSUtils.log("SSSetupDAO", "Error while saveLangues : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while saveLangues : " + ex.getMessage());
                }
            }

            // Clearing the flag in finally releases the lock on both the success and the error
            // path. Without it, every later lockBase poll in the app would spin forever.
            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    private static void saveConfigurations(Context context, org.json.JSONArray configurations) {
        // Rewrites the configurations table as name/value rows, keyed by the JSON "name".
        // configuration and defaultDevise read this table later.
        if (configurations == null || configurations.length() <= 0) {
            return;
        }

        SSQueriesLibrary library = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            base.execSQL("BEGIN;");

            String requeteSQL = "DELETE FROM configurations";
            base.execSQL(requeteSQL);

            requeteSQL = "INSERT INTO configurations (";
            requeteSQL += "id_configuration, ";
            requeteSQL += "value ";
            requeteSQL += ") VALUES (?, ?) ";

            org.json.JSONObject object = null;
            for (int i = 0; i < configurations.length(); i++) {
                // Resetting object at the top of each pass makes an element that fails
                // getJSONObject skip the iteration. Without the reset, it would re-insert the
                // previous element's name and value.
                object = null;
                try {
                    object = configurations.getJSONObject(i);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    System.out.println(ex.getMessage());
                }
                if (object == null) {
                    continue;
                }

                String name = SSJSONUtils.getNullableStringValue(object, "name");
                String value = SSJSONUtils.getStringValue(object, "value");

                // Only the name is checked, because it becomes id_configuration. An entry without
                // a name is dropped, while its value is stored as getStringValue returns it.
                if (name == null) {
                    continue;
                }

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(name);
                argsArray.add(value);

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                base.execSQL(requeteSQL, args);
            }

            base.execSQL("COMMIT;");
            System.out.println("saveConfigurations");

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error while saveConfigurations : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while saveConfigurations : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    private static void savePays(Context context, org.json.JSONArray pays) {
        // Replaces the countries table. The JSON id_country is kept as text in id_pays, and pays
        // later matches it against String.valueOf of an int.
        if (pays == null || pays.length() <= 0) {
            return;
        }

        SSQueriesLibrary library = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            base.execSQL("BEGIN;");

            String requeteSQL = "DELETE FROM pays";
            base.execSQL(requeteSQL);

            requeteSQL = "INSERT INTO pays (";
            requeteSQL += "id_pays, ";
            requeteSQL += "name, ";
            requeteSQL += "iso ";
            requeteSQL += ") VALUES (?, ?, ?) ";

            org.json.JSONObject object = null;
            for (int i = 0; i < pays.length(); i++) {
                // Same per-iteration reset as in saveConfigurations, so a non-object element is
                // skipped instead of repeating the previous country.
                object = null;
                try {
                    object = pays.getJSONObject(i);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    System.out.println(ex.getMessage());
                }
                if (object == null) {
                    continue;
                }

                String idPays = SSJSONUtils.getNullableStringValue(object, "id_country");
                String name = SSJSONUtils.getStringValue(object, "name");
                String iso = SSJSONUtils.getStringValue(object, "iso_code");

                // A country is inserted only when its id, name and ISO code are all non-null. Any
                // entry missing one of them is dropped without a log line.
                if (idPays == null || name == null || iso == null) {
                    continue;
                }

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(idPays);
                argsArray.add(name);
                argsArray.add(iso);

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                base.execSQL(requeteSQL, args);
            }

            base.execSQL("COMMIT;");
            System.out.println("savePays");

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error while savePays : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while savePays : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    private static void saveDevises(Context context, org.json.JSONArray devises) {
        // Replaces the currencies table, which defaultDevise reads by joining against the
        // _ID_CURRENCY_DEFAULT_ configuration.
        if (devises == null || devises.length() <= 0) {
            return;
        }

        SSQueriesLibrary library = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            base.execSQL("BEGIN;");

            String requeteSQL = "DELETE FROM devises";
            base.execSQL(requeteSQL);

            requeteSQL = "INSERT INTO devises (";
            requeteSQL += "id_devise, ";
            requeteSQL += "nom, ";
            requeteSQL += "code_iso, ";
            requeteSQL += "signe, ";
            requeteSQL += "decimales ";
            requeteSQL += ") VALUES (?, ?, ?, ?, ?) ";

            for (int i = 0; i < devises.length(); i++) {
                // Unlike the other save loops, a non-object element is not skipped. getJSONObject
                // throws JSONException straight to the catch block below, ending the loop before
                // COMMIT.
                org.json.JSONObject object = devises.getJSONObject(i);

                String idDevise = SSJSONUtils.getStringValue(object, "id_currency");
                String nom = SSJSONUtils.getStringValue(object, "name");
                String codeIso = SSJSONUtils.getStringValue(object, "iso_code");
                String signe = SSJSONUtils.getStringValue(object, "sign");
                // The decimal count is read as an int and bound as its text form. A value of 2 is
                // bound as "2", and defaultDevise reads it back with getInt.
                int decimales = SSJSONUtils.getIntValue(object, "decimals");

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(idDevise);
                argsArray.add(nom);
                argsArray.add(codeIso);
                argsArray.add(signe);
                argsArray.add(String.valueOf(decimales));

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                base.execSQL(requeteSQL, args);
            }

            base.execSQL("COMMIT;");

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error while saveDevises : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while saveDevises : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    private static void savePaiements(Context context, org.json.JSONArray paiements, org.json.JSONArray marques) {
        // Payment brands, payment modes and the link table between them are rebuilt together. The
        // guard requires both arrays, matching the check in updateSetup.
        if (paiements == null || paiements.length() <= 0 || marques == null || marques.length() <= 0) {
            return;
        }

        SSQueriesLibrary library = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            base.execSQL("BEGIN;");

            //Suppression des paiements / marques
            String requeteSQL = "DELETE FROM paiements_marques";
            // The three tables are cleared in one transaction before anything is inserted. That
            // way, the link rows never point at brand or mode rows left over from an earlier
            // setup.
            base.execSQL(requeteSQL);

            //Suppression des marques
            requeteSQL = "DELETE FROM marques";
            base.execSQL(requeteSQL);

            //Suppression des paiements
            requeteSQL = "DELETE FROM paiements";
            base.execSQL(requeteSQL);

            //Insertion des marques
            requeteSQL = "INSERT INTO marques (";
            requeteSQL += "id_marque, ";
            requeteSQL += "name, ";
            requeteSQL += "brand, ";
            requeteSQL += "directlink, ";
            requeteSQL += "picture ";
            requeteSQL += ") VALUES (?, ?, ?, ?, ?) ";

            // Brands are inserted first. Their ids are the marque_id values that the link rows
            // inserted at the end of this method refer to.
            for (int i = 0; i < marques.length(); i++) {
                org.json.JSONObject object = SSJSONUtils.getJSONObject(marques, i);
                if (object == null) {
                    continue;
                }

                int idMarque = SSJSONUtils.getIntValue(object, "id_payment_brand");
                String name = SSJSONUtils.getStringValue(object, "name");
                String brand = SSJSONUtils.getStringValue(object, "brand");
                boolean directlink = SSJSONUtils.getBooleanValue(object, "directlink");

                // A brand needs a positive id and a non-empty name and brand code. Entries failing
                // any of these checks are skipped without a log line.
                if (idMarque <= 0 || name.length() <= 0 || brand.length() <= 0) {
                    continue;
                }

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(String.valueOf(idMarque));
                argsArray.add(name);
                argsArray.add(brand);
                // Booleans are stored as "1" or "0". The marques method turns them back into
                // booleans by comparing the stored integer with 1.
                argsArray.add((directlink == true) ? "1" : "0");

                // Stores the first positive id_object_picture found in "pictures", or 0 when there
                // is none. For example, pictures [{id 0}, {id 7}, {id 9}] give 7: the first id is
                // not positive, the loop breaks at the second, and 9 is never read.
                JSONArray pictures = SSJSONUtils.getJSONArray(object, "pictures");
                int idPicture = 0;
                if (pictures != null) {
                    for (int j = 0; j < pictures.length(); j++) {
                        JSONObject picture = SSJSONUtils.getJSONObject(pictures, j);
                        if (picture != null) {
                            idPicture = SSJSONUtils.getIntValue(picture, "id_object_picture");
                            if (idPicture > 0) {
                                break;
                            }
                        }
                    }
                }
                argsArray.add(String.valueOf(idPicture));

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                base.execSQL(requeteSQL, args);
            }

            //Insertion des paiements
            requeteSQL = "INSERT INTO paiements (";
            requeteSQL += "id_paiement, ";
            requeteSQL += "nom, ";
            requeteSQL += "provider, ";
            requeteSQL += "ignore_brand_selection, ";
            requeteSQL += "can_use_in_multi_payment, ";
            requeteSQL += "cvc_title, ";
            requeteSQL += "cvc_label, ";
            requeteSQL += "unavailable_card, ";
            requeteSQL += "pay_without_save_label, ";
            requeteSQL += "pay_without_save_only_label, ";
            requeteSQL += "pay_and_save_label, ";
            requeteSQL += "you_will_be_redirect, ";
            requeteSQL += "require_valid_brand_message, ";
            requeteSQL += "url_payment_ok, ";
            requeteSQL += "url_payment_nok, ";
            requeteSQL += "url_cancel, ";
            requeteSQL += "picture, ";
            requeteSQL += "allow_fees ";
            // There are exactly 18 placeholders, one per listed column. The args list below must
            // be filled in the same column order, with picture and allow_fees last, or values land
            // in the wrong columns.
            requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";



            for (int i = 0; i < paiements.length(); i++) {
                org.json.JSONObject object = SSJSONUtils.getJSONObject(paiements, i);
                if (object == null) {
                    continue;
                }

                int idPaiement = SSJSONUtils.getIntValue(object, "id_payment_mode");
                String classPaiement = SSJSONUtils.getStringValue(object, "name");
                String confirmation = SSJSONUtils.getStringValue(object, "provider");
                JSONObject params = SSJSONUtils.getJSONObject(object, "params");

                // A payment mode needs a positive id, a non-empty name and provider, and a
                // "params" object. Most of the stored columns come from params, so a mode without
                // params is skipped.
                if (idPaiement <= 0 || classPaiement.length() <= 0 || confirmation.length() <= 0 || params == null) {
                    continue;
                }

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(String.valueOf(idPaiement));
                argsArray.add(classPaiement);
                argsArray.add(confirmation);
                // Each text setting comes from params through getStringValue. The boolean flags
                // become "1" or "0" and are decoded again in the paiements method.
                argsArray.add((SSJSONUtils.getBooleanValue(params, "ignore_brand_selection") == true) ? "1" : "0");
                argsArray.add((SSJSONUtils.getBooleanValue(params, "can_use_in_multi_payment") == true) ? "1" : "0");
                argsArray.add(SSJSONUtils.getStringValue(params, "cvc_title"));
                argsArray.add(SSJSONUtils.getStringValue(params, "cvc_label"));
                argsArray.add(SSJSONUtils.getStringValue(params, "unavailable_card"));
                argsArray.add(SSJSONUtils.getStringValue(params, "pay_without_save_label"));
                argsArray.add(SSJSONUtils.getStringValue(params, "pay_without_save_only_label"));
                argsArray.add(SSJSONUtils.getStringValue(params, "pay_and_save_label"));
                argsArray.add(SSJSONUtils.getStringValue(params, "you_will_be_redirect"));
                argsArray.add(SSJSONUtils.getStringValue(params, "require_valid_brand_message"));
                argsArray.add(SSJSONUtils.getStringValue(params, "url_payment_ok"));
                argsArray.add(SSJSONUtils.getStringValue(params, "url_payment_nok"));
                argsArray.add(SSJSONUtils.getStringValue(params, "url_cancel"));

                // Same picture rule as for brands: the first positive id_object_picture in this
                // mode's "pictures" array, otherwise 0.
                JSONArray pictures = SSJSONUtils.getJSONArray(object, "pictures");
                int idPicture = 0;
                if (pictures != null) {
                    for (int j = 0; j < pictures.length(); j++) {
                        JSONObject picture = SSJSONUtils.getJSONObject(pictures, j);
                        if (picture != null) {
                            idPicture = SSJSONUtils.getIntValue(picture, "id_object_picture");
                            if (idPicture > 0) {
                                break;
                            }
                        }
                    }
                }
                argsArray.add(String.valueOf(idPicture));

                argsArray.add((SSJSONUtils.getBooleanValue(params, "allow_fees") == true) ? "1" : "0");

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                base.execSQL(requeteSQL, args);
            }

            //Insertion des paiements / marques
            requeteSQL = "INSERT INTO paiements_marques (";
            requeteSQL += "paiement_id, ";
            requeteSQL += "marque_id, ";
            requeteSQL += "position ";
            requeteSQL += ") VALUES (?, ?, ?) ";


            // A second pass over the same modes fills the link table from params.brand. This pass
            // only checks the id and the presence of params, so a mode skipped above for an empty
            // name or provider can still get link rows here.
            for (int i = 0; i < paiements.length(); i++) {
                org.json.JSONObject object = SSJSONUtils.getJSONObject(paiements, i);
                if (object == null) {
                    continue;
                }

                int idPaiement = SSJSONUtils.getIntValue(object, "id_payment_mode");
                JSONObject params = SSJSONUtils.getJSONObject(object, "params");
                if (params == null) {
                    continue;
                }
                JSONArray brands = SSJSONUtils.getJSONArray(params, "brand");

                if (idPaiement <= 0 || brands == null) {
                    continue;
                }

                // The position stored is the brand's index in the JSON array, and marques sorts by
                // it. For mode 5 with brands [4, 0, 9], the rows are (5, 4, 0) and (5, 9, 2): the
                // 0 is skipped, but its index is still used up.
                for (int j = 0; j < brands.length(); j++) {
                    int idBrand = SSJSONUtils.getIntValue(brands, j);
                    if (idBrand <= 0) {
                        continue;
                    }

                    List<String> argsArray = new ArrayList<String>();
                    argsArray.add(String.valueOf(idPaiement));
                    argsArray.add(String.valueOf(idBrand));
                    argsArray.add(String.valueOf(j));

                    String[] args = new String[(argsArray.size())];
                    args = argsArray.toArray(args);

                    base.execSQL(requeteSQL, args);
                }
            }

            base.execSQL("COMMIT;");

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error while savePaiements : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while savePaiements : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    private static void saveFonticons(Context context, org.json.JSONArray fonticons) {
        if (fonticons == null || fonticons.length() <= 0) {
            return;
        }

        SSQueriesLibrary library = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            base.execSQL("BEGIN;");

            String requeteSQL = "DELETE FROM fonticons";
            base.execSQL(requeteSQL);

            requeteSQL = "INSERT INTO fonticons (";
            requeteSQL += "id_fonticon, ";
            requeteSQL += "unicode ";
            requeteSQL += ") VALUES (?, ?) ";

            org.json.JSONObject object = null;
            for (int i = 0; i < fonticons.length(); i++) {
                object = null;
                try {
                    object = fonticons.getJSONObject(i);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    System.out.println(ex.getMessage());
                }
                if (object == null) {
                    continue;
                }

                String idFonticon = SSJSONUtils.getNullableStringValue(object, "name");
                String unicode = SSJSONUtils.getStringValue(object, "unicode");

                if (idFonticon == null || unicode == null) {
                    continue;
                }

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(idFonticon);
                argsArray.add(unicode);

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                base.execSQL(requeteSQL, args);
            }

            base.execSQL("COMMIT;");
            System.out.println("saveFonticons");

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error while saveFonticons : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while saveFonticons : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    public static void saveModifiers(Context context, org.json.JSONArray modes, Integer idStore) {
        // Replaces the payment and brand restrictions of a single store. Only rows whose shop_id
        // equals idStore are deleted, so other stores' rows survive. There is no empty-array
        // guard, so an empty modes array clears this store's rows and inserts nothing.
        SSQueriesLibrary library = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            base.execSQL("BEGIN;");

            //Suppression des marques / modifiers
            String requeteSQL = "DELETE FROM marques_modifiers ";
            requeteSQL += "WHERE shop_id = ? ";

            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idStore));

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            base.execSQL(requeteSQL, args);

            //Suppression des paiements / modifiers
            requeteSQL = "DELETE FROM paiements_modifiers ";
            requeteSQL += "WHERE shop_id = ? ";

            argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idStore));

            args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            base.execSQL(requeteSQL, args);

            //Insertion des paiements / modifiers
            requeteSQL = "INSERT INTO paiements_modifiers (";
            requeteSQL += "paiement_id, ";
            requeteSQL += "shop_id, ";
            requeteSQL += "vae, ";
            requeteSQL += "vad ";
            requeteSQL += ") VALUES (?, ?, ?, ?) ";

            // One paiements_modifiers row is written per mode that has a non-empty
            // id_payment_mode. It records whether the mode is allowed in each of the two contexts
            // read by paiementsRestrictions(context, idStore, vae) and paiement.
            for (int i = 0; i < modes.length(); i++) {
                JSONObject mode = modes.getJSONObject(i);
                if (mode != null) {

                    String idPaymentMethod = SSJSONUtils.getStringValue(mode, "id_payment_mode");

                    if (idPaymentMethod != null && idPaymentMethod.length() > 0) {
                        // The same argsArray instance is cleared and refilled for every row.
                        // Leaving out the clear would bind extra values from the previous row.
                        argsArray.clear();
                        argsArray.add(idPaymentMethod);
                        argsArray.add(String.valueOf(idStore));

                        boolean vae = SSJSONUtils.getBooleanValue(mode, "vae");
                        argsArray.add((vae) ? "1" : "0");

                        boolean vad = SSJSONUtils.getBooleanValue(mode, "vad");
                        argsArray.add((vad) ? "1" : "0");

                        args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        base.execSQL(requeteSQL, args);
                    }
                }
            }


            //Insertion des marques / modifiers
            requeteSQL = "INSERT INTO marques_modifiers (";
            requeteSQL += "marque_id, ";
            requeteSQL += "shop_id ";
            requeteSQL += ") VALUES (?, ?) ";

            // Brand restrictions come from each mode's params.brand. Every entry is bound through
            // getString without the positive-id filter that savePaiements applies, and
            // marquesRestrictions returns them per store.
            for (int i = 0; i < modes.length(); i++) {
                JSONObject mode = modes.getJSONObject(i);
                if (mode != null) {
                    JSONObject paramsJSON = SSJSONUtils.getJSONObject(mode, "params");
                    if (paramsJSON != null) {

                        JSONArray brandsJSONArray = SSJSONUtils.getJSONArray(paramsJSON, "brand");
                        if (brandsJSONArray != null) {
                            for (int j = 0; j < brandsJSONArray.length(); j++) {
                                String brand = brandsJSONArray.getString(j);
                                argsArray.clear();
                                argsArray.add(brand);
                                argsArray.add(String.valueOf(idStore));

                                args = new String[argsArray.size()];
                                args = argsArray.toArray(args);

                                base.execSQL(requeteSQL, args);
                            }
                        }
                    }
                }
            }

            base.execSQL("COMMIT;");

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error while saveModifiers : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while saveModifiers : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    public static void saveUniversalLinks(Context context, org.json.JSONArray universalLinks) {
        // Rewrites the whole universal_links table. There is no null or empty guard, so an empty
        // array clears it, and a null array makes the loop throw into the catch block.
        SSQueriesLibrary library = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();
            base.execSQL("BEGIN;");

            //Suppression des universal links
            String requeteSQL = "DELETE FROM universal_links ";
            base.execSQL(requeteSQL);

            //Insertion des universal links
            requeteSQL = "INSERT INTO universal_links (";
            requeteSQL += "id_universal_link, ";
            requeteSQL += "universal_link, ";
            requeteSQL += "deeplink ";
            requeteSQL += ") VALUES (?, ?, ?) ";

            for (int i = 0; i < universalLinks.length(); i++) {
                JSONObject universalLink = universalLinks.getJSONObject(i);
                if (universalLink != null) {

                    String link = SSJSONUtils.getStringValue(universalLink, "universal_link");
                    String deeplink = SSJSONUtils.getStringValue(universalLink, "deeplink");

                    // Links with an empty universal link or an empty deeplink are skipped. The
                    // others keep their array index as id.
                    if (link.length() <= 0 || deeplink.length() <= 0) {
                        continue;
                    }

                    List<String> argsArray = new ArrayList<String>();
                    // The id is the element's array index, so ids follow the server's order and
                    // have gaps where entries were skipped. For [valid, empty, valid], the ids are
                    // 0 and 2. universalLinks sorts by this id, which preserves the server's
                    // order.
                    argsArray.add(String.valueOf(i));
                    argsArray.add(link);
                    argsArray.add(deeplink);

                    String[] args = new String[(argsArray.size())];
                    args = argsArray.toArray(args);

                    base.execSQL(requeteSQL, args);
                }
            }

            base.execSQL("COMMIT;");

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error while saveUniversalLinks : " + ex.getMessage());

        } finally {
            if (library != null) {
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error while saveUniversalLinks : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    ///////////////////////////////////////////////////////////
    // SETUP
    ///////////////////////////////////////////////////////////

    public static String configuration(Context context, String identifiant) {
        // Returns the value stored for one configuration key. The result is an empty string when
        // the key is absent, when the value is NULL (through COALESCE), or when the query fails.
        String configuration = "";

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            // A writable handle is opened even for reads. The query still runs under the same
            // global lock as the writers.
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(value, '') ";
            requeteSQL += "FROM configurations ";
            requeteSQL += "WHERE id_configuration = ? ";

            List<String> argsArray = new ArrayList<>();
            argsArray.add(String.valueOf(identifiant));

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            resultats = base.rawQuery(requeteSQL, args);

            // Every matching row overwrites the result, so if several rows share the key, the last
            // one returned by SQLite wins.
            while (resultats.moveToNext()) {
                configuration = resultats.getString(0);
            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error configuration : " + ex.getMessage());

        } finally {
            if (library != null) {
                // The cursor is closed before its database helper is closed. Both steps are
                // skipped when the helper was never created.
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error configuration : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return configuration;
    }

    public static List<String> langues(Context context) {
        // Returns the stored language ids, sorted ascending as text. The list is empty when the
        // table is empty or the query fails.
        List<String> langues = new ArrayList<>();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_langue, '') ";
            requeteSQL += "FROM langues ";
            requeteSQL += "ORDER BY id_langue ASC ";

            resultats = base.rawQuery(requeteSQL, null);
            while (resultats.moveToNext()) {
                String id = resultats.getString(0);

                langues.add(id);

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error langues : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error langues : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return langues;
    }

    public static SSPays pays(Context context, int idPays) {
        // The SSPays created up front is what callers get when no row matches or an error occurs,
        // so the result is never null. The id is compared as text, because savePays stored it as
        // text.
        SSPays pays = new SSPays();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_pays, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(iso, '') ";
            requeteSQL += "FROM pays ";
            requeteSQL += "WHERE id_pays = ? ";

            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idPays));

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            resultats = base.rawQuery(requeteSQL, args);
            while (resultats.moveToNext()) {

                // A fresh object is built for each row, so only the last matching row is returned.
                pays = new SSPays();
                pays.setIdPays(resultats.getInt(0));
                pays.setNom(resultats.getString(1));
                pays.setIso(resultats.getString(2));

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error pays : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error pays : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return pays;
    }

    /**
     * Resolves the default currency in one query. A subselect takes the _ID_CURRENCY_DEFAULT_
     * value from configurations and looks up that id in devises. When either table lacks its row,
     * the method returns a default SSDevise rather than null.
     */
    public static SSDevise defaultDevise(Context context) {
        SSDevise devise = new SSDevise();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_devise, 0), ";
            requeteSQL += "COALESCE(nom, ''), ";
            requeteSQL += "COALESCE(code_iso, ''), ";
            requeteSQL += "COALESCE(signe, ''), ";
            requeteSQL += "COALESCE(decimales, '') ";
            requeteSQL += "FROM devises ";
            requeteSQL += "WHERE id_devise IN ( ";
            requeteSQL += " SELECT value ";
            requeteSQL += " FROM configurations ";
            requeteSQL += " WHERE id_configuration = '_ID_CURRENCY_DEFAULT_' ";
            requeteSQL += ") ";

            resultats = base.rawQuery(requeteSQL, null);
            while (resultats.moveToNext()) {

                // The same object is overwritten for each row, so the last matching currency is
                // kept.
                devise.setIdDevise(resultats.getInt(0));
                devise.setNom(resultats.getString(1));
                devise.setCodeIso(resultats.getString(2));
                devise.setSigne(resultats.getString(3));
                devise.setDecimales(resultats.getInt(4));

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error devise : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error devise : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return devise;
    }

    /**
     * Lists payment modes sorted by name. A positive idPaiement takes priority and filters on that
     * id alone. Otherwise a non-empty providers list filters on provider. With neither, all modes
     * are returned.
     */
    public static List<SSPaiement> paiements(Context context, List<String> providers, Integer idPaiement) {
        List<SSPaiement> paiements = new ArrayList<>();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            StringBuilder requeteSQL = new StringBuilder();
            requeteSQL.append("SELECT COALESCE(id_paiement, 0), ");
            requeteSQL.append("COALESCE(nom, ''), ");
            requeteSQL.append("COALESCE(provider, ''), ");
            requeteSQL.append("COALESCE(ignore_brand_selection, 0), ");
            requeteSQL.append("COALESCE(can_use_in_multi_payment, 0), ");
            requeteSQL.append("COALESCE(cvc_title, ''), ");
            requeteSQL.append("COALESCE(cvc_label, ''), ");
            requeteSQL.append("COALESCE(unavailable_card, ''), ");
            requeteSQL.append("COALESCE(pay_without_save_label, ''), ");
            requeteSQL.append("COALESCE(pay_without_save_only_label, ''), ");
            requeteSQL.append("COALESCE(pay_and_save_label, ''), ");
            requeteSQL.append("COALESCE(you_will_be_redirect, ''), ");
            requeteSQL.append("COALESCE(require_valid_brand_message, ''), ");
            requeteSQL.append("COALESCE(url_payment_ok, ''), ");
            requeteSQL.append("COALESCE(url_payment_nok, ''), ");
            requeteSQL.append("COALESCE(url_cancel, ''), ");
            requeteSQL.append("COALESCE(picture, 0), ");
            requeteSQL.append("COALESCE(allow_fees, 0) ");
            requeteSQL.append("FROM paiements ");
            if (idPaiement != null && idPaiement > 0) {
                requeteSQL.append("WHERE id_paiement = ? ");
            } else if (providers != null && providers.size() > 0) {
                requeteSQL.append("WHERE provider IN ( ");
                // One placeholder is emitted per provider. For ["a", "b"], the clause is "WHERE
                // provider IN ( ?, ? ) ".
                for (int i = 0; i < providers.size(); i++) {
                    if(i > 0){
                        requeteSQL.append(", ");
                    }
                    requeteSQL.append("?");
                }
                requeteSQL.append(" ) ");
            }
            requeteSQL.append("ORDER BY nom ASC ");

            // The argument branches repeat the conditions used to build the WHERE clause, in the
            // same order. Changing one without the other would leave the placeholders and bound
            // values out of step.
            if (idPaiement != null && idPaiement > 0) {
                List<String> argsArray = new ArrayList<String>();
                argsArray.add(String.valueOf(idPaiement));

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                resultats = base.rawQuery(requeteSQL.toString(), args);
            } else if (providers != null && providers.size() > 0) {
                List<String> argsArray = new ArrayList<String>();
                for (int i = 0; i < providers.size(); i++) {
                    argsArray.add(String.valueOf(providers.get(i)));
                }

                String[] args = new String[(argsArray.size())];
                args = argsArray.toArray(args);

                resultats = base.rawQuery(requeteSQL.toString(), args);
            } else {
                resultats = base.rawQuery(requeteSQL.toString(), null);
            }

            while (resultats.moveToNext()) {

                SSPaiement paiement = new SSPaiement();
                paiement.setIdPaiement(resultats.getInt(0));
                paiement.setNom(resultats.getString(1));
                paiement.setProvider(resultats.getString(2));
                // The flags were stored as 1 or 0. Any other stored integer decodes as false.
                paiement.setIgnoreBrandSelection((resultats.getInt(3) == 1) ? true : false);
                paiement.setCanUseInMultiPayment((resultats.getInt(4) == 1) ? true : false);
                paiement.setCvcTitle(resultats.getString(5));
                paiement.setCvcLabel(resultats.getString(6));
                paiement.setUnavailableCard(resultats.getString(7));
                paiement.setPayWithoutSaveLabel(resultats.getString(8));
                paiement.setPayWithoutSaveOnlyLabel(resultats.getString(9));
                paiement.setPayAndSaveLabel(resultats.getString(10));
                paiement.setYouWillBeRedirect(resultats.getString(11));
                paiement.setRequireValidBrandMessage(resultats.getString(12));
                // The three URL columns map to confirmation, erreur and annulation, in that order:
                // payment OK, payment not OK, and cancel.
                paiement.setConfirmation(resultats.getString(13));
                paiement.setErreur(resultats.getString(14));
                paiement.setAnnulation(resultats.getString(15));
                paiement.setPicture(resultats.getInt(16));
                paiement.setAllowFees((resultats.getInt(17) == 1) ? true : false);
                paiements.add(paiement);

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error paiements : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error paiements : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return paiements;
    }

    public static List<SSPaiement> paiements(Context context, List<String> providers) {
        // Delegates with a null id, so only the providers filter can apply.
        return paiements(context, providers, null);
    }

    public static List<SSPaiement> paiements(Context context) {
        // Delegates with both filters null, which returns every stored payment mode.
        return paiements(context, null, null);
    }

    public static HashMap<Integer, Boolean> paiementsRestrictions(Context context, List<String> idsProduits) {
        // For the given products, collects the payment modes they restrict. Only products flagged
        // has_payment_restrictions = 1 and linked through produits_paiements count. The result
        // maps each payment id to a boolean.
        HashMap<Integer, Boolean> paiements = new HashMap<>();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            StringBuilder requeteSQL = new StringBuilder();
            requeteSQL.append("SELECT pa.paiement_id, ");
            // MIN over force_if_empty makes the flag true only when every matching product row has
            // 1. For payment 3 linked to two products with 1 and 0, MIN is 0 and the map holds
            // false.
            requeteSQL.append("MIN(pa.force_if_empty) AS force_if_empty ");
            requeteSQL.append("FROM produits pr, ");
            requeteSQL.append("produits_paiements pa ");
            requeteSQL.append("WHERE pr.id_produit = pa.produit_id ");

            requeteSQL.append("AND pr.id_produit IN (");

            List<String> argsArray = new ArrayList<String>();
            if (idsProduits != null && idsProduits.size() > 0) {
                // Each product id adds one placeholder and one bound argument in the same pass, so
                // the two always line up.
                for (int i = 0; i < idsProduits.size(); i++) {
                    if(i > 0){
                        requeteSQL.append(", ");
                    }
                    requeteSQL.append("?");
                    argsArray.add(String.valueOf(idsProduits.get(i)));
                }
            }

            requeteSQL.append(") ");
            requeteSQL.append( "AND pr.has_payment_restrictions = 1 ");
            requeteSQL.append("GROUP BY pa.paiement_id ");

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            resultats = base.rawQuery(requeteSQL.toString(), args);
            while (resultats.moveToNext()) {
                int idPaiement = resultats.getInt(0);
                boolean forceIfEmpty = (resultats.getInt(1) == 1) ? true : false;

                paiements.put(idPaiement, forceIfEmpty);
            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return paiements;
    }

    public static List<Integer> paiementsRestrictions(Context context, int idStore, boolean vae) {
        // Returns the ids of the payment modes that saveModifiers enabled for this store. vae
        // selects rows where vae = 1, otherwise rows where vad = 1.
        List<Integer> paiements = new ArrayList<>();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(p.id_paiement, 0) ";
            requeteSQL += "FROM paiements p, ";
            requeteSQL += "paiements_modifiers pm ";
            requeteSQL += "WHERE p.id_paiement = pm.paiement_id ";
            requeteSQL += "AND pm.shop_id = ? ";
            if (vae) {
                requeteSQL += "AND pm.vae = 1 ";
            } else {
                requeteSQL += "AND pm.vad = 1 ";
            }

            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idStore));

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            resultats = base.rawQuery(requeteSQL, args);
            while (resultats.moveToNext()) {

                int idPaiement = resultats.getInt(0);
                paiements.add(idPaiement);

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return paiements;
    }

    public static List<Integer> marquesRestrictions(Context context, int idStore) {
        // Returns the brand ids stored for this store by saveModifiers, in no specified order. The
        // list is empty when the store has none or the query fails.
        List<Integer> marques = new ArrayList<>();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(marque_id, 0) ";
            requeteSQL += "FROM marques_modifiers ";
            requeteSQL += "WHERE shop_id = ? ";

            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(idStore));

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            resultats = base.rawQuery(requeteSQL, args);
            while (resultats.moveToNext()) {

                int idMarque = resultats.getInt(0);
                marques.add(idMarque);

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error marquesRestrictions : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error marquesRestrictions : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return marques;
    }

    public static SSPaiement paiement(Context context, List<String> classPaiement, int idStore, boolean vae) {
        // Finds a payment mode whose provider is in the given list and that is enabled for the
        // store in the chosen vae or vad context. Returns null when nothing matches, and the last
        // matching row when several do.
        SSPaiement paiement = null;

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(p.id_paiement, 0), ";
            requeteSQL += "COALESCE(p.nom, ''), ";
            requeteSQL += "COALESCE(p.url_payment_ok, ''), ";
            requeteSQL += "COALESCE(p.url_payment_nok, ''), ";
            requeteSQL += "COALESCE(p.url_cancel, '') ";
            requeteSQL += "FROM paiements p, ";
            requeteSQL += "paiements_modifiers pm ";
            requeteSQL += "WHERE p.provider IN (";

            // Builds one placeholder per provider: three providers give "IN (?, ?, ?)".
            for (int i = 0; i < classPaiement.size(); i++) {
                if( i == 0 ){
                    requeteSQL += "?";
                }else{
                    requeteSQL += ", ?";
                }
            }

            requeteSQL += ") ";
            requeteSQL += "AND p.id_paiement = pm.paiement_id ";
            requeteSQL += "AND pm.shop_id = ? ";
            if (vae) {
                requeteSQL += "AND pm.vae = 1 ";
            } else {
                requeteSQL += "AND pm.vad = 1 ";
            }


            List<String> argsArray = new ArrayList<String>();
            for (int i = 0; i < classPaiement.size(); i++) {
                argsArray.add(String.valueOf(classPaiement.get(i)));
            }
            // The store id is appended after all provider values, because its placeholder comes
            // after the IN list in the SQL.
            argsArray.add(String.valueOf(idStore));

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            resultats = base.rawQuery(requeteSQL, args);
            while (resultats.moveToNext()) {

                paiement = new SSPaiement();
                paiement.setIdPaiement(resultats.getInt(0));
                paiement.setNom(resultats.getString(1));
                paiement.setConfirmation(resultats.getString(2));
                paiement.setErreur(resultats.getString(3));
                paiement.setAnnulation(resultats.getString(4));

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error paiement : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error paiement : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return paiement;
    }

    public static List<SSMarque> marques(Context context, Integer idPaiement) {
        // Joins brands with their links to payment modes and sorts them by the position
        // savePaiements stored. With a null idPaiement, links for every mode are returned, so a
        // brand used by two modes appears twice, each time with its own idPaiement.
        List<SSMarque> marques = new ArrayList<>();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_marque, 0), ";
            requeteSQL += "COALESCE(p.paiement_id, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(brand, ''), ";
            requeteSQL += "COALESCE(directlink, 0), ";
            requeteSQL += "COALESCE(picture, 0) ";
            requeteSQL += "FROM marques m, ";
            requeteSQL += "paiements_marques p ";
            requeteSQL += "WHERE m.id_marque = p.marque_id ";
            if (idPaiement != null) {
                requeteSQL += "AND p.paiement_id = ? ";
            }
            requeteSQL += "ORDER BY p.position ASC ";

            List<String> argsArray = new ArrayList<String>();
            if (idPaiement != null) {
                argsArray.add(String.valueOf(idPaiement));
            }

            String[] args = new String[(argsArray.size())];
            args = argsArray.toArray(args);

            resultats = base.rawQuery(requeteSQL, args);
            while (resultats.moveToNext()) {

                SSMarque marque = new SSMarque();
                marque.setIdMarque(resultats.getInt(0));
                marque.setIdPaiement(resultats.getInt(1));
                marque.setNom(resultats.getString(2));
                marque.setBrand(resultats.getString(3));
                marque.setDirectlink((resultats.getInt(4) == 1) ? true : false);
                marque.setPicture(resultats.getInt(5));
                marques.add(marque);

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error marques : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error marques : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return marques;
    }

    public static List<SSMarque> marques(Context context) {
        // Delegates with a null payment id, returning every brand link across all payment modes.
        return marques(context, null);
    }

    public static boolean shouldShowPaiements(Context context) {
        // Always returns false, whatever the stored data or context.
        return false;
    }

    public static List<SSUniversalLink> universalLinks(Context context) {
        // Returns the universal links sorted by their stored index, which reproduces the order
        // they had in the setup array. The list is empty on error.
        List<SSUniversalLink> universalLinks = new ArrayList<>();

        SSQueriesLibrary library = null;
        Cursor resultats = null;
        try {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            library = new SSQueriesLibrary(context);
            SQLiteDatabase base = library.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_universal_link, 0), ";
            requeteSQL += "COALESCE(universal_link, ''), ";
            requeteSQL += "COALESCE(deeplink, '') ";
            requeteSQL += "FROM universal_links ";
            requeteSQL += "ORDER BY id_universal_link ASC ";

            resultats = base.rawQuery(requeteSQL, null);
            while (resultats.moveToNext()) {

                SSUniversalLink universalLink = new SSUniversalLink();
                universalLink.setIdUniversalLink(resultats.getInt(0));
                universalLink.setUniversalLink(resultats.getString(1));
                universalLink.setDeeplink(resultats.getString(2));
                universalLinks.add(universalLink);

            }

        } catch (Exception ex) {
            SSUtils.log("SSSetupDAO", "Error universalLinks : " + ex.getMessage());

        } finally {
            if (library != null) {
                if (resultats != null) {
                    resultats.close();
                }
                try {
                    library.close();
                } catch (Exception ex) {
                    SSUtils.log("SSSetupDAO", "Error universalLinks : " + ex.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }

        return universalLinks;
    }

}
