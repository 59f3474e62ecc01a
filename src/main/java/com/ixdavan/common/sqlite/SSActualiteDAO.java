/*
 * Caches news items in the local SQLite table actualites and reads them back as SSActualite
 * objects. Both methods poll SSQueriesLibrary.lockBase until it returns true before opening the
 * database, and both reset baseIsLocked in finally. saveActualites replaces the whole table with
 * the rows from a JSON array, converting the display date to epoch seconds. actualites returns the
 * stored rows newest first. Errors in either method are logged and not rethrown.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSActualiteDAO {
    /**
     * The DELETE and every INSERT run between a raw BEGIN and COMMIT, so the new list is written
     * as one transaction. An exception other than a bad array element leaves the loop and is
     * logged without reaching COMMIT.
     */
    public static void saveActualites(Context context, JSONArray data) {
        SSQueriesLibrary queriesLibrary = null;
        // Polls lockBase every 100 ms until it succeeds; the finally block sets baseIsLocked back
        // to false on every path, including errors.
        try {
            while (!SSQueriesLibrary.lockBase()) SystemClock.sleep(100);
            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");

            // Vider la table (préparer une insertion complète)
            String requete = "DELETE FROM actualites";
            // Because the table is cleared first, news missing from data disappears from the
            // cache, and an empty array leaves the table empty.
            db.execSQL(requete);

            // Préparer la requête
            requete = "INSERT OR REPLACE INTO actualites (";
            requete += "id_actualite, ";
            requete += "date, ";
            requete += "title, ";
            requete += "description_short, ";
            requete += "description, ";
            requete += "picture, ";
            requete += "picture2, ";
            requete += "link, ";
            requete += "app_text, ";
            requete += "app_link, ";
            requete += "app_link_direct ";
            // The eleven placeholders are bound in the same order as argsArray below.
            requete += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            JSONObject item = null;
            int i = 0;

            int maxArray = data.length();

            for (i = 0; i <= maxArray - 1; i++) {
                item = null;
                try {
                    // A bad element is printed and item stays null, so the check below skips only
                    // that item.
                    item = data.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }
                if (item != null) {
                    String id_actualite = SSJSONUtils.getStringValue(item, "id_news");
                    String date = SSJSONUtils.getStringValue(item, "date_display");
                    String title = SSJSONUtils.getStringValue(item, "title");
                    String description_short = SSJSONUtils.getStringValue(item, "description_short");
                    String description = SSJSONUtils.getStringValue(item, "description");
                    String picture = SSJSONUtils.getStringValue(item, "image_thumbnail");
                    // The loop overwrites picture for each entry; with an empty or absent images
                    // array, picture keeps its empty or null value.
                    if (picture == null || picture.length() == 0) {
                        // Sans vignette, prendre la dernière image de la liste
                        JSONArray itemImages = SSJSONUtils.getJSONArray(item, "images");
                        if (itemImages != null) {
                            if (itemImages.length() > 0) {
                                for (int j = 0; j < itemImages.length(); j++) {
                                    JSONObject itemImage = itemImages.getJSONObject(j);
                                    picture = SSJSONUtils.getStringValue(itemImage, "id_object_picture");
                                }
                            }
                        }
                    }

                    String picture2 = SSJSONUtils.getStringValue(item, "image_banner");

                    String link = SSJSONUtils.getStringValue(item, "link_rewrite");
                    // The date is parsed as yyyy-MM-dd at midnight in the default time zone and
                    // stored as seconds since the epoch. A missing date, or one before the epoch,
                    // is stored as "0". A string that does not parse throws, which ends the whole
                    // save.
                    if (!SSUtils.isNullOrEmpty(date)) {
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date dateObj = formatter.parse(date);
                        Long tstamp = dateObj.getTime() / 1000;
                        if (tstamp < 0) {
                            date = "0";
                        } else {
                            date = Long.toString(tstamp);
                        }
                    } else {
                        date = "0";
                    }
                    String app_text = SSJSONUtils.getStringValue(item, "app_btn_text");
                    String app_link = SSJSONUtils.getStringValue(item, "app_btn_link");
                    boolean app_link_direct = SSJSONUtils.getBooleanValue(item, "app_link_direct");
                    int appLinkDirect = 0;
                    // The flag is bound as the text "1" or "0" because every argument is passed as
                    // a String.
                    if (app_link_direct) {
                        appLinkDirect = 1;
                    }

                    List<String> argsArray = new ArrayList<>();
                    argsArray.add(id_actualite);
                    argsArray.add(date);
                    argsArray.add(title);
                    argsArray.add(description_short);
                    argsArray.add(description);
                    argsArray.add(picture);
                    argsArray.add(picture2);
                    argsArray.add(link);
                    argsArray.add(app_text);
                    argsArray.add(app_link);
                    argsArray.add(String.valueOf(appLinkDirect));

                    String[] args = new String[argsArray.size()];
                    args = argsArray.toArray(args);

                    db.execSQL(requete, args);
                }
            }
            db.execSQL("COMMIT;");

        } catch (Exception e) {
            SSUtils.log("SSActualiteDAO", "Error while saveActualites" + e.getMessage());
        } finally {
            if (queriesLibrary != null) {
                try {
                    queriesLibrary.close();
                } catch (Exception e) {
                    SSUtils.log("SSActualiteDAO", "Error while saveActualites : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    /**
     * Reads every row ordered by date descending and maps seven columns by position. On error it
     * logs and returns whatever items were built so far, possibly none. COALESCE turns null ids,
     * dates and pictures into 0 and null text into an empty string, so getInt and parseLong below
     * receive numbers for null columns.
     */
    public static List<SSActualite> actualites(Context context) {
        Cursor curseur = null;
        List<SSActualite> items = new ArrayList<>();

        SSQueriesLibrary queriesLibrary = null;

        try {
            while (!SSQueriesLibrary.lockBase()) SystemClock.sleep(100);
            // Takes the same lock as saveActualites, even though this method only reads.
            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase db = queriesLibrary.getWritableDatabase();

            String requeteSQL = "SELECT ";
            requeteSQL += "COALESCE(id_actualite, 0), ";
            requeteSQL += "COALESCE(date, 0), ";
            requeteSQL += "COALESCE(title, ''), ";
            requeteSQL += "COALESCE(description_short, ''), ";
            requeteSQL += "COALESCE(description, ''), ";
            requeteSQL += "COALESCE(picture, 0), ";
            requeteSQL += "COALESCE(link, '') ";
            requeteSQL += "FROM actualites ";
            requeteSQL += "ORDER BY date DESC ";

            curseur = db.rawQuery(requeteSQL, null);
            // offset walks the columns in SELECT order and is reset to 0 after each row, so adding
            // or removing a selected column needs a matching offset++ here.
            int offset = 0;

            while (curseur.moveToNext()) {
                SSActualite item = new SSActualite();

                item.setIdActualite(curseur.getInt(offset++));
                String date = curseur.getString(offset++);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault());
                sdf.format(new Date(Long.parseLong(date) * 1000L));
                item.setTitle(curseur.getString(offset++));
                // description_short is not used here.
                offset++;
                item.setDescription(curseur.getString(offset++));
                item.setPicture(curseur.getInt(offset++));
                item.setLink(curseur.getString(offset++));
                items.add(item);
                offset = 0;
            }
        } catch (Exception e) {
            SSUtils.log("SSActualiteDAO", "Error actualites : " + e.getMessage());

        } finally {
            if (queriesLibrary != null) {
                // A cursor can only exist once queriesLibrary was created, so closing it inside
                // this check covers every opened cursor.
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    queriesLibrary.close();
                } catch (Exception e) {
                    SSUtils.log("SSActualiteDAO", "actualites : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return items;
    }
}
