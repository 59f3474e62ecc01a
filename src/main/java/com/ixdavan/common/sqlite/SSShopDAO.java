/*
 * Keeps a local SQLite copy of shops, their opening hours, time slots, postcode and district
 * areas, prestations and app messages, and answers the app's lookups from it. The save methods
 * take JSON arrays, clear the tables they own and refill them between BEGIN and COMMIT, skipping
 * entries that lack required fields. The read methods build parameterised SELECTs and map each row
 * onto SSShop, SSHoraire, SSPrestation, SSMessage or plain JSON objects. Before opening a
 * connection, every method that touches the database spins on SSQueriesLibrary.lockBase(),
 * sleeping 100 ms between tries, and afterwards sets the shared static flag
 * SSQueriesLibrary.baseIsLocked back to false. Days are stored as numbers 0 to 6 and times as HHMM
 * integers, and the readers rely on both forms.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.PolyUtil;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.models.shop.SSPrestation;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a log tag and has no instance state, so calls coordinate only
 * through SSQueriesLibrary's static lock flag.
 */
public class SSShopDAO {

    /**
     * Log tag passed to SSUtils.log by most methods; countByType and postcode log under their own
     * literal instead.
     */
    private static final String TAG = "SSShopDAO";


    /**
     * Fetches the message list from SSWebServices and passes it straight to saveMessages, which
     * replaces the whole messages table. If the fetch yields null, saveMessages still empties the
     * table and commits.
     */
    public static void updateMessages(Context context)
    {

        JSONArray jsonArray = SSWebServices.messages(context);
        saveMessages(context,jsonArray);

    }


    /**
     * Replaces the postcode, district and polygon tables with the content of the array. Each entry
     * is one postcode with its city, its own polygons and a districts array whose entries carry
     * their own polygons. The array is read in four passes, one per target table, all inside one
     * transaction. A null or empty array returns before any lock or connection is taken, so the
     * stored data is left as it was rather than cleared.
     */
    public static void savePostcodes(Context context, JSONArray postcodes)
    {

        if (postcodes == null || postcodes.length() <= 0)
        {

            return;
        }

        SSQueriesLibrary connexion = null;

        try
        {

            // Busy-waits on the shared lock, checking every 100 ms with no timeout, so this call
            // waits for as long as another holder keeps the flag set. The finally block below
            // clears the flag even when an exception ends the save.
            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);

            }


            SQLiteDatabase database;

            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            //DEBUT TRANSACTION
            database.execSQL("BEGIN;");


            String requeteSQL = "";
            List<String> argsArray;

            // Clears the polygon tables, keyed by district_id and postcode_id, before districts
            // and postcodes, whose ids they refer to. Everything from the BEGIN above until COMMIT
            // is one transaction. An exception that escapes to the outer catch skips COMMIT, so
            // none of these deletes or inserts get committed.
            requeteSQL = "DELETE FROM districts_polygons";
            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM postcodes_polygons";
            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM districts";
            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM postcodes";
            database.execSQL(requeteSQL);


            //PREPARATION INSERTION DES POSTCODES

            requeteSQL = "INSERT INTO postcodes (";

            requeteSQL += "id_postcode, ";
            requeteSQL += "postcode, ";
            requeteSQL += "ville ";

            requeteSQL += ") VALUES (?, ?, ?) ";

            // First pass: one postcodes row for each entry that is an object with all three fields
            // present. Other entries are skipped. An insert that throws is logged by the inner
            // catch, and the loop goes on inside the same transaction.
            for (int i = 0; i <= postcodes.length()-1; i++) {

                JSONObject jsonObject = SSJSONUtils.getJSONObject(postcodes, i);

                if (jsonObject == null) {

                    continue;
                }

                String idPostCode = SSJSONUtils.getNullableStringValue(jsonObject, "id_postcode");
                String postcode = SSJSONUtils.getNullableStringValue(jsonObject, "postcode");
                String ville = SSJSONUtils.getNullableStringValue(jsonObject, "city");

                if (idPostCode == null || postcode == null || ville == null) {

                    continue;
                }


                try {

                    argsArray = new ArrayList<String>();

                    argsArray.add(String.valueOf(idPostCode));
                    argsArray.add(postcode);
                    argsArray.add(ville);

                    String[] args = new String[argsArray.size()];
                    args = argsArray.toArray(args);

                    database.execSQL(requeteSQL, args);
                }
                catch (Exception exception) {
                    SSUtils.log(TAG, "Error while savePostcode" + exception.getMessage());
                }
            }



            //PREPARATION INSERTION DES POLYGONES

            requeteSQL = "INSERT INTO postcodes_polygons (";

            requeteSQL += "postcode_id, ";
            requeteSQL += "position, ";
            requeteSQL += "polygon ";

            requeteSQL += ") VALUES (?, ?, ?) ";


            // Second pass: each postcode's polygons array holds polygons, each an array of {lat,
            // lng} objects. Every polygon becomes one row, encoded by PolyUtil.encode into
            // Google's encoded-polyline text, which polygons() turns back into LatLng lists with
            // PolyUtil.decode.
            for (int i = 0; i < postcodes.length(); i++) {

                JSONObject jsonObject = SSJSONUtils.getJSONObject(postcodes, i);

                if (jsonObject == null)
                {

                    continue;
                }

                String idPostCode = SSJSONUtils.getStringValue(jsonObject, "id_postcode");

                JSONArray arrayPolygon = SSJSONUtils.getJSONArray(jsonObject, "polygons");

                // Here the id is tested for emptiness instead of null. An entry skipped by the
                // first pass for a missing postcode or city can therefore still get polygon rows.
                if (idPostCode.length() <= 0 || arrayPolygon == null)
                {

                    continue;
                }

                for (int j = 0; j < arrayPolygon.length(); j++) {

                    JSONArray polygon = SSJSONUtils.getJSONArray(arrayPolygon, j);

                    if (polygon == null || polygon.length() <= 0)
                    {

                        continue;
                    }

                    ArrayList<LatLng> listdata = new ArrayList<>();

                    // Points missing lat or lng are dropped one at a time, so the polygon keeps
                    // its other points. If every point is dropped, the row is still written,
                    // holding the encoding of an empty path.
                    for (int k = 0; k < polygon.length(); k++)
                    {

                        JSONObject jsonObjectCoord = SSJSONUtils.getJSONObject(polygon, k);

                        if (jsonObjectCoord == null)
                        {

                            continue;
                        }

                        Double latitude = SSJSONUtils.getDoubleValueNullable(jsonObjectCoord, "lat");
                        Double longitude = SSJSONUtils.getDoubleValueNullable(jsonObjectCoord, "lng");

                        if (latitude == null || longitude == null)
                        {

                            continue;
                        }


                        listdata.add(new LatLng(latitude, longitude));
                    }


                    argsArray = new ArrayList<String>();

                    argsArray.add(idPostCode);
                    // position is the polygon's index j in the source array, not a count of rows
                    // written, so skipped polygons leave gaps. With valid polygons at indexes 0
                    // and 2 and an empty one at 1, the stored positions are 0 and 2.
                    argsArray.add(String.valueOf(j));
                    argsArray.add(PolyUtil.encode(listdata));

                    String[] args = new String[argsArray.size()];
                    args = argsArray.toArray(args);

                    // This insert has no inner try, so a failure here goes to the outer catch and
                    // ends the whole save before COMMIT.
                    database.execSQL(requeteSQL, args);
                }
            }



            // Insertion des DISTRICTS

            requeteSQL = "INSERT INTO districts (";

            requeteSQL += "id_district, ";
            requeteSQL += "postcode_id, ";
            requeteSQL += "name ";

            requeteSQL+=") VALUES (?, ?, ?) ";


            // On boucle sur tout les postcodes
            for (int i = 0 ; i<=postcodes.length()-1 ;i++)
            {

                // Third pass: re-reads the same postcode objects and writes each district, linked
                // to its postcode through postcode_id. The districts' polygons are handled in the
                // fourth pass.
                JSONObject jsonPostCode = SSJSONUtils.getJSONObject(postcodes,i);

                if (jsonPostCode == null)
                {

                    continue;
                }

                String idPostCode = SSJSONUtils.getNullableStringValue(jsonPostCode, "id_postcode");

                JSONArray arrayDistricts = SSJSONUtils.getJSONArray(jsonPostCode, "districts");

                if (idPostCode == null || arrayDistricts == null)
                {

                    continue;
                }


                for (int j = 0; j <= arrayDistricts.length()-1; j++) {

                    // org.json's getJSONObject throws when an entry is not an object, instead of
                    // returning null. This call sits outside the per-row try, so such an entry
                    // ends the whole save at the outer catch before COMMIT.
                    JSONObject jsonDistrict = arrayDistricts.getJSONObject(j);

                    if (jsonDistrict == null)
                    {

                        continue;
                    }

                    String idDistrict = SSJSONUtils.getNullableStringValue(jsonDistrict, "id_district");
                    String name = SSJSONUtils.getNullableStringValue(jsonDistrict, "name");

                    if (name == null || idDistrict == null)
                    {

                        continue;
                    }


                    try {

                        argsArray = new ArrayList<String>();

                        argsArray.add(String.valueOf(idDistrict));
                        argsArray.add(idPostCode);
                        argsArray.add(name);

                        String[] args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        database.execSQL(requeteSQL, args);
                    }
                    catch (Exception exception) {
                        SSUtils.log(TAG, "Error while savePostcode" + exception.getMessage());
                    }
                }
            }



            //Insertion des polygones DISTRICTS

            requeteSQL= "INSERT INTO districts_polygons (";

            requeteSQL += "district_id, ";
            requeteSQL += "position, ";
            requeteSQL+= "polygon ";

            requeteSQL+=") VALUES (?, ?, ?) ";

            for (int i =0 ; i<=postcodes.length()-1 ;i++)
            {

                // Fourth pass: each district's polygons, stored like the postcode polygons but
                // keyed by district_id, with position k being the polygon's index in that
                // district's array.
                JSONObject jsonObject = SSJSONUtils.getJSONObject(postcodes,i);

                if (jsonObject == null)
                {

                    continue;
                }

                String idPostCode = SSJSONUtils.getNullableStringValue(jsonObject, "id_postcode");

                JSONArray arrayDistricts = SSJSONUtils.getJSONArray(jsonObject, "districts");

                if (idPostCode == null || arrayDistricts == null)
                {

                    continue;
                }


                for (int j = 0; j <= arrayDistricts.length()-1; j++)
                {

                    JSONObject districts = arrayDistricts.getJSONObject(j);

                    if (districts == null)
                    {

                        continue;
                    }

                    String idDistrict = SSJSONUtils.getNullableStringValue(districts, "id_district");
                    JSONArray polygons = SSJSONUtils.getJSONArray(districts, "polygons");

                    if (polygons == null || idDistrict == null)
                    {

                        continue;
                    }

                    if (polygons.length()>0)
                    {

                        for (int k = 0; k <= polygons.length() - 1; k++)
                        {

                            // getJSONArray throws for an entry that is not an array. Only the
                            // point parsing and the insert below have their own try blocks, so
                            // this exception reaches the outer catch.
                            JSONArray polygon = polygons.getJSONArray(k);

                            if (polygon == null || polygon.length() <= 0)
                            {

                                continue;
                            }

                            ArrayList<LatLng> listdata = new ArrayList<LatLng>();

                            if (polygon != null)
                            {

                                for (int l = 0; l <= polygon.length() - 1; l++)
                                {

                                    // Each point has its own try, so a malformed point is logged
                                    // and skipped while the rest of the polygon is kept.
                                    try
                                    {

                                        JSONObject jsonObjectCoord = polygon.getJSONObject(l);

                                        if (jsonObjectCoord == null)
                                        {

                                            continue;
                                        }

                                        Double latitude = SSJSONUtils.getDoubleValueNullable(jsonObjectCoord, "lat");
                                        Double longitude = SSJSONUtils.getDoubleValue(jsonObjectCoord, "lng");

                                        if (latitude == null || longitude == null)
                                        {

                                            continue;
                                        }


                                        listdata.add(new LatLng(latitude, longitude));
                                    }
                                    catch (Exception exception)
                                    {

                                        SSUtils.log(TAG, "Error while savePostcode" + exception.getMessage());
                                    }
                                }
                            }


                            // A failed insert here is logged and the next polygon is tried. The
                            // postcode polygon insert, by contrast, has no inner try.
                            try
                            {

                                argsArray = new ArrayList<String>();

                                argsArray.add(String.valueOf(idDistrict));
                                argsArray.add(String.valueOf(k));
                                argsArray.add(PolyUtil.encode(listdata));

                                String[] args = new String[argsArray.size()];
                                args = argsArray.toArray(args);

                                database.execSQL(requeteSQL, args);
                            }
                            catch (Exception exception)
                            {

                                SSUtils.log(TAG, "Error while savePostcode" + exception.getMessage());
                            }
                        }
                    }
                }
            }




            //FIN TRANSACTION
            database.execSQL("COMMIT;");

        }
        catch (Exception exception)
        {
            // An exception that reaches this point has skipped COMMIT. The method only logs it and
            // returns normally, so the caller gets no signal that the save failed.
            SSUtils.log(TAG,"Error while savePostcode" + exception.getMessage());
        }

        finally {
            if (connexion != null) {
                try {
                    connexion.close();
                } catch (Exception exception) {

                    SSUtils.log(TAG,"Error while savePostcode : " + exception.getMessage());
                }
            }
            // Releases the lock taken by lockBase(), after the connection is closed. It sits in
            // finally so it runs whether the transaction committed or not.
            SSQueriesLibrary.baseIsLocked =false;
        }
    }

    /**
     * Replaces every shop table from the shop array in one transaction. Separate passes over the
     * array write shops, opening hours, time slots, linked postcodes and districts, prestations
     * and minimum-order options. Every pass skips inactive shops and shops without an id. Only the
     * first pass also requires name, address, city, postcode, position and type, so later passes
     * can write rows for a shop that has no shops row. Some inserts have per-row try blocks; an
     * exception outside them ends the save before COMMIT.
     */
    public static void saveShops(Context context, JSONArray shops)
    {

        String requeteSQL;

        List<String> argsArray;

        // Connexion a la base
        SQLiteDatabase database;
        SSQueriesLibrary connexion = null;


        try
        {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);

            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();


            //DEBUT TRANSACTION
            database.execSQL("BEGIN;");


            // Clears the seven shop tables, the per-shop tables first and shops itself last.
            requeteSQL = "DELETE FROM shops_options";

            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM shops_prestations";

            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM shops_postcodes";

            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM shops_districts";

            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM shops_creneaux";

            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM shops_horaires";

            database.execSQL(requeteSQL);

            requeteSQL = "DELETE FROM shops";

            database.execSQL(requeteSQL);


            // Insertion DES shop dans la table shops

            requeteSQL = "INSERT INTO shops (";

            requeteSQL += "id_shop, ";
            requeteSQL += "name, ";
            requeteSQL += "adresse, ";
            requeteSQL += "ville, ";
            requeteSQL += "postcode, ";
            requeteSQL += "telephone, ";
            requeteSQL += "latitude, ";
            requeteSQL += "longitude, ";
            requeteSQL += "type, ";
            requeteSQL += "keywords, ";
            requeteSQL += "is_comein, ";
            requeteSQL += "sale_on_web, ";
            requeteSQL += "accept_vae ";

            requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            JSONObject shop = null;


            for (int i=0; i<=shops.length()-1;i++)
            {

                // on créer un objet hydraté pour construire le tableau d'un shop

                // On verifie les éléments obligatoires
                // Si le shop est actif
                // Si l'id shop est défini
                // Si le nom est défini
                // Si un address est défini
                // Si une ville est defini
                // Si une latitude est defini
                // Si une longuitude est defini

                shop = null;
                try
                {

                    // A non-object entry makes getJSONObject throw. The catch prints it and leaves
                    // shop null, so the entry is skipped instead of ending the save.
                    shop = shops.getJSONObject(i);
                }
                catch (JSONException exception)
                {

                    exception.printStackTrace();
                    System.out.println(exception.getMessage());
                }


                if (shop == null)
                {

                    continue;
                }


                Boolean active = SSJSONUtils.getBooleanValue(shop, "active");

                String idShop = SSJSONUtils.getNullableStringValue(shop, "id_store");

                String nom = SSJSONUtils.getNullableStringValue(shop, "name");

                String address = SSJSONUtils.getNullableStringValue(shop, "address");

                String ville = SSJSONUtils.getNullableStringValue(shop, "city");

                String postcode = SSJSONUtils.getNullableStringValue(shop, "postcode");

                String telephone = SSJSONUtils.getStringValue(shop, "phone");

                String latitude = SSJSONUtils.getNullableStringValue(shop, "gmap_latitude");

                String longitude = SSJSONUtils.getNullableStringValue(shop, "gmap_longitude");

                String type = SSJSONUtils.getNullableStringValue(shop, "type_shop");

                boolean isCOMEIN = SSJSONUtils.getBooleanValue(shop, "is_comein");

                boolean saleOnWeb = SSJSONUtils.getBooleanValue(shop, "sale_on_web");

                boolean acceptVae = SSJSONUtils.getBooleanValue(shop, "accept_vae");


                // A shops row is written only if the shop is active and id, name, address, city,
                // postcode, latitude, longitude and type are all present. The phone and the three
                // flags are not part of this test.
                if (!active || idShop == null || nom == null || address == null || ville == null || latitude == null || longitude == null || type == null || postcode == null)
                {

                    continue;
                }


                // Debut insertion

                try {

                    argsArray = new ArrayList<String>();

                    argsArray.add(idShop);
                    argsArray.add(nom);
                    argsArray.add(address);
                    argsArray.add(ville);
                    argsArray.add(postcode);
                    argsArray.add(telephone);
                    argsArray.add(latitude);
                    argsArray.add(longitude);
                    argsArray.add(type);


                    // Builds the search text that shops() matches with LIKE. Name, address,
                    // postcode and city are joined and uppercased. NFD then splits accented
                    // letters into a base letter plus a combining accent, the non-ASCII strip
                    // drops the accents, and every other character that is not a letter or digit
                    // becomes a space. Example: name "Le Pré", address "3 rue de l'Église",
                    // postcode "75001", city "Paris" gives "LE PRE 3 RUE DE L EGLISE 75001 PARIS".
                    String keywords = nom + " " + address + " " + postcode + " " + ville;
                    keywords = keywords.toUpperCase();
                    keywords = Normalizer.normalize(keywords, Normalizer.Form.NFD);
                    // Œ and Æ do not decompose into ASCII letters under NFD, so they are spelled
                    // out before the non-ASCII strip would delete them: "CŒUR" becomes "COEUR"
                    // rather than "CUR". Uppercasing first means only the capital forms need
                    // replacing.
                    keywords = keywords.replaceAll("\u0152","OE");
                    keywords = keywords.replaceAll("\u00c6","AE");
                    keywords = keywords.replaceAll("[^\\p{ASCII}]", "");
                    keywords = keywords.replaceAll("[^A-Za-z0-9]"," ");
                    // A single pass replaces non-overlapping pairs, so a run of three spaces
                    // becomes two, and four spaces also become two. trim then removes spaces at
                    // both ends.
                    keywords = keywords.replaceAll("  "," ");
                    keywords = keywords.trim();


                    argsArray.add(keywords);
                    // Flags are stored as "1" or "0". shops() filters with sale_on_web = 1 AND
                    // accept_vae = 1, and shop() reads is_comein back by comparing it with 1.
                    argsArray.add(isCOMEIN ? "1" : "0");
                    argsArray.add(saleOnWeb ? "1" : "0");
                    argsArray.add(acceptVae ? "1" : "0");

                    String[] args = new String[argsArray.size()];
                    args = argsArray.toArray(args);

                    database.execSQL(requeteSQL, args);

                }

                catch (Exception exception)
                {

                    // A failed insert for one shop is logged, and the next shop is tried within
                    // the same transaction.
                    SSUtils.log(TAG, "Error while saveShops 1 : " + exception.getMessage());
                }


            }



            //Insertion des Horaires


            requeteSQL = "INSERT INTO shops_horaires (";
            requeteSQL += "shop_id, ";
            requeteSQL += "jour_id, ";
            requeteSQL += "time_opening_am, ";
            requeteSQL += "time_closing_am, ";
            requeteSQL += "is_closed_am, ";

            requeteSQL += "time_opening_pm, ";
            requeteSQL += "time_closing_pm, ";
            requeteSQL+= "is_closed_pm ";

            requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";


            shop = null;


            for (int i = 0; i <= shops.length() - 1; i++)
            {

                shop = null;
                try
                {

                    shop = shops.getJSONObject(i);
                }
                catch (JSONException exception) {

                    exception.printStackTrace();
                    System.out.println(exception.getMessage());
                }

                if (shop == null)
                {

                    continue;
                }

                Boolean active = SSJSONUtils.getBooleanValue(shop, "active");

                String idShop = SSJSONUtils.getNullableStringValue(shop, "id_store");

                // opening_hours must be an array of exactly seven day objects; any other length
                // skips all of the shop's hours. shop() and shops() then fall back, through their
                // LEFT JOIN, to the COALESCE defaults of times 0 and both halves closed.
                JSONArray horaires = SSJSONUtils.getJSONArray(shop, "opening_hours");

                if (!active)
                {

                    continue;
                }

                if (idShop == null || horaires == null) {

                    continue;
                }

                if (horaires.length() != 7) {

                    continue;
                }

                for (int j = 0; j <= horaires.length() - 1; j++)
                {

                    // get(j) returns JSONObject.NULL or a non-object value without throwing. This
                    // check lets such days be skipped before getJSONObject, which would throw for
                    // them.
                    if (!(horaires.get(j) instanceof JSONObject))
                    {

                        continue;
                    }

                    // Maps array position to the stored day: index 0 becomes 6, and indexes 1 to 6
                    // become 0 to 5. shops() derives today's day from Calendar as (DAY_OF_WEEK +
                    // 5) % 7, and DAY_OF_WEEK is 1 on Sunday. So the row from index 0 is the one
                    // shops() joins on a Sunday.
                    int jour = (j + 6) % 7;

                    JSONObject horaire = horaires.getJSONObject(j);

                    if (horaire == null)
                    {

                        continue;
                    }

                    String time_deb_am = SSJSONUtils.getNullableStringValue(horaire, "time_opening_am");

                    String time_end_am = SSJSONUtils.getNullableStringValue(horaire, "time_closing_am");

                    String closed_am = SSJSONUtils.getNullableStringValue(horaire, "is_closed_am");

                    String time_deb_pm = SSJSONUtils.getNullableStringValue(horaire, "time_opening_pm");

                    String time_end_pm = SSJSONUtils.getNullableStringValue(horaire, "time_closing_pm");

                    String closed_pm = SSJSONUtils.getNullableStringValue(horaire, "is_closed_pm");


                    // All six fields must be present for the day to be stored. A partly filled day
                    // is dropped, and that day has no hours row.
                    if (time_end_am == null || time_deb_am == null)
                    {

                        continue;
                    }

                    if (closed_am == null || time_deb_pm == null || time_end_pm == null)
                    {

                        continue;
                    }

                    if (closed_pm == null)
                    {

                        continue;
                    }


                    // The parses below run outside the try that guards the insert. A time that is
                    // not all digits once its colons are removed throws NumberFormatException to
                    // the outer catch, which ends the whole save before COMMIT.
                    argsArray = new ArrayList<String>();

                    argsArray.add(idShop);
                    argsArray.add(String.valueOf(jour));
                    // Opening hours come as "HH:MM:SS": "08:30:00" becomes 83000 once the colons
                    // are removed, and / 100 drops the seconds, leaving the HHMM 830 that
                    // SSHoraire shows. The three other times on this row are handled the same way.
                    argsArray.add(String.valueOf(Integer.parseInt(time_deb_am.replace(":", "" )) / 100));
                    argsArray.add(String.valueOf(Integer.parseInt(time_end_am.replace(":", "" )) / 100));
                    // The closed flags are stored as the raw strings from the JSON. The readers
                    // turn them into booleans with getInt(...) == 1, so only a value read as 1
                    // means closed.
                    argsArray.add(closed_am);


                    argsArray.add(String.valueOf(Integer.parseInt(time_deb_pm.replace(":", "" )) / 100));
                    argsArray.add(String.valueOf(Integer.parseInt(time_end_pm.replace(":", "" )) / 100));

                    argsArray.add(closed_pm);

                    try
                    {

                        String[] args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        database.execSQL(requeteSQL, args);
                    }
                    catch (Exception exception)
                    {

                        SSUtils.log(TAG, "Error while saveShops horaires : " + exception.getMessage());
                    }
                }
            }


            //Insertion des creneaux

            requeteSQL = "INSERT INTO shops_creneaux (";

            requeteSQL += "shop_id, ";
            requeteSQL += "jour_id, ";
            requeteSQL += "vae, ";
            requeteSQL += "now, ";
            requeteSQL += "time_deb_am, ";
            requeteSQL += "time_end_am, ";
            requeteSQL += "is_closed_am, ";
            requeteSQL += "time_deb_pm, ";
            requeteSQL += "time_end_pm, ";
            requeteSQL+= "is_closed_pm ";

            requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            shop = null;

            for (int i = 0; i <= shops.length() - 1; i++)
            {

                shop = null;
                try {

                    shop = shops.getJSONObject(i);
                }
                catch (JSONException exception)
                {

                    exception.printStackTrace();
                    System.out.println(exception.getMessage());
                }

                if (shop == null)
                {

                    continue;
                }

                Boolean active = SSJSONUtils.getBooleanValue(shop, "active");

                String idShop = SSJSONUtils.getNullableStringValue(shop, "id_store");

                // time is a two-level object. Its keys set the vae flag (only the key "vae" gives
                // 1, any other key gives 0), its nested keys set the now flag (only "now" gives
                // 1), and each leaf is an array of seven day objects. creneaux() looks rows up by
                // the same four values: shop, day, vae and now.
                JSONObject times = SSJSONUtils.getJSONObject(shop, "time");

                if (!active)
                {

                    continue;
                }

                if ( idShop == null || times == null) {

                    continue;
                }

                Iterator<?> keysVaes = times.keys();


                while (keysVaes.hasNext())
                {

                    try {

                        // A JSONException anywhere under one vae key is caught below. That drops
                        // the rest of that key's slots, and the next key is still processed. Other
                        // exceptions, such as a failed integer parse, reach the outer catch.
                        String stringVae = (String) keysVaes.next();
                        boolean isVae = stringVae.equals("vae");

                        JSONObject nows =times.getJSONObject(stringVae);

                        Iterator<?> keysNows = nows.keys();


                        while (keysNows.hasNext())
                        {

                            String stringNow = (String) keysNows.next();
                            boolean isNow = stringNow.equals("now");

                            JSONArray creneaux = nows.getJSONArray(stringNow);

                            // A slot array whose length is not seven is skipped, as with opening
                            // hours.
                            if (creneaux.length() != 7) {

                                continue;
                            }

                            for (int k = 0; k <= creneaux.length()-1; k++) {


                                JSONObject creneau = creneaux.getJSONObject(k);

                                if (creneau == null) {

                                    continue;
                                }

                                // Same index-to-day mapping as the hours pass: index 0 is stored
                                // as day 6, index 1 as day 0.
                                int jour = (k + 6) % 7;

                                String time_deb_am = SSJSONUtils.getNullableStringValue(creneau, "time_deb_am");
                                String time_end_am = SSJSONUtils.getNullableStringValue(creneau, "time_end_am");
                                String closed_am = SSJSONUtils.getNullableStringValue(creneau, "is_closed_am");

                                String time_deb_pm = SSJSONUtils.getNullableStringValue(creneau, "time_deb_pm");
                                String time_end_pm = SSJSONUtils.getNullableStringValue(creneau, "time_end_pm");
                                String closed_pm = SSJSONUtils.getNullableStringValue(creneau, "is_closed_pm");


                                // All six fields must be present. Otherwise that day gets no slot
                                // row, and creneaux() returns null for it.
                                if (time_deb_am == null || time_end_am == null || closed_am == null || time_deb_pm == null || time_end_pm == null || closed_pm == null) {

                                    continue;
                                }

                                argsArray = new ArrayList<String>();

                                argsArray.add(idShop);
                                argsArray.add(String.valueOf(jour));
                                argsArray.add(isVae ? "1" : "0");
                                argsArray.add(isNow ? "1" : "0");
                                // Slots keep hours and minutes as one number ("11:30" becomes
                                // 1130), like shops_horaires.
                                argsArray.add(String.valueOf(Integer.parseInt(time_deb_am.replace(":", ""))));
                                argsArray.add(String.valueOf(Integer.parseInt(time_end_am.replace(":", ""))));
                                argsArray.add(String.valueOf(closed_am));

                                argsArray.add(String.valueOf(Integer.parseInt(time_deb_pm.replace(":", ""))));
                                argsArray.add(String.valueOf(Integer.parseInt(time_end_pm.replace(":", ""))));
                                argsArray.add(String.valueOf(closed_pm));

                                try
                                {

                                    String[] args = new String[argsArray.size()];
                                    args = argsArray.toArray(args);

                                    database.execSQL(requeteSQL, args);
                                }
                                catch (Exception exception)
                                {

                                    SSUtils.log(TAG, "Error while saveShops creneaux : " + exception.getMessage());
                                }
                            }
                        }
                    }
                    catch (JSONException exception) {

                        exception.printStackTrace();
                        System.out.println(exception.getMessage());
                    }
                }
            }


            // Insertion code postaux

            requeteSQL = "INSERT INTO shops_postcodes (";
            requeteSQL += "shop_id, ";
            requeteSQL += "postcode_id ";
            requeteSQL += ") VALUES (?, ?) ";

            shop = null;

            for (int i = 0; i<=shops.length()-1; i++) {

                shop = null;
                try {

                    shop = shops.getJSONObject(i);
                }
                catch (JSONException exception)
                {

                    exception.printStackTrace();
                    System.out.println(exception.getMessage());
                }


                if (shop == null)
                {

                    continue;
                }

                Boolean active = SSJSONUtils.getBooleanValue(shop, "active");

                String idShop = SSJSONUtils.getNullableStringValue(shop, "id_store");

                // postcodes lists the ids of the postcodes a shop serves. Each id becomes a
                // shops_postcodes row, which polygons() joins to postcodes_polygons to draw the
                // shop's area.
                JSONArray codesPostauxArray = SSJSONUtils.getJSONArray(shop, "postcodes");

                if (!active)
                {

                    continue;
                }

                if (idShop == null || codesPostauxArray == null)
                {

                    continue;
                }

                for (int j = 0; j <= codesPostauxArray.length()-1; j++) {

                    String idPostcode = codesPostauxArray.getString(j);

                    if (idPostcode == null) {

                        continue;
                    }

                    try {

                        argsArray = new ArrayList<String>();

                        argsArray.add(idShop);
                        argsArray.add(idPostcode);

                        String[] args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        database.execSQL(requeteSQL, args);
                    }
                    catch (Exception exception)
                    {

                        SSUtils.log(TAG, "Error while saveShops postcodes : " + exception.getMessage());
                    }
                }
            }


            // Insertion district

            requeteSQL = "INSERT INTO shops_districts (";
            requeteSQL += "shop_id, ";
            requeteSQL += "district_id ";
            requeteSQL += ") VALUES (?, ?) ";

            shop = null;

            for (int i = 0; i<=shops.length()-1; i++) {

                shop = null;
                try {

                    shop = shops.getJSONObject(i);
                }
                catch (JSONException exception) {

                    exception.printStackTrace();
                    System.out.println(exception.getMessage());
                }

                if (shop == null)
                {

                    continue;
                }

                Boolean active = SSJSONUtils.getBooleanValue(shop, "active");

                String idShop = SSJSONUtils.getNullableStringValue(shop, "id_store");

                // Same as the postcodes pass but for district ids, which polygons() joins to
                // districts_polygons.
                JSONArray codesDistricts = SSJSONUtils.getJSONArray(shop, "districts");

                if (!active)
                {

                    continue;
                }

                if (idShop == null || codesDistricts == null) {

                    continue;
                }

                for (int j = 0; j <= codesDistricts.length()-1; j++) {

                    String idDistrict = codesDistricts.getString(j);

                    if (idDistrict == null)
                    {

                        continue;
                    }

                    try {

                        argsArray = new ArrayList<String>();

                        argsArray.add(idShop);
                        argsArray.add(idDistrict);

                        String[] args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        database.execSQL(requeteSQL, args);
                    }
                    catch (Exception exception) {

                        SSUtils.log(TAG, "Error while saveShops districts : " + exception.getMessage());
                    }
                }
            }






            // Insertion des prestations

            requeteSQL = "INSERT INTO shops_prestations (";
            requeteSQL += "shop_id, ";
            requeteSQL += "prestation_id, ";
            requeteSQL += "primaire, ";
            requeteSQL += "position ";
            requeteSQL += ") VALUES (?, ?, ?, ?) ";


            for (int i = 0; i<=shops.length()-1; i++) {

                // In this pass getJSONObject is not wrapped, so a non-object entry throws straight
                // to the outer catch and ends the save before COMMIT.
                JSONObject jsonShop = shops.getJSONObject(i);

                if (jsonShop == null)
                {

                    continue;
                }

                Boolean active = SSJSONUtils.getBooleanValue(jsonShop, "active");
                String idShop = SSJSONUtils.getStringValue(jsonShop, "id_store");
                // benefit holds two arrays of prestation ids, primary and secondary. Each id
                // becomes a row with primaire 1 or 0, and position is its index in its own array;
                // prestations() sorts by these two columns.
                JSONObject shopPrestations = SSJSONUtils.getJSONObject(jsonShop, "benefit");

                if (!active || idShop.length() <= 0 || shopPrestations == null) {

                    continue;
                }

                // On traite les prestations primaires
                // On enregistre leur ordre d'affichage

                JSONArray primaires = SSJSONUtils.getJSONArray(shopPrestations, "primary");
                if (primaires != null) {

                    for (int j = 0; j<=primaires.length()-1; j++) {

                        String idPrestation = SSJSONUtils.getStringValue(primaires, j);
                        if (idPrestation.length() <= 0) {

                            continue;
                        }

                        argsArray = new ArrayList<String>();

                        argsArray.add(idShop);
                        argsArray.add(idPrestation);
                        argsArray.add("1");
                        argsArray.add(String.valueOf(j));

                        String[] args = new String[argsArray.size()];
                        args = argsArray.toArray(args);
                        // No inner try here, so a failing insert ends the whole save.
                        database.execSQL(requeteSQL, args);
                    }
                }


                // On traite ensuite les prestations secondaires
                // On enregistre leur ordre d'affichage

                JSONArray secondaires = SSJSONUtils.getJSONArray(shopPrestations, "secondary");
                if (secondaires != null) {

                    for (int j = 0; j<=secondaires.length()-1; j++) {

                        String idPrestation = SSJSONUtils.getStringValue(secondaires, j);
                        if (idPrestation.length() <= 0) {

                            continue;
                        }

                        argsArray = new ArrayList<String>();

                        argsArray.add(idShop);
                        argsArray.add(idPrestation);
                        argsArray.add("0");
                        argsArray.add(String.valueOf(j));

                        String[] args = new String[argsArray.size()];
                        args = argsArray.toArray(args);
                        database.execSQL(requeteSQL, args);
                    }
                }
            }







            // Insertion des options

            requeteSQL = "INSERT OR REPLACE INTO shops_options (";
            requeteSQL += "shop_id, ";
            requeteSQL += "jour_id, ";
            requeteSQL += "start_time, ";
            requeteSQL += "end_time, ";
            requeteSQL += "postcode_id, ";
            requeteSQL += "district_id, ";
            requeteSQL += "minimum_shipping ";
            requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?) ";


            for (int i = 0; i<=shops.length()-1; i++) {

                // Hydratation du champ shop
                JSONObject jsonShop = shops.getJSONObject(i);

                if (jsonShop == null)
                {

                    continue;
                }

                Boolean active = SSJSONUtils.getBooleanValue(jsonShop, "active");
                String idShop = SSJSONUtils.getStringValue(jsonShop, "id_store");
                JSONObject factorizedOptions = SSJSONUtils.getJSONObject(jsonShop, "factorized_options");

                if (!active || idShop.length() <= 0  || factorizedOptions == null) {

                    continue;
                }

                // factorized_options maps a time-range key to the options valid in that range. A
                // key such as "11:00:00-14:00:00" gives startTime 1100 and endTime 1400: 110000 /
                // 100 and 140000 / 100, the same HHMM form as the hours.
                Iterator<?> keys = factorizedOptions.keys();


                while (keys.hasNext())
                {

                    String key = (String) keys.next();
                    // Pattern.quote makes the regex-based split treat "-" literally. A key that
                    // does not split into exactly two parts is skipped.
                    String[] splittedKey = key.split(Pattern.quote("-"));

                    if (splittedKey.length == 2) {

                        // A part with anything other than digits and colons makes parseInt throw,
                        // which ends the save at the outer catch.
                        int startTime = Integer.parseInt(splittedKey[0].replace(":", "")) / 100;
                        int endTime = Integer.parseInt(splittedKey[1].replace(":", "")) / 100;

                        // On decortique le tableau des options valides

                        Object  arrayOptionsObject = factorizedOptions.get(key);

                        // On traite un champ d'options de type objet
                        if (arrayOptionsObject instanceof JSONObject) {

                            // Object form: the keys are day ids, stored as the key string itself,
                            // without the index-to-day shift used for hours and slots.
                            JSONObject arrayOptions = (JSONObject) arrayOptionsObject;

                            Iterator<?> subKeys = arrayOptions.keys();

                            while (subKeys.hasNext())
                            {

                                String jourId = (String)subKeys.next();

                                JSONArray jourOptions = arrayOptions.getJSONArray(jourId);

                                for (int j = 0; j<=jourOptions.length()-1; j++) {

                                    JSONObject option = jourOptions.getJSONObject(j);

                                    if (option == null)
                                    {

                                        continue;
                                    }

                                    // Only options with a non-empty minimum_shipping become rows.
                                    // With INSERT OR REPLACE, a later option replaces an earlier
                                    // one when they clash on a unique key declared by the table's
                                    // schema.
                                    String minimumShipping = SSJSONUtils.getNullableStringValue(option, "minimum_shipping");

                                    // Si on obtient une valeur minimum de commande, on ajoute l'enregistrement
                                    if (minimumShipping != null && minimumShipping.length() > 0) {

                                        argsArray = new ArrayList<String>();

                                        argsArray.add(idShop);
                                        argsArray.add(jourId);
                                        argsArray.add(String.valueOf(startTime));
                                        argsArray.add(String.valueOf(endTime));
                                        argsArray.add(SSJSONUtils.getStringValue(option, "id_postcode"));
                                        argsArray.add(SSJSONUtils.getStringValue(option, "id_district"));
                                        argsArray.add(minimumShipping);

                                        String[] args = new String[argsArray.size()];
                                        args = argsArray.toArray(args);
                                        database.execSQL(requeteSQL, args);
                                    }
                                }
                            }
                        }

                        // Si le champ pour un creneau donné des options de type JSONArray
                        else if (arrayOptionsObject instanceof JSONArray) {

                            // Array form: the day is the index j, stored unchanged. So index 0 is
                            // day 0 here, whereas hours and slots store index 0 as day 6.
                            JSONArray arrayOptions = (JSONArray) arrayOptionsObject;

                            // On boucle sur les jours de la semaine
                            for (int j = 0; j<= arrayOptions.length()-1; j++) {

                                JSONArray jourOptions = arrayOptions.getJSONArray(j);

                                // On boucle sur les differentes options pour chaque jour
                                for (int k = 0; k<=jourOptions.length()-1; k++) {

                                    JSONObject option = jourOptions.getJSONObject(k);

                                    if (option == null)
                                    {

                                        continue;
                                    }

                                    String minimumShipping = SSJSONUtils.getNullableStringValue(option, "minimum_shipping");

                                    if (minimumShipping != null && minimumShipping.length() > 0) {

                                        argsArray = new ArrayList<String>();

                                        argsArray.add(idShop);
                                        argsArray.add(String.valueOf(j));
                                        argsArray.add(String.valueOf(startTime));
                                        argsArray.add(String.valueOf(endTime));
                                        argsArray.add(SSJSONUtils.getStringValue(option, "id_postcode"));
                                        argsArray.add(SSJSONUtils.getStringValue(option, "id_district"));
                                        argsArray.add(minimumShipping);

                                        String[] args = new String[argsArray.size()];
                                        args = argsArray.toArray(args);

                                        database.execSQL(requeteSQL, args);
                                    }
                                }
                            }
                        }
                    }
                }
            }



            //FIN TRANSACTION
            database.execSQL("COMMIT;");

        }
        catch (Exception exception)
        {
            // As in savePostcodes, the exception is logged, COMMIT is skipped and the method
            // returns normally.
            SSUtils.log(TAG, "Error while saveShops 2 : " + exception.getMessage());
        }

        finally {

            if (connexion !=null) {
                try {
                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG, "Error while saveShops 3 : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked =false;
        }
    }

    /**
     * Replaces the prestations table. The DELETE runs before the null-or-empty test, so a null or
     * empty array commits an empty table; savePostcodes instead returns early and leaves its
     * tables as they were. primaire and secondaire hold icon ids, which prestations() joins to
     * fonticons.
     */
    public static void savePrestations(Context context, JSONArray prestations)
    {
        String requeteSQL = "";
        List<String> argsArray;

        // Connexion a la base
        SQLiteDatabase database;
        SSQueriesLibrary connexion = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);

            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            //DEBUT TRANSACTION
            database.execSQL("BEGIN;");


            requeteSQL = "DELETE FROM prestations";
            database.execSQL(requeteSQL);


            if (prestations != null && prestations.length() > 0)
            {

                requeteSQL = "INSERT INTO prestations (";

                requeteSQL += "id_prestation, ";
                requeteSQL += "nom, ";
                requeteSQL += "primaire, ";
                requeteSQL += "secondaire ";

                requeteSQL += ") VALUES (?, ?, ?, ?) ";


                for (int i = 0; i <= prestations.length() - 1; i++) {

                    JSONObject jsonObject = SSJSONUtils.getJSONObject(prestations, i);
                    if (jsonObject == null)
                    {

                        continue;
                    }

                    // prestations() joins this id against shops_prestations.prestation_id. Rows
                    // with an empty id are skipped. A failing insert ends the save, since there is
                    // no inner try.
                    String idPrestation = SSJSONUtils.getStringValue(jsonObject, "id_store_benefit");
                    String nom = SSJSONUtils.getStringValue(jsonObject, "name");
                    String primaire = SSJSONUtils.getStringValue(jsonObject, "icon_primary");
                    String secondaire = SSJSONUtils.getStringValue(jsonObject, "icon_secondary");

                    if (idPrestation.length() <= 0)
                    {

                        continue;
                    }


                    argsArray = new ArrayList<String>();

                    argsArray.add(idPrestation);
                    argsArray.add(nom);
                    argsArray.add(primaire);
                    argsArray.add(secondaire);

                    String[] args = new String[argsArray.size()];
                    args = argsArray.toArray(args);
                    database.execSQL(requeteSQL, args);
                }
            }

            //FIN TRANSACTION
            database.execSQL("COMMIT;");

        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error while prestations : " + exception.getMessage());

        }

        finally
        {

            if (connexion != null)
            {

                try
                {

                    connexion.close();
                }
                catch (Exception exception)
                {

                    SSUtils.log(TAG,"Error while prestations : " + exception.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;

        }
    }

    /**
     * Replaces the messages table with the messages flagged active_app. For the one-off mode, the
     * from and to strings become epoch-millisecond bounds and schedule is left empty. For the
     * periodic mode, the schedule object is stored as JSON text and the bounds are empty. Any
     * other mode stores all three empty. message() later filters on these same columns.
     */
    public static void saveMessages(Context context, JSONArray messages)
    {

        String requeteSQL = "";
        List<String> argsArray;

        // Connexion a la base
        SQLiteDatabase database;
        SSQueriesLibrary connexion = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);

            }

            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            //DEBUT TRANSACTION
            database.execSQL("BEGIN;");

            requeteSQL = "DELETE FROM messages";
            database.execSQL(requeteSQL);


            if (messages != null) {


                requeteSQL = "INSERT INTO messages (";

                requeteSQL += "id_message, ";
                requeteSQL += "location, ";
                requeteSQL += "time_mode, ";
                requeteSQL += "no_restriction, ";

                requeteSQL += "active_vad, ";
                requeteSQL += "active_vae, ";

                requeteSQL += "active_from, ";
                requeteSQL += "active_to, ";
                requeteSQL += "schedule, ";

                requeteSQL += "title, ";
                requeteSQL += "message, ";
                requeteSQL += "lien, ";
                requeteSQL += "priority ";

                requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";


                for (int i = 0; i < messages.length(); i++) {

                    // getJSONObject throws for a non-object entry and is not wrapped here, so one
                    // bad entry ends the save, and nothing from this call is committed.
                    JSONObject message = messages.getJSONObject(i);

                    // Messages without active_app are never stored, so message() can never return
                    // them.
                    boolean activeApp = SSJSONUtils.getBooleanValue(message, "active_app");
                    if (!activeApp) // On ne traite que les messages actif sur l'appli
                    {

                        continue;
                    }

                    // message() sorts by priority ascending, so among rows with the same location
                    // rank the lowest priority number comes first.
                    int id_message = SSJSONUtils.getIntValue(message, "id_sushi_message");
                    String location = SSJSONUtils.getStringValue(message, "location");
                    String timemode = SSJSONUtils.getStringValue(message, "timemode");
                    boolean norestriction = SSJSONUtils.getBooleanValue(message, "norestriction");
                    boolean active_vad = SSJSONUtils.getBooleanValue(message, "active_vad");
                    boolean active_vae = SSJSONUtils.getBooleanValue(message, "active_vae");
                    String title = SSJSONUtils.getStringValue(message, "title");
                    String messageText = SSJSONUtils.getStringValue(message, "message");
                    String lien = SSJSONUtils.getStringValue(message, "link");

                    int priority = SSJSONUtils.getIntValue(message, "priority");

                    argsArray = new ArrayList<String>();

                    argsArray.add(String.valueOf(id_message));
                    argsArray.add(location);
                    argsArray.add(timemode);
                    argsArray.add(norestriction ? "1" : "0");

                    argsArray.add(active_vad ? "1" : "0");
                    argsArray.add(active_vae ? "1" : "0");

                    // Ponctuel, on ajoute les timestamps pour lancer/arreter l'affichage
                    if (timemode.contentEquals(SSMessage.SSMessageTimeModePonct)) {

                        String from = SSJSONUtils.getStringValue(message, "from");
                        String to = SSJSONUtils.getStringValue(message, "to");

                        // Both bounds are parsed with the yyyyMMddHHmmss template. If either one
                        // fails to parse, both are stored as empty strings instead of millisecond
                        // values.
                        Date dateFrom = SSFormatters.date(context, from, SSFormattersTemplate.yyyyMMddHHmmss, true);
                        Date dateTo = SSFormatters.date(context, to, SSFormattersTemplate.yyyyMMddHHmmss, true);

                        if(dateFrom != null && dateTo != null)
                        {

                            argsArray.add(String.valueOf(dateFrom.getTime()));
                            argsArray.add(String.valueOf(dateTo.getTime()));
                        }

                        else
                        {

                            argsArray.add("");
                            argsArray.add("");
                        }

                        // Le JSONSchedule ne peut être NULL mais ne dois pas etre ecrit en base
                        argsArray.add("");
                    }

                    // Periodique, on ajoute l'objet jsonSchedule contenant les creneaux horaires
                    else if (timemode.contentEquals(SSMessage.SSMessageTimeModePeriodique)) {

                        argsArray.add("");
                        argsArray.add("");

                        // The schedule object is keyed by day numbers. message() parses it back
                        // with new JSONObject and looks up the key (jour + 8) % 7.
                        JSONObject schedule = SSJSONUtils.getJSONObject(message, "schedule");
                        if (schedule != null) {

                            argsArray.add(schedule.toString());
                        }

                        else {

                            argsArray.add("");
                        }
                    }

                    else {

                        // Pas d'affichage periodique ou ponctuel
                        // on ecrit donc les valeurs par defaut
                        argsArray.add("");
                        argsArray.add("");
                        argsArray.add("");
                    }

                    argsArray.add(title);
                    argsArray.add(messageText);
                    argsArray.add(lien);
                    argsArray.add(String.valueOf(priority));

                    String[] args = new String[argsArray.size()];
                    args = argsArray.toArray(args);

                    database.execSQL(requeteSQL, args);
                }
            }
            //FIN TRANSACTION
            database.execSQL("COMMIT;");

        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error while messages : " +exception.getMessage());
        }
        finally
        {
            if (connexion != null) {
                try {
                    connexion.close();
                } catch (Exception exception) {

                    SSUtils.log(TAG,"Error while messages : " + exception.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    /**
     * Caches one place result in places. The input is either a response with a results array, of
     * which only the first entry is used, or a single place object. Street number, route, postcode
     * and city come from address_components when present and otherwise from flat keys on the same
     * object. Only a place with a non-empty place_id is written, using INSERT OR REPLACE, and this
     * single statement runs without an explicit transaction.
     */
    public static void savePlace(Context context, JSONObject jsonObject)
    {

        if (jsonObject == null)
        {

            return;
        }

        SSQueriesLibrary connexion = null;
        try
        {

            while (!SSQueriesLibrary.lockBase()) {
                SystemClock.sleep(100);
            }

            SQLiteDatabase database;

            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            String requeteSQL = "INSERT OR REPLACE INTO places (";

            requeteSQL += "place_id, ";
            requeteSQL += "formatted_address, ";
            requeteSQL += "lat, ";
            requeteSQL += "lng, ";
            requeteSQL += "street_number, ";
            requeteSQL += "route, ";
            requeteSQL += "postal_code, ";
            requeteSQL += "locality ";

            requeteSQL += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

            String streetNumber = "";
            String route = "";
            String postalCode = "";
            String locality = "";

            JSONObject data = jsonObject;

            // On regarde si la structure de données contient un tableau de results
            JSONArray results = SSJSONUtils.getJSONArray(jsonObject, "results");
            // A non-empty results array makes its first entry the source of every field. An absent
            // or empty results array leaves the input object itself as the source.
            if (results != null && results.length() > 0) {

                data = results.getJSONObject(0);
            }

            String placeId = SSJSONUtils.getStringValue(data, "place_id");
            String place_address = SSJSONUtils.getStringValue(data, "formatted_address");
            // lat and lng are read as top-level keys of the chosen object.
            double latitude = SSJSONUtils.getDoubleValue(data, "lat");
            double longitude = SSJSONUtils.getDoubleValue(data, "lng");

            JSONArray addressComponents = SSJSONUtils.getJSONArray(data, "address_components");

            if (addressComponents != null) {

                for (int i = 0; i<=addressComponents.length()-1; i++) {

                    JSONObject addressComponent = addressComponents.getJSONObject(i);
                    String longName = SSJSONUtils.getStringValue(addressComponent, "long_name");
                    JSONArray types = SSJSONUtils.getJSONArray(addressComponent, "types");

                    if (longName.length() <= 0 || types == null || types.length() <= 0) {

                        continue;
                    }

                    // Matching the quoted name inside the array's JSON text avoids partial hits:
                    // ["sublocality"] does not contain "\"locality\"" with its leading quote. The
                    // else-if chain gives each component at most one role, and a later component
                    // of the same type overwrites an earlier one.
                    if (types.toString().contains("\"street_number\"")) {

                        streetNumber = longName;
                    }

                    else if (types.toString().contains("\"route\"")) {

                        route = longName;
                    }

                    else if (types.toString().contains("\"postal_code\"")) {

                        postalCode = longName;
                    }

                    else if (types.toString().contains("\"locality\"")) {

                        locality = longName;
                    }
                }
            }


            // Falls back to flat keys for any part the components did not supply. The city comes
            // from the key city, while the column it fills is locality.
            if (streetNumber.length() == 0) {

                streetNumber = SSJSONUtils.getStringValue(data, "street_number");
            }
            if (route.length() == 0) {

                route = SSJSONUtils.getStringValue(data, "route");
            }
            if (postalCode.length() == 0) {

                postalCode = SSJSONUtils.getStringValue(data, "postal_code");
            }
            if (locality.length() == 0) {

                locality = SSJSONUtils.getStringValue(data, "city");
            }

            if (placeId != null && placeId.length() > 0)
            {

                List<String> argsArray = new ArrayList<String>();
                argsArray.add(placeId);
                argsArray.add(place_address);
                argsArray.add(String.valueOf(latitude));
                argsArray.add(String.valueOf(longitude));
                argsArray.add(streetNumber);
                argsArray.add(route);
                argsArray.add(postalCode);
                argsArray.add(locality);

                String[] args = new String[argsArray.size()];
                args = argsArray.toArray(args);

                database.execSQL(requeteSQL, args);
            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error while adding place : " + exception.getMessage());

        }

        finally {

            if (connexion != null) {
                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error while adding place : " + exception.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked = false;
        }
    }


    /**
     * Returns the shops inside the map's visible bounds whose keywords match every search word,
     * ordered by name. The results can also be limited to a set of types, and to shops with
     * sale_on_web and accept_vae. Each shop carries today's hours through a LEFT JOIN on
     * shops_horaires, so a shop with no row for today gets times 0 and both halves closed. A null
     * filter is left out of the query. On an exception the method logs and returns the shops
     * collected so far, possibly none.
     */
    public static List<SSShop> shops(Context context, VisibleRegion visibleRegion, String keywords, List<String> types, boolean vae)
    {

        List<SSShop> retour = new ArrayList<SSShop>();

        SSQueriesLibrary connexion = null;
        SQLiteDatabase database;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }

            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();


            String requeteSQL = "SELECT COALESCE(id_shop, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(adresse, ''), ";
            requeteSQL += "COALESCE(ville, ''), ";
            requeteSQL += "COALESCE(postcode, ''), ";
            requeteSQL += "COALESCE(telephone, ''), ";
            requeteSQL += "COALESCE(latitude, 0.0), ";
            requeteSQL += "COALESCE(longitude, 0.0), ";
            requeteSQL += "COALESCE(type, 0), ";

            requeteSQL += "COALESCE(time_opening_am, 0), ";
            requeteSQL += "COALESCE(time_closing_am, 0), ";
            requeteSQL += "COALESCE(is_closed_am, 1), ";

            requeteSQL += "COALESCE(time_opening_pm, 0), ";
            requeteSQL += "COALESCE(time_closing_pm, 0), ";
            requeteSQL += "COALESCE(is_closed_pm, 1) ";

            requeteSQL += "FROM shops ";
            requeteSQL += "LEFT JOIN shops_horaires ";
            // The only placeholder before WHERE. Its value, today's day number, is the first bound
            // argument, and the later arguments must be added in the same order as the clauses
            // below.
            requeteSQL += "ON (id_shop = shop_id AND jour_id = ?) ";
            requeteSQL += "WHERE 1 = 1 ";


            if (visibleRegion != null) {

                // A bounding-box test between the region's south-west and north-east corners. For
                // a region spanning the antimeridian, the south-west longitude is above the
                // north-east one, and this test then matches no shop.
                requeteSQL += "AND latitude >= ? ";
                requeteSQL += "AND latitude <= ? ";

                requeteSQL += "AND longitude >= ? ";
                requeteSQL += "AND longitude <= ? ";
            }

            // Si on effectue une recherche par mots clés
            // On ajoute la condition de correspondance inclusive
            if (keywords != null && keywords.length() > 0) {

                // On traite chaque mot clé un par un
                String[] splittedKeywords = keywords.split(" ");
                // split(" ") turns two adjacent spaces into an empty word. Its patterns reduce to
                // '%' and '% %', so that word matches every row.
                for (int i = 0; i < splittedKeywords.length; i++) {

                    // Each word must match at the start of keywords or right after a space. For
                    // stored text "RUE DE L EGLISE", "EGL" matches through the second pattern, but
                    // "GLISE" matches neither. SQLite's LIKE ignores case only for ASCII letters,
                    // and the words are bound as given, without the accent stripping saveShops
                    // applies to the stored text.
                    requeteSQL += "AND (keywords LIKE ?||'%' OR keywords LIKE '% '||?||'%') ";
                }
            }

            // Si des types ont été definis
            // On ajoute le filtre par type uniquement
            if (types != null && types.size() > 0) {

                requeteSQL += "AND type IN ( ";

                for (String type : types)
                {

                    requeteSQL += "?";

                    // A comma follows each placeholder unless the value's first index in the list
                    // is the last position. For ["1", "2"] this gives "?, ?".
                    if (types.indexOf(type) < types.size()-1) {

                        requeteSQL += ", ";
                    }
                }

                requeteSQL += ") ";
            }

            // Si seuls les shops VAE sont demandés
            if (vae) {

                requeteSQL += "AND sale_on_web = 1 ";
                requeteSQL += "AND accept_vae = 1 ";
            }

            requeteSQL += "ORDER BY name ASC ";


            // Liste permettant de "binder" les données à la requete SQL
            List<String> argsArray = new ArrayList<String>();

            // Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 gives Monday 0
            // through Sunday 6: Sunday 1 → 6, Monday 2 → 0, Saturday 7 → 5. The other readers use
            // SSFormatters.dayOfWeek() for the same join.
            int jourAujourdhui = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;

            argsArray.add(String.valueOf(jourAujourdhui));


            if (visibleRegion != null) {

                LatLng southWest = visibleRegion.latLngBounds.southwest;
                LatLng northEast = visibleRegion.latLngBounds.northeast;

                // Arguments follow the clause order: south-west latitude as the lower bound and
                // north-east latitude as the upper, then the same for longitude.
                argsArray.add(String.valueOf(southWest.latitude));
                argsArray.add(String.valueOf(northEast.latitude));

                argsArray.add(String.valueOf(southWest.longitude));
                argsArray.add(String.valueOf(northEast.longitude));
            }

            // On binde les mots clés saisis
            if (keywords != null && keywords.length() > 0) {

                String[] splittedKeywords = keywords.split(" ");
                for (int i = 0; i < splittedKeywords.length; i++) {

                    argsArray.add(String.valueOf(splittedKeywords[i]));
                    argsArray.add(String.valueOf(splittedKeywords[i]));
                }
            }

            // On binde les types
            if (types != null && types.size() > 0) {

                // Types are bound last, matching the IN clause's place after the keyword clauses.
                // The vae filter adds no placeholder.
                argsArray.addAll(types);
            }

            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);


            cursor = database.rawQuery(requeteSQL,args);

            while (cursor.moveToNext())
            {

                SSShop shop = new SSShop();
                shop.setIdShop(cursor.getInt(0));
                shop.setNom(cursor.getString(1));
                shop.setAdresse(cursor.getString(2));
                shop.setVille(cursor.getString(3));
                shop.setPostcode(cursor.getString(4));
                shop.setTelephone(cursor.getString(5));
                shop.setLatitude(cursor.getDouble(6));
                shop.setLongitude(cursor.getDouble(7));
                shop.setType(cursor.getInt(8));
                // Columns 9 to 14 fill the shop's SSHoraire from getHoraire(). The closed flags
                // are true only for a value of 1, which is also the COALESCE default when today
                // has no hours row.
                shop.getHoraire().setTimeOpeningAm(cursor.getInt(9));
                shop.getHoraire().setTimeClosingAm(cursor.getInt(10));
                shop.getHoraire().setClosedAm(cursor.getInt(11) == 1);
                shop.getHoraire().setTimeOpeningPm(cursor.getInt(12));
                shop.getHoraire().setTimeClosingPm(cursor.getInt(13));
                shop.getHoraire().setClosedPm(cursor.getInt(14) == 1);
                retour.add(shop);
            }
        }

        catch (Exception exception) {

            SSUtils.log(TAG,"Error shops : " + exception.getMessage());

        }
        finally {

            if (connexion != null) {


                // The cursor is closed inside the connexion != null test. That test is false only
                // when an exception came before the connection existed, and in that case no cursor
                // was opened either.
                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception)
                {

                    SSUtils.log(TAG, "Error shops : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked =false;
        }

        return retour;
    }

    /**
     * Same search without the VAE restriction.
     */
    public static List<SSShop> shops(Context context, VisibleRegion visibleRegion, String keywords, List<String> types)
    {

        return SSShopDAO.shops(context, visibleRegion, keywords, types, false);
    }

    /**
     * All stored shops, unfiltered and ordered by name, each with today's hours.
     */
    public static List<SSShop> shops(Context context)
    {

        return SSShopDAO.shops(context, null, null, null, false);
    }

    /**
     * Keyword search over all shops, with no map or type filter, optionally limited to shops with
     * sale_on_web and accept_vae. When a location is given, each shop's distance is set from it
     * and the list is sorted with SSShop.SSShopDistanceComparator; otherwise the list stays in
     * name order. A null keywords makes keywords.length() throw inside the try, and the method
     * then logs and returns an empty list.
     */
    public static List<SSShop> shops(Context context, Location location, String keywords, boolean acceptVae)
    {

        List<SSShop> retour = new ArrayList<SSShop>();

        SSQueriesLibrary connexion = null;

        SQLiteDatabase database;
        Cursor cursor = null;

        try
        {

            while (!SSQueriesLibrary.lockBase()) {

                SystemClock.sleep(100);
            }

            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            StringBuilder selectBuilder = new StringBuilder();
            selectBuilder.append("SELECT COALESCE(id_shop, 0), ");
            selectBuilder.append("COALESCE(name, ''), ");
            selectBuilder.append("COALESCE(adresse, ''), ");
            selectBuilder.append("COALESCE(ville, ''), ");
            selectBuilder.append("COALESCE(postcode, ''), ");
            selectBuilder.append("COALESCE(telephone, ''), ");
            selectBuilder.append("COALESCE(latitude, 0.0), ");
            selectBuilder.append("COALESCE(longitude, 0.0), ");
            selectBuilder.append("COALESCE(type, 0), ");

            selectBuilder.append("COALESCE(time_opening_am, 0), ");
            selectBuilder.append("COALESCE(time_closing_am, 0), ");
            selectBuilder.append("COALESCE(is_closed_am, 1), ");

            selectBuilder.append("COALESCE(time_opening_pm, 0), ");
            selectBuilder.append("COALESCE(time_closing_pm, 0), ");
            selectBuilder.append("COALESCE(is_closed_pm, 1) ");

            selectBuilder.append("FROM shops ");
            selectBuilder.append("LEFT JOIN shops_horaires ");
            selectBuilder.append("ON (id_shop = shop_id AND jour_id = ?) ");
            selectBuilder.append("WHERE 1 = 1 ");

            // Si on effectue une recherche par mots clés
            // On ajoute la condition de correspondance inclusive
            if (keywords.length() > 0)
            {

                // On traite chaque mot clé un par un
                String[] splittedKeywords = keywords.split(Pattern.quote(" "));
                // A single space has no special regex meaning, so Pattern.quote(" ") splits like "
                // ". Adjacent spaces still yield an empty word that matches every row.
                for (int i = 0; i < splittedKeywords.length; i++)
                {

                    selectBuilder.append("AND (keywords LIKE ?||'%' OR keywords LIKE '% '||?||'%') ");
                }
            }

            // Si seuls les shops VAE sont demandés
            if (acceptVae)
            {

                selectBuilder.append("AND sale_on_web = 1 ");
                selectBuilder.append("AND accept_vae = 1 ");
            }

            selectBuilder.append("ORDER BY name ASC ");

            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();
            // Today's day for the hours join comes from SSFormatters.dayOfWeek() here, not from
            // Calendar as in the map search.
            argsArray.add(String.valueOf(SSFormatters.dayOfWeek()));

            // On binde les mots clés saisis
            if (keywords.length() > 0)
            {
                String[] splittedKeywords = keywords.split(Pattern.quote(" "));
                for (int i = 0; i < splittedKeywords.length; i++) {

                    argsArray.add(String.valueOf(splittedKeywords[i]));
                    argsArray.add(String.valueOf(splittedKeywords[i]));

                }
            }

            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(selectBuilder.toString(), args);

            while (cursor.moveToNext())
            {

                SSShop shop = new SSShop();
                shop.setIdShop(cursor.getInt(0));
                shop.setNom(cursor.getString(1));
                shop.setAdresse(cursor.getString(2));
                shop.setVille(cursor.getString(3));
                shop.setPostcode(cursor.getString(4));
                shop.setTelephone(cursor.getString(5));
                shop.setLatitude(cursor.getDouble(6));
                shop.setLongitude(cursor.getDouble(7));
                shop.setType(cursor.getInt(8));
                shop.getHoraire().setTimeOpeningAm(cursor.getInt(9));
                shop.getHoraire().setTimeClosingAm(cursor.getInt(10));
                shop.getHoraire().setClosedAm(cursor.getInt(11) == 1);
                shop.getHoraire().setTimeOpeningPm(cursor.getInt(12));
                shop.getHoraire().setTimeClosingPm(cursor.getInt(13));
                shop.getHoraire().setClosedPm(cursor.getInt(14) == 1);

                if (location != null) {

                    shop.initDistance(location);
                }

                retour.add(shop);
            }

            if (location != null) {

                // The sort runs only when location was given, because only then has initDistance
                // set a distance on every shop.
                Collections.sort(retour, new SSShop.SSShopDistanceComparator());
            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error shops : " + exception.getMessage());
        }
        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error shops : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return retour;
    }

    /**
     * Distance-sorted keyword search without the VAE restriction.
     */
    public static List<SSShop> shops(Context context, Location location, String keywords)
    {

        return shops(context, location, keywords, false);
    }

    /**
     * Looks up one shop by id, with today's hours and its is_comein flag. If the join yields
     * several rows, the loop keeps the last one. Returns null when the id is not stored or an
     * exception occurs.
     */
    public static SSShop shop(Context context, int shopId)
    {

        SSShop retour = null;
        SQLiteDatabase database;
        SSQueriesLibrary connexion = null;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase()) {

                SystemClock.sleep(100);

            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_shop, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(adresse, ''), ";
            requeteSQL += "COALESCE(ville, ''), ";
            requeteSQL += "COALESCE(postcode, ''), ";
            requeteSQL += "COALESCE(telephone, ''), ";
            requeteSQL += "COALESCE(latitude, 0.0), ";
            requeteSQL += "COALESCE(longitude, 0.0), ";
            requeteSQL += "COALESCE(type, 0), ";
            // is_comein sits at index 9, so the hours columns are shifted by one compared with the
            // shops() queries.
            requeteSQL += "COALESCE(is_comein, 0), ";


            requeteSQL += "COALESCE(time_opening_am, 0), ";
            requeteSQL += "COALESCE(time_closing_am, 0), ";
            requeteSQL += "COALESCE(is_closed_am, 1), ";

            requeteSQL += "COALESCE(time_opening_pm, 0), ";
            requeteSQL += "COALESCE(time_closing_pm, 0), ";
            requeteSQL += "COALESCE(is_closed_pm, 1) ";

            requeteSQL += "FROM shops ";
            requeteSQL += "LEFT JOIN shops_horaires ";
            requeteSQL += "ON (id_shop = shop_id AND jour_id = ?) ";
            requeteSQL += "WHERE id_shop = ? ";



            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();

            argsArray.add(String.valueOf(SSFormatters.dayOfWeek()));
            argsArray.add(String.valueOf(shopId));

            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL, args);

            while (cursor.moveToNext())
            {

                retour = new SSShop();
                retour.setIdShop(cursor.getInt(0));
                retour.setNom(cursor.getString(1));
                retour.setAdresse(cursor.getString(2));
                retour.setVille(cursor.getString(3));
                retour.setPostcode(cursor.getString(4));
                retour.setTelephone(cursor.getString(5));
                retour.setLatitude(cursor.getDouble(6));
                retour.setLongitude(cursor.getDouble(7));
                retour.setType(cursor.getInt(8));
                retour.setComein(cursor.getInt(9) == 1);
                retour.getHoraire().setTimeOpeningAm(cursor.getInt(10));
                retour.getHoraire().setTimeClosingAm(cursor.getInt(11));
                retour.getHoraire().setClosedAm(cursor.getInt(12) == 1);
                retour.getHoraire().setTimeOpeningPm(cursor.getInt(13));
                retour.getHoraire().setTimeClosingPm(cursor.getInt(14));
                retour.getHoraire().setClosedPm(cursor.getInt(15) == 1);
            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error shop : " + exception.getMessage());
        }

        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception)
                {

                    SSUtils.log(TAG, "Error shop : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked =false;
        }

        return retour;
    }

    /**
     * Counts stored shops per type. Keys 0, 1 and 2 are always present, with 0 when no shop has
     * that type, and any other type found in the table is added as an extra key. The lock is taken
     * outside the try, and the try's finally releases it. An exception from opening the connection
     * or running the query is not caught here; it propagates to the caller after the lock is
     * cleared.
     */
    public static HashMap<Integer,Integer> countByType(Context context)
    {

        // Retourner des valeurs par defaut
        HashMap<Integer,Integer> retour = new HashMap<Integer,Integer>();
        retour.put(0, 0);
        retour.put(1, 0);
        retour.put(2, 0);

        while (!SSQueriesLibrary.lockBase()) {

            SystemClock.sleep(100);

        }

        try {
        SQLiteDatabase database;
        SSQueriesLibrary connexion = new SSQueriesLibrary(context);
        database = connexion.getWritableDatabase();

        String requeteSQL = "SELECT type, ";
        requeteSQL += "COUNT(*) ";
        requeteSQL += "FROM shops ";
        requeteSQL += "GROUP BY type ";
        requeteSQL += "ORDER BY type ASC ";

        Cursor curseur = database.rawQuery(requeteSQL,null);

        while (curseur.moveToNext()) {

            // put overwrites the default 0 for types 0 to 2.
            retour.put(curseur.getInt(0) , curseur.getInt(1));
        }

        try
        {

            connexion.close();
            if (curseur != null) {

                curseur.close();
            }
        }
        catch (Exception exception) {

            SSUtils.log("SSShopDao","Error while counting  countByType: " + exception.getMessage());
        }

        } finally {
            SSQueriesLibrary.baseIsLocked =false;
        }
        return retour;
    }

    /**
     * Returns every stored hours row for the shop, ordered by day; times are HHMM as saved.
     */
    public static List<SSHoraire> horaires(Context context, int shopId)
    {

        // The list has one entry per stored row, so a day dropped during saveShops is missing
        // rather than filled in. When that happens, list positions no longer equal day numbers.
        List<SSHoraire> retour = new ArrayList<SSHoraire>();

        SQLiteDatabase database;

        SSQueriesLibrary connexion = null;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(time_opening_am, 0), ";
            requeteSQL += "COALESCE(time_closing_am, 0), ";
            requeteSQL += "COALESCE(is_closed_am, 1), ";

            requeteSQL += "COALESCE(time_opening_pm, 0), ";
            requeteSQL += "COALESCE(time_closing_pm, 0), ";
            requeteSQL += "COALESCE(is_closed_pm, 1) ";

            requeteSQL += "FROM shops_horaires ";
            requeteSQL += "WHERE shop_id = ? ";
            requeteSQL += "ORDER BY jour_id ASC ";


            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();

            argsArray.add(String.valueOf(shopId));

            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL, args);

            while (cursor.moveToNext())
            {

                SSHoraire horaire = new SSHoraire();
                horaire.setTimeOpeningAm(cursor.getInt(0));
                horaire.setTimeClosingAm(cursor.getInt(1));
                horaire.setClosedAm(cursor.getInt(2) == 1);
                horaire.setTimeOpeningPm(cursor.getInt(3));
                horaire.setTimeClosingPm(cursor.getInt(4));
                horaire.setClosedPm(cursor.getInt(5) == 1);
                retour.add(horaire);

            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error shops : " + exception.getMessage());
        }
        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error shops : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return retour;
    }

    /**
     * Looks up the slot row for one shop, day, vae flag and now flag, using the same four keys
     * saveShops wrote. Returns null when no row matches or an exception occurs, and the last row
     * when several match.
     */
    public static SSHoraire creneaux(Context context, int shopId, int jour, boolean vae, boolean now)
    {

        SSHoraire retour = null;

        SQLiteDatabase database;

        SSQueriesLibrary connexion = null;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(time_deb_am, 0), ";
            requeteSQL += "COALESCE(time_end_am, 0), ";
            requeteSQL += "COALESCE(is_closed_am, 1), ";

            requeteSQL += "COALESCE(time_deb_pm, 0), ";
            requeteSQL += "COALESCE(time_end_pm, 0), ";
            requeteSQL += "COALESCE(is_closed_pm, 1) ";

            requeteSQL += "FROM shops_creneaux ";
            requeteSQL += "WHERE shop_id = ? ";
            requeteSQL += "AND jour_id = ? ";
            requeteSQL += "AND vae = ? ";
            requeteSQL += "AND now = ? ";

            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(shopId));
            argsArray.add(String.valueOf(jour));
            argsArray.add(vae ? "1" : "0");
            // jour must use the stored day numbering, the same one shops() derives from Calendar.
            // vae and now are bound as "1" or "0", as saveShops wrote them.
            argsArray.add(!now ? "0" : "1");


            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL, args);

            while (cursor.moveToNext())
            {

                retour = new SSHoraire();
                retour.setTimeOpeningAm(cursor.getInt(0));
                retour.setTimeClosingAm(cursor.getInt(1));
                retour.setClosedAm(cursor.getInt(2) == 1);
                retour.setTimeOpeningPm(cursor.getInt(3));
                retour.setTimeClosingPm(cursor.getInt(4));
                retour.setClosedPm(cursor.getInt(5) == 1);
            }
        }
        catch (Exception exception)
        {

            SSUtils.log(TAG,"Error creneaux : " + exception.getMessage());
        }
        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error creneaux : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return retour;
    }

    /**
     * Lists the prestations linked to a shop with their icon: primary ones first, then secondary
     * ones, each group in the position order saved from its JSON array. The comma joins are inner
     * joins, so a prestation is left out if either its primaire or its secondaire icon id has no
     * fonticons row, even though only one of the two icons is used.
     */
    public static List<SSPrestation> prestations(Context context, int shopId)
    {

        List<SSPrestation> retour = new ArrayList<SSPrestation>();

        SQLiteDatabase database;

        SSQueriesLibrary connexion = null;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(p.id_prestation, 0), ";
            requeteSQL += "COALESCE(p.nom, ''), ";
            requeteSQL += "COALESCE(s.primaire, ''), ";
            requeteSQL += "COALESCE(f1.unicode, ''), ";
            requeteSQL += "COALESCE(f2.unicode, '') ";

            requeteSQL += "FROM prestations p, ";
            requeteSQL += "shops_prestations s, ";
            requeteSQL += "fonticons f1, ";
            requeteSQL += "fonticons f2 ";

            requeteSQL += "WHERE p.id_prestation = s.prestation_id ";
            requeteSQL += "AND p.primaire = f1.id_fonticon ";
            requeteSQL += "AND p.secondaire = f2.id_fonticon ";

            requeteSQL += "AND s.shop_id = ? ";
            requeteSQL += "ORDER BY s.primaire DESC, ";
            requeteSQL += "position ASC ";

            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(shopId));


            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL, args);

            while (cursor.moveToNext())
            {

                SSPrestation prestation = new SSPrestation();
                prestation.setIdPrestation(cursor.getInt(0));
                prestation.setNom(cursor.getString(1));
                // Only a stored value of 1 marks the row primary, which then takes f1's icon, the
                // one for p.primaire; any other value takes f2's.
                prestation.setPrimaire(cursor.getInt(2) == 1);

                if (prestation.isPrimaire())
                {

                    prestation.setIcone(cursor.getString(3));
                }

                else
                {

                    prestation.setIcone(cursor.getString(4));
                }

                retour.add(prestation);
            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error prestations : " + exception.getMessage());

        }
        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error prestations : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return retour;
    }

    /**
     * Returns every polygon drawn for a shop: those of its linked postcodes plus those of its
     * linked districts, each decoded from the encoded-polyline text written by savePostcodes.
     * UNION drops identical encoded strings, and the query does not fix the order of the result.
     */
    public static List<List<LatLng>> polygons(Context context, int shopId)
    {

        List<List<LatLng>> retour = new ArrayList<List<LatLng>>();

        SQLiteDatabase database;

        SSQueriesLibrary connexion = null;

        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(pp.polygon, '') ";
            requeteSQL += "FROM postcodes_polygons pp, ";
            requeteSQL += "shops_postcodes sp ";
            requeteSQL += "WHERE pp.postcode_id = sp.postcode_id ";
            requeteSQL += "AND sp.shop_id = ? ";
            requeteSQL += "UNION ";
            requeteSQL += "SELECT COALESCE(dp.polygon, '') ";
            requeteSQL += "FROM districts_polygons dp, ";
            requeteSQL += "shops_districts sd ";
            requeteSQL += "WHERE dp.district_id = sd.district_id ";
            requeteSQL += "AND sd.shop_id = ? ";

            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(String.valueOf(shopId));
            // The shop id is bound twice, once for each half of the UNION.
            argsArray.add(String.valueOf(shopId));


            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL,args);

            while (cursor.moveToNext())
            {

                // An empty stored string decodes to an empty list, which is still added.
                List<LatLng> polygon = PolyUtil.decode(cursor.getString(0));

                retour.add(polygon);
            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error polygons : " + exception.getMessage());
        }
        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception)
                {

                    SSUtils.log(TAG, "Error polygons : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return retour;
    }

    /**
     * Resolves a typed postcode to its id, but only for postcodes that have no districts. Returns
     * null when the postcode is unknown, has districts, or an error occurs. When _MOD_POSTCODE_ is
     * "with_suffix", the _MOD_POSTCODE_REGEX_ pattern is trimmed first, and its first capture
     * group replaces the input for the lookup.
     */
    public static JSONObject postcode(Context context, String postcode) {

        String dbPostcode = postcode;

        // On recupere les règles de configuration du code postal
        String configurationPostCode = SSSetupDAO.configuration(context, "_MOD_POSTCODE_");
        // Expression reguliere
        String configurationRegex = SSSetupDAO.configuration(context, "_MOD_POSTCODE_REGEX_");

        // The trim keeps the characters from index 1 up to two before the end. This runs before
        // the lock and outside any try, so a pattern that does not compile, a value under three
        // characters long, or a pattern without group 1 throws straight to the caller.
        if (configurationPostCode.contentEquals("with_suffix") && configurationRegex.length() > 0) {

            // On enleve le premier et les deux derniers caracteres
            configurationRegex = configurationRegex.substring(1, configurationRegex.length() - 2);
            Pattern pattern = Pattern.compile(configurationRegex);
            Matcher matcher = pattern.matcher(postcode);

            // find() looks for the pattern anywhere in the input, not as a full match. Without a
            // match, the input is used unchanged.
            if (matcher.find() ) {

                // On substitue le premier groupe
                dbPostcode = matcher.group(1);
            }
        }

        SQLiteDatabase database;

        while (!SSQueriesLibrary.lockBase() ) {
            SystemClock.sleep(100);}

        try {
        SSQueriesLibrary connexion = new SSQueriesLibrary(context);
        database = connexion.getWritableDatabase();

        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append("SELECT COALESCE(id_postcode, 0) ");
        selectBuilder.append("FROM postcodes ");
        selectBuilder.append("WHERE postcode = ? ");
        // Postcodes split into districts are excluded here; districts() returns those instead.
        selectBuilder.append("AND id_postcode NOT IN ( ");
        selectBuilder.append(" SELECT postcode_id ");
        selectBuilder.append(" FROM districts ");
        selectBuilder.append(") ");

        // Object params to bind SQL Query
        List<String> argsArray = new ArrayList<String>();
        argsArray.add(dbPostcode);

        // Binding SQL final
        String[] args = new String[argsArray.size()];
        args = argsArray.toArray(args);

        Cursor cursor = database.rawQuery(selectBuilder.toString(),args);

        JSONObject jsonObject = null;

        // Only the first row is read, so if several postcodes rows share the text, the first one
        // the query returns wins.
        if (cursor.moveToNext()) {
            try {

                jsonObject = new JSONObject();
                jsonObject.put("id_postcode", cursor.getInt(0));

            } catch (JSONException exception) {

                jsonObject = null;
                exception.printStackTrace();
            }
        }

        // A failure while closing discards a found result and returns null.
        try {

            connexion.close();

            if (cursor != null) {

                cursor.close();
            }

        } catch (Exception exception) {

            jsonObject = null;
            SSUtils.log("SSShopDao", "Error while postcode: " + exception.getMessage());
        }

        return jsonObject;
        } finally {
            SSQueriesLibrary.baseIsLocked =false;
        }
    }

    /**
     * Returns all stored postcodes as JSON objects with id_postcode, postcode and ville keys,
     * ordered by city. The lock is taken and the connection opened outside any try block, and the
     * flag is cleared after the closing step.
     */
    public static JSONArray postcodes(Context context) {

        JSONArray retour = new JSONArray();

        SQLiteDatabase database;

        while (!SSQueriesLibrary.lockBase()) {

            SystemClock.sleep(100);
        }

        SSQueriesLibrary connexion = new SSQueriesLibrary(context);
        database = connexion.getWritableDatabase();

        String requeteSQL = "SELECT COALESCE(id_postcode, 0), ";
        requeteSQL += "COALESCE(postcode, ''), ";
        requeteSQL += "COALESCE(ville, '') ";

        requeteSQL += "FROM postcodes ";
        requeteSQL += "ORDER BY ville ";
        Cursor cursor = database.rawQuery(requeteSQL, null);


        // A row that fails to convert to JSON is printed and skipped; the rest are still returned.
        while (cursor.moveToNext()) {

            try {

                JSONObject jsonPostCode = new JSONObject();
                jsonPostCode.put("id_postcode", cursor.getInt(0));
                jsonPostCode.put("postcode", cursor.getString(1));
                jsonPostCode.put("ville", cursor.getString(2));

                retour.put(jsonPostCode);
            } catch (JSONException exception) {

                exception.printStackTrace();
            }
        }

        try {

            connexion.close();

            if (cursor != null) {

                cursor.close();
            }

        } catch (Exception exception) {

            SSUtils.log("SSShopDao", "Error while postcodes : " + exception.getMessage());
        }

        SSQueriesLibrary.baseIsLocked = false;

        return retour;
    }

    /**
     * Lists the districts of the given postcode text, joined on postcode_id and ordered by name.
     * Each object carries the postcode id, the district id, the district name under the key nom,
     * and the postcode's city. An unknown postcode or an error gives an empty array.
     */
    public static JSONArray districts(Context context, String postcode)
    {

        JSONArray retour = new JSONArray();

        SQLiteDatabase database;

        SSQueriesLibrary connexion = null;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();


            String requeteSQL = "SELECT COALESCE(id_postcode, 0), ";
            requeteSQL += "COALESCE(id_district, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(ville, '') ";

            requeteSQL += "FROM postcodes, ";
            requeteSQL += "districts ";

            requeteSQL += "WHERE postcode = ? ";
            requeteSQL += "AND id_postcode = postcode_id ";

            requeteSQL += "ORDER BY name ";

            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();
            argsArray.add(postcode);

            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL,args);

            while (cursor.moveToNext())
            {

                JSONObject jsonDistrict = new JSONObject();
                SSJSONUtils.setValue(jsonDistrict, "id_postcode", cursor.getInt(0));
                SSJSONUtils.setValue(jsonDistrict, "id_district", cursor.getInt(1));
                SSJSONUtils.setValue(jsonDistrict, "nom", cursor.getString(2));
                SSJSONUtils.setValue(jsonDistrict, "ville", cursor.getString(3));

                retour.put(jsonDistrict);
            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error districts : " + exception.getMessage());

        }

        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error districts : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;

        }

        return retour;
    }

    /**
     * Reads a cached place back by place_id or, when placeId is null, by position; placeId wins
     * when both are given. With both null, no WHERE clause is added, every row is scanned and the
     * last one is returned. Returns null when nothing matches.
     */
    public static JSONObject place(Context context,String placeId, Location location)
    {

        JSONObject retour = null;

        SQLiteDatabase database;

        SSQueriesLibrary connexion = null;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(place_id, ''), ";
            requeteSQL += "COALESCE(formatted_address, ''), "; // 1
            requeteSQL += "COALESCE(lat, 0.0), "; // 2
            requeteSQL += "COALESCE(lng, 0.0), "; // 3
            requeteSQL += "COALESCE(street_number, ''), "; // 4
            requeteSQL += "COALESCE(route, ''), "; // 5
            requeteSQL += "COALESCE(postal_code, ''), "; // 6
            requeteSQL += "COALESCE(locality, '') "; // 7

            requeteSQL += "FROM places ";

            if (placeId != null) {

                requeteSQL += "WHERE place_id = ? ";
            }

            else if (location != null) {

                // Matches within 0.00001 degrees on each axis instead of testing the two doubles
                // for equality.
                requeteSQL += "WHERE ABS(lat - ?) < 0.00001 ";
                requeteSQL += "AND ABS(lng - ?) < 0.00001 ";
            }


            // Object params to bind SQL Query
            List<String> argsArray = new ArrayList<String>();
             if (placeId != null) {

                 argsArray.add(placeId);
            }

             else if (location != null) {

                 argsArray.add(String.valueOf(location.getLatitude()));
                 argsArray.add(String.valueOf(location.getLongitude()));
             }


            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL,args);

            while (cursor.moveToNext())
            {

                // Each value is written under its column name and also under the alias keys below,
                // so the object can be read with either set of names. The while loop keeps only
                // the last matching row.
                retour = new JSONObject();
                SSJSONUtils.setValue(retour, "place_id", cursor.getString(0));
                SSJSONUtils.setValue(retour, "formatted_address", cursor.getString(1)); // hardcodage du besoin
                SSJSONUtils.setValue(retour, "formated_address", cursor.getString(1)); // hardcodage du besoin
                SSJSONUtils.setValue(retour, "description", cursor.getString(1)); // hardcodage du besoin
                SSJSONUtils.setValue(retour, "lat", cursor.getDouble(2));
                SSJSONUtils.setValue(retour, "lng", cursor.getDouble(3));
                SSJSONUtils.setValue(retour, "street_number", cursor.getString(4));
                SSJSONUtils.setValue(retour, "number", cursor.getString(4)); // hardcodage du besoin
                SSJSONUtils.setValue(retour, "route", cursor.getString(5));
                SSJSONUtils.setValue(retour, "street", cursor.getString(5)); // hardcodage du besoin
                SSJSONUtils.setValue(retour, "postal_code", cursor.getString(6));
                SSJSONUtils.setValue(retour, "postcode", cursor.getString(6)); // hardcodage du besoin
                SSJSONUtils.setValue(retour, "locality", cursor.getString(7));
                SSJSONUtils.setValue(retour, "city", cursor.getString(7)); // hardcodage du besoin
            }
        }
        catch (Exception exception) {

            SSUtils.log(TAG,"Error get place : " + exception.getMessage());

        }

        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error get place : " + exception.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;

        }

        return retour;
    }


    /**
     * Picks the single message to show for the given locations at a given moment. The SQL keeps
     * messages at one of the locations that have no_restriction or the active_vae/active_vad flag
     * chosen by vae, and that are either periodic or one-off with date inside their bounds. Rows
     * come ordered by their location's place in the list, then by priority. The loop returns the
     * first one-off row, or the first periodic row whose schedule covers jour and heure, or null
     * if none qualifies.
     */
    public static SSMessage message(Context context, List<String> locations, int jour, int heure, Date date, boolean vae) {

        SSMessage retour = null;

        SQLiteDatabase database = null;

        SSQueriesLibrary connexion = null;
        Cursor cursor = null;

        try {

            while (!SSQueriesLibrary.lockBase() ) {

                SystemClock.sleep(100);
            }


            connexion = new SSQueriesLibrary(context);
            database = connexion.getWritableDatabase();


            String requeteSQL = "SELECT COALESCE(id_message, 0), ";
            requeteSQL += "COALESCE(time_mode, ''), ";
            requeteSQL += "COALESCE(schedule, ''), ";
            requeteSQL += "COALESCE(title, ''), ";
            requeteSQL += "COALESCE(message, ''), ";
            requeteSQL += "COALESCE(lien, ''), ";
            requeteSQL += "COALESCE(location, '') ";


            requeteSQL += "FROM messages ";
            requeteSQL += "WHERE location IN (";

            // On filtre par localisation
            for (String location : locations) {

                // A comma goes before each placeholder unless its location equals the first one,
                // so ["A", "B"] gives "?, ?".
                if (!location.contentEquals(locations.get(0))) {

                    requeteSQL += ", ";
                }

                requeteSQL += "?";
            }
            requeteSQL += ") ";


            // On filtre selon la date

            // Si aucune restriction est appliquée, soit qu'aucune
            // borne ne sera spécifiée
            requeteSQL += "AND (no_restriction = 1 ";

            if (vae) {

                // vae selects the channel flag: active_vae when true, active_vad when false. Rows
                // with no_restriction = 1 pass either way.
                requeteSQL += "OR active_vae = 1) ";
            }

            else{

                requeteSQL += "OR active_vad = 1) ";
            }


            // Mode d'affichage ponctuel
            // Le champ date contenu sera supérieur au champ date_from et inférieur au champ date_to
            // ou mode d'affichage périodique
            requeteSQL += "AND ( ";
            requeteSQL += " time_mode = 'periodique' " ;
            requeteSQL += " OR ( ";
            requeteSQL += "     time_mode = 'ponct' ";
            // Both are bound to date.getTime(), the same epoch-millisecond form saveMessages
            // stored for one-off messages.
            requeteSQL += "     AND active_from <= ? ";
            requeteSQL += "     AND active_to >= ? ";
            requeteSQL += "     ) ";
            requeteSQL += " ) " ;


            requeteSQL += "ORDER BY ";
            // On trie de tels sorte a favoriser
            // Le bon affichage en fonction de leu localisation
            // Dans le cas ou il existe autant de message preconise que de message generique

            for (String location : locations) {

                // One sort term per location, bound again with the same list. Rows at the first
                // location sort first, then the second, and so on, with priority breaking ties.
                requeteSQL += "location = ? DESC, ";
            }

            requeteSQL += "priority ASC ";

            // On binde les localisations et l'objet date demande
            List<String> argsArray = new ArrayList<String>();
            // The argument order mirrors the placeholders: the locations for IN, the date twice,
            // then the locations again for ORDER BY.
            argsArray.addAll(locations);
            argsArray.add(String.valueOf(date.getTime()));
            argsArray.add(String.valueOf(date.getTime()));
            argsArray.addAll(locations);

            // Binding SQL final
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            cursor = database.rawQuery(requeteSQL,args);

            while (cursor.moveToNext())
            {

                // One-off rows need no further check here, since the SQL already enforced their
                // date bounds.
                String time_mode = cursor.getString(1);

                boolean pourAfficher = false;

                // Affichage d'un message ponctuel
                // Dans ce cas, le schedule conservé en BDD est vide
                if (time_mode.contentEquals(SSMessage.SSMessageTimeModePonct)) {

                    pourAfficher = true;
                }

                else if (time_mode.contentEquals(SSMessage.SSMessageTimeModePeriodique)) {

                    // The schedule is parsed back from its stored JSON text, and its day key is
                    // (jour + 8) % 7. So jour 0 looks up key "1", jour 5 key "6" and jour 6 key
                    // "0".
                    String stringSchedule = cursor.getString(2);
                    JSONObject jsonSchedule = stringSchedule.length() > 0 ? new JSONObject(stringSchedule) : new JSONObject();

                    // Clé du jour dans le schedule
                    int jourSurLaSemaine = (jour + 8) % 7;

                    // On verifier si la key relatif au jour existe dans le tableau
                    JSONObject horaire = SSJSONUtils.getJSONObject(jsonSchedule, String.valueOf(jourSurLaSemaine));
                    // A day missing from the schedule leaves pourAfficher false, and the message
                    // is skipped.
                    if (horaire != null) {

                        // Plage horaire du matin
                        int iHeureUnMatin = 0;
                        int iHeureDeuxMatin = 0;

                        // Plage horaire de l'apres-midi
                        int iHeureUnApresMidi = 0;
                        int iHeureDeuxApresMidi = 0;

                        // Avant 16h on regarde la plage du matin, sinon celle de l'apres-midi

                        if (heure < 1600) {

                            // On recupere les heures du matin
                            String hMatinUn = SSJSONUtils.getStringValue(horaire, "time_deb_am");
                            // Times lose only their colons, so "09:00" gives 900 and "12:30" gives
                            // 1230, the same HHMM form as heure; with heure 1030, the range 900 to
                            // 1230 matches. A value that fails to parse sets both bounds to 0,
                            // which matches only heure 0 unless all_am is set.
                            String hMatinDeux = SSJSONUtils.getStringValue(horaire, "time_end_am");

                            try {

                                iHeureUnMatin = Integer.parseInt(hMatinUn.replace(":", ""));
                                iHeureDeuxMatin = Integer.parseInt(hMatinDeux.replace(":", ""));
                            }
                            catch (Exception exception) {

                                // silent catch, 0 as default value is okay
                                iHeureUnMatin = 0;
                                iHeureDeuxMatin = 0;
                            }

                            // all_am shows the message for the whole morning regardless of the
                            // times; all_pm does the same for the afternoon.
                            if (SSJSONUtils.getBooleanValue(horaire, "all_am"))
                            {

                                pourAfficher = true;
                            }

                            else if (iHeureUnMatin <= heure && iHeureDeuxMatin >= heure) {

                                pourAfficher = true;
                            }
                        }
                        else {

                            // On recupere les heures de l'apres-midi
                            String hApresMidiUn = SSJSONUtils.getStringValue(horaire, "time_deb_pm");
                            String hApresMidiDeux = SSJSONUtils.getStringValue(horaire, "time_end_pm");

                            try {

                                iHeureUnApresMidi = Integer.parseInt(hApresMidiUn.replace(":", ""));
                                iHeureDeuxApresMidi = Integer.parseInt(hApresMidiDeux.replace(":", ""));
                            }
                            catch (Exception exception) {

                                // silent catch, 0 as default value is okay
                                iHeureUnApresMidi = 0;
                                iHeureDeuxApresMidi = 0;
                            }

                            if (SSJSONUtils.getBooleanValue(horaire, "all_pm")) {

                                pourAfficher = true;
                            }

                            else if (iHeureUnApresMidi <= heure && iHeureDeuxApresMidi >= heure) {

                                pourAfficher = true;
                            }
                        }
                    }
                }

                // The loop stops at the first row that qualifies, so the ORDER BY decides which
                // message wins.
                if (pourAfficher) {

                    retour = new SSMessage();
                    retour.setIdMessage(cursor.getInt(0));
                    retour.setTitre(cursor.getString(3));
                    retour.setMessage(cursor.getString(4));
                    retour.setLien(cursor.getString(5));
                    retour.setLocation(cursor.getString(6));
                    break;}
                }

        } catch (Exception exception) {

            SSUtils.log(TAG,"Error message : " + exception.getMessage());
        }

        finally {

            if (connexion != null) {

                if (cursor != null) {

                    cursor.close();
                }

                try {

                    connexion.close();
                }
                catch (Exception exception) {

                    SSUtils.log(TAG,"Error message : " + exception.getMessage());
                }
            }

            SSQueriesLibrary.baseIsLocked =false;
        }

        return retour;
    }
}
