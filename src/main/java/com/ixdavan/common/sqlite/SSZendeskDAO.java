/*
 * Keeps a local SQLite copy of categories, sections, articles, forms, fields and field options
 * that come from a web service, and reads it back as model objects. updateZendesk fetches at most
 * once per TTL window and hands each JSON array to its save method. Each save method replaces the
 * contents of its tables inside one BEGIN/COMMIT. Every method, read or write, takes the static
 * lock of SSQueriesLibrary by polling lockBase() every 100 ms, opens its own SSQueriesLibrary, and
 * in finally closes it and clears baseIsLocked. The read side returns categories in order,
 * sections that have articles, and one article whose form, fields and grouped options are rebuilt
 * from a single joined query.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.ixdavan.common.models.zendesk.ZDArticle;
import com.ixdavan.common.models.zendesk.ZDCategorie;
import com.ixdavan.common.models.zendesk.ZDChamp;
import com.ixdavan.common.models.zendesk.ZDOption;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers share no instance. They share the database, one shared
 * preference and the lock flag of SSQueriesLibrary.
 */
public class SSZendeskDAO
{
    /**
     * Refresh interval in seconds: 3600 × 24 × 7 = 604800, one week. It is compared with epoch
     * seconds in updateZendesk, and since it is not final, code in this package can change it.
     */
    static double zendeskTTL = 3600 * 24 * 7;

    //region UPDATE

    public static void updateZendesk(Context context)
    {
        // Holds the epoch second of the last fetch that returned a non-null response. A null
        // response leaves the old value, so the next call tries again.
        final String lastUpdateKey = "zendesk_last_update";
        double lastUpdate = SSUtils.getSharedPreferenceLongValue(context, lastUpdateKey);
        // currentTimeMillis() / 1000 is integer division on a long, so fractional seconds are
        // dropped before widening to double. This matches the whole seconds stored at the end of
        // the method.
        double currentTimeStamp = System.currentTimeMillis() / 1000;

        // Math.abs also triggers a refresh when the stored time lies more than a week ahead of the
        // clock. Example: last update 1000000 and now 1604801 gives 604801 > 604800, so the fetch
        // runs; at 1604800 it does not.
        if (Math.abs(currentTimeStamp - lastUpdate) > zendeskTTL)
        {
            // The response is returned directly, so the calling thread waits for the request and
            // then for each save method's lock in turn.
            JSONObject jsonResponse = SSWebServices.zendesk(context);

            if (jsonResponse != null)
            {
                // Each key is optional. A missing array leaves that table's previous rows
                // untouched, because the delete happens only inside the matching save method.
                JSONArray categories = SSJSONUtils.getJSONArray(jsonResponse, "categories");

                if (categories != null)
                {
                    // Each save takes and releases the lock on its own. A reader can therefore run
                    // between two saves and see, for example, new categories with old sections.
                    saveCategories(context, categories);
                }

                JSONArray sections = SSJSONUtils.getJSONArray(jsonResponse, "sections");

                if (sections != null)
                {
                    saveSections(context, sections);
                }

                JSONArray articles = SSJSONUtils.getJSONArray(jsonResponse, "articles");

                if (articles != null)
                {
                    saveArticles(context, articles);
                }

                JSONArray formulaires = SSJSONUtils.getJSONArray(jsonResponse, "forms");

                if (formulaires != null)
                {
                    saveFormulaires(context, formulaires);
                }

                JSONArray champs = SSJSONUtils.getJSONArray(jsonResponse, "fields");

                if (champs != null)
                {
                    saveChamps(context, champs);
                }

                // The save methods catch and log their own exceptions, so this timestamp is stored
                // whether or not every table was written. The next fetch then waits a full week.
                SSUtils.setSharedPreferenceValue(context, lastUpdateKey, System.currentTimeMillis() / 1000);
            }
        }
    }

    /**
     * Replaces every row of zd_categories with the given array. Entries without id or name are
     * skipped, and a missing position is stored as 0. An empty array leaves the table empty, and
     * errors are logged, never thrown.
     */
    public static void saveCategories(Context context, JSONArray categories)
    {
        SSQueriesLibrary queriesLibrary = null;

        try
        {
            // Polls the shared lock every 100 ms with no timeout on the calling thread. If the
            // holder never clears the flag, this call waits forever. The finally below clears it
            // on every exit path of this method.
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            // A fresh helper is created for each call and closed in finally, so base must not be
            // kept beyond this method.
            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();
            // The explicit BEGIN makes the delete and all inserts one transaction. A reader after
            // COMMIT never sees a half-filled table, and the inserts avoid a separate commit each.
            base.execSQL("BEGIN;");

            // The table is emptied first, so entries dropped on the server also disappear locally.
            // The sync is a full replace, not a merge.
            String query = "DELETE FROM zd_categories";
            base.execSQL(query);

            // Insertions
            String requeteSQL = "INSERT INTO zd_categories (";
            requeteSQL = requeteSQL + "id_categorie, ";
            requeteSQL = requeteSQL + "name, ";
            requeteSQL = requeteSQL + "position ";
            requeteSQL = requeteSQL + ") VALUES (?, ?, ?) ";

            JSONObject categorie = null;
            // j <= size - 1 is the same bound as j < size. For an empty array, size - 1 is -1 and
            // the body never runs.
            for (int j = 0, size = categories.length(); j <= size - 1; j++)
            {
                try
                {
                    // A non-object element makes getJSONObject throw JSONException. The exception
                    // is printed and the loop goes on instead of ending the transaction.
                    categorie = categories.getJSONObject(j);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }

                if (categorie != null)
                {
                    // Les valeurs ont toujours un sens, sinon on ne synchronise pas
                    String idCategorie = SSJSONUtils.getStringValue(categorie, "id");
                    String name = SSJSONUtils.getNullableStringValue(categorie, "name");
                    Integer position = SSJSONUtils.getNullableIntegerValue(categorie, "position");

                    // Only id and name are required. Position is optional and defaults below.
                    if (idCategorie != null && name != null)
                    {
                        List<String> argsArray = new ArrayList<>();

                        argsArray.add(idCategorie);
                        argsArray.add(name);

                        // Example: {"id":5,"name":"General"} has no position, so the bound values
                        // are ("5", "General", "0").
                        if (position != null)
                        {
                            argsArray.add(String.valueOf(position));
                        }
                        else
                        {
                            argsArray.add("0");
                        }

                        // The list is copied into a String[] whose values execSQL binds in order
                        // to the ? placeholders. Values are passed as parameters, never spliced
                        // into the SQL text.
                        String[] sqlArray = new String[argsArray.size()];
                        sqlArray = argsArray.toArray(sqlArray);

                        base.execSQL(requeteSQL, sqlArray);
                    }
                }
            }

            // Reached only when no exception was thrown. Otherwise control goes to the catch,
            // which logs, and then to the finally, with no COMMIT issued.
            base.execSQL("COMMIT;");
        }
        catch (Exception e)
        {
            // The caller gets no signal of the failure. updateZendesk goes on to the next array
            // and still records the refresh time.
            SSUtils.log("SSZendeskDAO", "Error while saveCategories : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error while saveCategories : " + e.getMessage());
            }

            // Clears the flag that lockBase() set. Because it sits in finally, a failing insert or
            // close still lets other callers waiting in their polling loops proceed.
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    /**
     * Same lock, transaction and replace flow as saveCategories, for zd_sections. category_id is
     * stored as given, with no check that the category exists in zd_categories.
     */
    public static void saveSections(Context context, JSONArray sections)
    {
        SSQueriesLibrary queriesLibrary = null;

        try
        {
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();
            base.execSQL("BEGIN;");

            String query = "DELETE FROM zd_sections";
            base.execSQL(query);

            // Insertions
            String requeteSQL = "INSERT INTO zd_sections (";
            requeteSQL = requeteSQL + "id_section, ";
            requeteSQL = requeteSQL + "categorie_id, ";
            requeteSQL = requeteSQL + "name, ";
            requeteSQL = requeteSQL + "position ";
            requeteSQL = requeteSQL + ") VALUES (?, ?, ?, ?) ";

            JSONObject section = null;
            for (int j = 0, size = sections.length(); j <= size - 1; j++)
            {
                try
                {
                    section = sections.getJSONObject(j);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }

                if (section != null)
                {
                    // Les valeurs ont toujours un sens, sinon on ne synchronise pas
                    String idSection = SSJSONUtils.getStringValue(section, "id");
                    String idCategorie = SSJSONUtils.getStringValue(section, "category_id");
                    String name = SSJSONUtils.getNullableStringValue(section, "name");
                    Integer position = SSJSONUtils.getNullableIntegerValue(section, "position");

                    // All three of id, category_id and name are required. Example:
                    // {"id":7,"category_id":3,"name":"Orders","position":2} binds ("7", "3",
                    // "Orders", "2").
                    if (idCategorie != null && name != null && idSection != null)
                    {
                        List<String> argsArray = new ArrayList<>();

                        argsArray.add(idSection);
                        argsArray.add(idCategorie);
                        argsArray.add(name);

                        if (position != null)
                        {
                            argsArray.add(String.valueOf(position));
                        }
                        else
                        {
                            argsArray.add("0");
                        }

                        String[] sqlArray = new String[argsArray.size()];
                        sqlArray = argsArray.toArray(sqlArray);

                        base.execSQL(requeteSQL, sqlArray);
                    }
                }
            }

            base.execSQL("COMMIT;");
        }
        catch (Exception e)
        {
            SSUtils.log("SSZendeskDAO", "Error while saveSections : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error while saveSections : " + e.getMessage());
            }

            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    /**
     * Replaces all rows of zd_articles in one transaction. The id_form and id_motif values are
     * read back by articleInSection to join the article to its form.
     */
    public static void saveArticles(Context context, JSONArray articles)
    {
        SSQueriesLibrary queriesLibrary = null;

        try
        {
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();
            base.execSQL("BEGIN;");

            String query = "DELETE FROM zd_articles";
            base.execSQL(query);

            // Insertions
            String requeteSQL = "INSERT INTO zd_articles (";
            requeteSQL = requeteSQL + "id_article, ";
            requeteSQL = requeteSQL + "section_id, ";
            requeteSQL = requeteSQL + "name, ";
            requeteSQL = requeteSQL + "body, ";
            requeteSQL = requeteSQL + "formulaire_id, ";
            requeteSQL = requeteSQL + "motif_id ";
            requeteSQL = requeteSQL + ") VALUES (?, ?, ?, ?, ?, ?) ";

            JSONObject article = null;
            for (int j = 0, size = articles.length(); j <= size - 1; j++)
            {
                try
                {
                    article = articles.getJSONObject(j);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }

                // Unlike the other save methods, no value is checked before the insert. Each
                // object element produces a row with whatever the getters return for it.
                if (article != null)
                {
                    String idArticle = SSJSONUtils.getStringValue(article, "id");
                    String idSection = SSJSONUtils.getStringValue(article, "section_id");
                    String name = SSJSONUtils.getNullableStringValue(article, "name");
                    String body = SSJSONUtils.getNullableStringValue(article, "body");
                    String idFormulaire = SSJSONUtils.getStringValue(article, "id_form");
                    String idMotif = SSJSONUtils.getStringValue(article, "id_motif");

                    List<String> argsArray = new ArrayList<>();

                    argsArray.add(idArticle);
                    argsArray.add(idSection);
                    argsArray.add(name);
                    argsArray.add(body);
                    argsArray.add(idFormulaire);
                    argsArray.add(idMotif);

                    String[] sqlArray = new String[argsArray.size()];
                    sqlArray = argsArray.toArray(sqlArray);

                    // section_id is what sectionsInCategorie and section() use to tell whether a
                    // section has articles, and what articleInSection filters on.
                    base.execSQL(requeteSQL, sqlArray);
                }
            }

            base.execSQL("COMMIT;");
        }
        catch (Exception e)
        {
            SSUtils.log("SSZendeskDAO", "Error while saveArticles : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error while saveArticles : " + e.getMessage());
            }

            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    /**
     * Replaces forms and their field links in one transaction with two passes over the same array.
     * The first pass writes the form rows, and the second writes one zd_formulaires_champs row per
     * entry of ticket_field_ids.
     */
    public static void saveFormulaires(Context context, JSONArray formulaires)
    {
        SSQueriesLibrary queriesLibrary = null;

        try
        {
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();
            base.execSQL("BEGIN;");

            String query = "DELETE FROM zd_formulaires";
            base.execSQL(query);

            // The link table is cleared here rather than in saveChamps, so links are rebuilt
            // whenever forms are, even if the fields array was absent.
            query = "DELETE FROM zd_formulaires_champs";
            base.execSQL(query);

            // Insertions
            String requeteSQL = "INSERT INTO zd_formulaires (";
            requeteSQL = requeteSQL + "id_formulaire, ";
            requeteSQL = requeteSQL + "name ";
            requeteSQL = requeteSQL + ") VALUES (?, ?) ";

            JSONObject formulaire = null;
            for (int j = 0, size = formulaires.length(); j <= size - 1; j++)
            {
                try
                {
                    formulaire = formulaires.getJSONObject(j);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }

                if (formulaire != null)
                {
                    // Les valeurs ont toujours un sens, sinon on ne synchronise pas
                    String idFormulaire = SSJSONUtils.getStringValue(formulaire, "id");
                    String name = SSJSONUtils.getNullableStringValue(formulaire, "name");

                    // A form needs both id and name to get a row.
                    if (idFormulaire != null && name != null)
                    {
                        List<String> argsArray = new ArrayList<>();

                        argsArray.add(idFormulaire);
                        argsArray.add(name);

                        String[] sqlArray = new String[argsArray.size()];
                        sqlArray = argsArray.toArray(sqlArray);

                        base.execSQL(requeteSQL, sqlArray);
                    }
                }
            }

            // Insertions champs des formulaires
            requeteSQL = "INSERT INTO zd_formulaires_champs (";
            requeteSQL = requeteSQL + "formulaire_id, ";
            requeteSQL = requeteSQL + "champ_id, ";
            requeteSQL = requeteSQL + "position ";
            requeteSQL = requeteSQL + ") VALUES (?, ?, ?) ";

            formulaire = null;
            // The second pass writes links for each element that has an id and a non-empty
            // ticket_field_ids. It does so whether or not the first pass stored a form row for
            // that element.
            for (int j = 0, size = formulaires.length(); j <= size - 1; j++)
            {
                try
                {
                    formulaire = formulaires.getJSONObject(j);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }

                if (formulaire != null)
                {
                    // Les valeurs ont toujours un sens, sinon on ne synchronise pas
                    String idFormulaire = SSJSONUtils.getStringValue(formulaire, "id");

                    JSONArray champs = SSJSONUtils.getJSONArray(formulaire, "ticket_field_ids");

                    if(idFormulaire != null && champs != null && champs.length() > 0)
                    {
                        for (int k = 0, s = champs.length(); k <= s - 1; k++)
                        {
                            String id = champs.getString(k);

                            List<String> argsArray = new ArrayList<>();

                            argsArray.add(idFormulaire);
                            argsArray.add(id);
                            // Position is the index in ticket_field_ids: form 9 with [11, 42, 7]
                            // gives (9, 11, 0), (9, 42, 1), (9, 7, 2). articleInSection orders
                            // fields by zd_champs.position, not by this column.
                            argsArray.add(k + "");

                            String[] sqlArray = new String[argsArray.size()];
                            sqlArray = argsArray.toArray(sqlArray);

                            base.execSQL(requeteSQL, sqlArray);
                        }
                    }
                }
            }

            base.execSQL("COMMIT;");
        }
        catch (Exception e)
        {
            SSUtils.log("SSZendeskDAO", "Error while saveFormulaires : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error while saveFormulaires : " + e.getMessage());
            }

            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    /**
     * Does nothing, not even taking the lock, when the array is null or empty. An empty fields
     * array therefore keeps the old fields, while the other saves clear their tables in that case.
     * Three passes follow: fields, options and field–option links.
     */
    public static void saveChamps(Context context, JSONArray champs)
    {
        if(champs != null && champs.length() > 0)
        {
            SSQueriesLibrary queriesLibrary = null;

            try
            {
                while (!SSQueriesLibrary.lockBase())
                {
                    SystemClock.sleep(100);
                }


                queriesLibrary = new SSQueriesLibrary(context);
                SQLiteDatabase base = queriesLibrary.getWritableDatabase();
                base.execSQL("BEGIN;");

                // All three tables are cleared in the same transaction, so fields, options and
                // their links are always from the same fetch.
                String query = "DELETE FROM zd_champs";
                base.execSQL(query);

                query = "DELETE FROM zd_options";
                base.execSQL(query);

                query = "DELETE FROM zd_champs_options";
                base.execSQL(query);

                // Insertions champs
                String requeteSQL = "INSERT INTO zd_champs (";
                requeteSQL = requeteSQL + "id_champ, ";
                requeteSQL = requeteSQL + "name, ";
                requeteSQL = requeteSQL + "type, ";
                requeteSQL = requeteSQL + "regexp, ";
                requeteSQL = requeteSQL + "is_required, ";
                requeteSQL = requeteSQL + "position ";
                requeteSQL = requeteSQL + ") VALUES (?, ?, ?, ?, ?, ?) ";

                JSONObject champ = null;
                for (int j = 0, size = champs.length(); j <= size - 1; j++)
                {
                    try
                    {
                        champ = champs.getJSONObject(j);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }

                    if (champ != null)
                    {
                        // getBooleanValue is read as a primitive boolean here and for
                        // required_in_portal.
                        boolean visible = SSJSONUtils.getBooleanValue(champ, "visible_in_portal");
                        boolean editable = SSJSONUtils.getBooleanValue(champ, "editable_in_portal");

                        // Only fields both visible and editable in the portal get a zd_champs row.
                        // The option and link passes below do not apply this filter, so options
                        // and links of other fields are still written.
                        if(visible && editable)
                        {
                            // Les valeurs ont toujours un sens, sinon on ne synchronise pas
                            String idArticle = SSJSONUtils.getStringValue(champ, "id");
                            String name = SSJSONUtils.getNullableStringValue(champ, "title");
                            String type = SSJSONUtils.getNullableStringValue(champ, "type");
                            String regexp = SSJSONUtils.getNullableStringValue(champ, "regexp_for_validation");
                            boolean required = SSJSONUtils.getBooleanValue(champ, "required_in_portal");
                            Integer position = SSJSONUtils.getNullableIntegerValue(champ, "position");

                            // id, title and type are required. For example, a field without a type
                            // is skipped even when it is visible and editable.
                            if (idArticle != null && name != null && type != null)
                            {
                                List<String> argsArray = new ArrayList<>();

                                argsArray.add(idArticle);
                                argsArray.add(name);
                                argsArray.add(type);

                                // A missing regexp is stored as "", so the stored value is never
                                // NULL.
                                if (regexp != null)
                                {
                                    argsArray.add(regexp);
                                }
                                else
                                {
                                    argsArray.add("");
                                }

                                // Stocké en 1 / 0 car relu avec getInt
                                argsArray.add(required ? "1" : "0");

                                // A missing position is stored as 0, which ties with other such
                                // fields. articleInSection breaks the tie by field id.
                                if (position != null)
                                {
                                    argsArray.add(String.valueOf(position));
                                }
                                else
                                {
                                    argsArray.add("0");
                                }

                                String[] sqlArray = new String[argsArray.size()];
                                sqlArray = argsArray.toArray(sqlArray);

                                base.execSQL(requeteSQL, sqlArray);
                            }
                        }
                    }
                }

                // Insertions options
                requeteSQL = "INSERT OR IGNORE INTO zd_options (";
                requeteSQL = requeteSQL + "id_option, ";
                requeteSQL = requeteSQL + "name, ";
                requeteSQL = requeteSQL + "value, ";
                requeteSQL = requeteSQL + "is_default ";
                requeteSQL = requeteSQL + ") VALUES (?, ?, ?, ?) ";

                champ = null;
                for (int j = 0, size = champs.length(); j <= size - 1; j++)
                {
                    try
                    {
                        champ = champs.getJSONObject(j);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }

                    if (champ != null)
                    {
                        JSONArray options = SSJSONUtils.getJSONArray(champ, "custom_field_options");

                        if(options != null)
                        {
                            for (int k = 0, s = options.length(); k <= s - 1; k++)
                            {
                                // This call is not wrapped in its own try. A non-object option
                                // goes to the method-level catch, which ends the whole save.
                                JSONObject option = options.getJSONObject(k);

                                if(option != null)
                                {
                                    // Les valeurs ont toujours un sens, sinon on ne synchronise pas
                                    String idOption = SSJSONUtils.getStringValue(option, "id");
                                    String name = SSJSONUtils.getNullableStringValue(option, "name");
                                    String value = SSJSONUtils.getNullableStringValue(option, "value");
                                    // The option is stored only with id, name and value present.
                                    // The default flag is written as 1 or 0, as required is.
                                    Boolean isDefault = SSJSONUtils.getBooleanValue(option, "default");

                                    if (idOption != null && name != null && value != null)
                                    {
                                        List<String> argsArray = new ArrayList<>();

                                        argsArray.add(idOption);
                                        argsArray.add(name);
                                        argsArray.add(value);

                                        if (isDefault)
                                        {
                                            argsArray.add("1");
                                        }
                                        else
                                        {
                                            argsArray.add("0");
                                        }

                                        String[] sqlArray = new String[argsArray.size()];
                                        sqlArray = argsArray.toArray(sqlArray);

                                        base.execSQL(requeteSQL, sqlArray);
                                    }
                                }
                            }
                        }
                    }
                }

                // Insertions liens champs / options
                requeteSQL = "INSERT INTO zd_champs_options (";
                requeteSQL = requeteSQL + "champ_id, ";
                requeteSQL = requeteSQL + "option_id, ";
                requeteSQL = requeteSQL + "position ";
                requeteSQL = requeteSQL + ") VALUES (?, ?, ?) ";

                champ = null;
                for (int j = 0, size = champs.length(); j <= size - 1; j++)
                {
                    try
                    {
                        champ = champs.getJSONObject(j);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }

                    if (champ != null)
                    {
                        // idChamp is not checked for null here; only idOption is checked below.
                        String idChamp = SSJSONUtils.getStringValue(champ, "id");
                        JSONArray options = SSJSONUtils.getJSONArray(champ, "custom_field_options");

                        if(options != null)
                        {
                            for (int k = 0, s = options.length(); k <= s - 1; k++)
                            {
                                JSONObject option = options.getJSONObject(k);

                                if(option != null)
                                {
                                    String idOption = SSJSONUtils.getStringValue(option, "id");

                                    if (idOption != null)
                                    {
                                        List<String> argsArray = new ArrayList<>();

                                        argsArray.add(idChamp);
                                        argsArray.add(idOption);
                                        // Example: a field with options [a, b, c] gives link
                                        // positions 0, 1 and 2 in that order.
                                        argsArray.add(k + "");

                                        String[] sqlArray = new String[argsArray.size()];
                                        sqlArray = argsArray.toArray(sqlArray);

                                        base.execSQL(requeteSQL, sqlArray);
                                    }
                                }
                            }
                        }
                    }
                }

                base.execSQL("COMMIT;");
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error while saveChamps : " + e.getMessage());
            }
            finally
            {
                try
                {
                    if (queriesLibrary != null)
                    {
                        queriesLibrary.close();
                    }
                }
                catch (Exception e)
                {
                    SSUtils.log("SSZendeskDAO", "Error while saveChamps : " + e.getMessage());
                }

                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    //endregion

    //region CATEGORIES

    public static List<ZDCategorie> categories(Context context)
    {
        // Returns all categories ordered by position. On an error it returns whatever rows were
        // read before it, possibly none, and never null.
        List<ZDCategorie> categories = new ArrayList<>();
        ZDCategorie categorie = new ZDCategorie();

        SSQueriesLibrary queriesLibrary = null;
        Cursor data = null;

        try
        {
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();

            // COALESCE turns NULL columns into '', so getString never hands a null to the setters.
            String query = "SELECT COALESCE(id_categorie, ''), ";
            query += "COALESCE(name, '') ";
            query += "FROM zd_categories ";
            query += "ORDER BY position ASC ";

            data = base.rawQuery(query, null);

            while (data.moveToNext())
            {
                categorie = new ZDCategorie();

                categorie.setIdCategorie(data.getString(0));
                categorie.setNom(data.getString(1));

                categories.add(categorie);
            }
        }
        catch (Exception e)
        {
            SSUtils.log("SSZendeskDAO", "Error categories : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    // The cursor is closed before its helper. Nesting it under the queriesLibrary
                    // check is enough, because data can only be non-null once queriesLibrary
                    // exists.
                    if (data != null)
                    {
                        data.close();
                    }

                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error categories : " + e.getMessage());
            }

            SSQueriesLibrary.baseIsLocked = false;
        }

        return categories;
    }

    //endregion

    //region SECTIONS

    public static ArrayList<ZDSection> sectionsInCategorie(Context context, String idCategorie)
    {
        // Returns the sections of one category that have at least one article, so empty sections
        // are hidden. On an error it returns the sections read so far.
        ArrayList<ZDSection> sections = new ArrayList<>();

        SSQueriesLibrary queriesLibrary = null;
        Cursor data = null;

        try
        {
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();

            String query = "SELECT COALESCE(id_section, 0), ";
            query += "COALESCE(name, '') ";
            query += "FROM zd_sections ";
            query += "WHERE categorie_id = ? ";
            // Example: section 12 with no row in zd_articles is left out even though its
            // categorie_id matches.
            query += "AND id_section IN (SELECT section_id FROM zd_articles) ";
            // Sections with the same position are ordered by id, highest first.
            query += "ORDER BY position ASC, ";
            query += "id_section DESC ";

            List<String> argsArray = new ArrayList<String>();

            argsArray.add(idCategorie);

            String[] sqlArray = new String[argsArray.size()];
            sqlArray = argsArray.toArray(sqlArray);

            data = base.rawQuery(query, sqlArray);

            while (data.moveToNext())
            {
                ZDSection section = new ZDSection();

                section.setIdSection(data.getString(0));
                section.setNom(data.getString(1));

                sections.add(section);
            }
        }
        catch (Exception e)
        {
            SSUtils.log("SSZendeskDAO", "Error sections : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (data != null)
                    {
                        data.close();
                    }

                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error sections : " + e.getMessage());
            }

            SSQueriesLibrary.baseIsLocked = false;
        }

        return sections;
    }

    /**
     * Returns the section with this id only if it has at least one article. Otherwise it returns
     * null, and it also returns null when an error occurs before a row is read.
     */
    public static ZDSection section(Context context, String idSection)
    {
        ZDSection section = null;

        SSQueriesLibrary queriesLibrary = null;
        Cursor data = null;

        try
        {
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();

            String requeteSQL = "SELECT COALESCE(id_section, 0), ";
            requeteSQL += "COALESCE(name, '') ";
            requeteSQL += "FROM zd_sections ";
            requeteSQL += "WHERE id_section = ? ";
            requeteSQL += "AND id_section IN (SELECT section_id FROM zd_articles) ";

            List<String> argsArray = new ArrayList<String>();

            argsArray.add(idSection);

            String[] sqlArray = new String[argsArray.size()];
            sqlArray = argsArray.toArray(sqlArray);

            data = base.rawQuery(requeteSQL, sqlArray);

            // If more than one row matched, each one replaces the previous object, so the last row
            // read is returned.
            while (data.moveToNext())
            {
                section = new ZDSection();

                section.setIdSection(data.getString(0));
                section.setNom(data.getString(1));
            }
        }
        catch (Exception e)
        {
            SSUtils.log("SSZendeskDAO", "Error section : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (data != null)
                    {
                        data.close();
                    }

                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error section : " + e.getMessage());
            }

            SSQueriesLibrary.baseIsLocked = false;
        }

        return section;
    }

    /**
     * Builds one ZDArticle from a flat join that yields one row per article, form field and option
     * combination, and collapses repeats by watching for id changes. It always returns an object,
     * empty when no row matches. Option names of the form "group::label" are grouped under
     * non-selectable header options.
     */
    public static ZDArticle articleInSection(Context context, String idSection)
    {
        ZDArticle article = new ZDArticle();

        SSQueriesLibrary queriesLibrary = null;
        Cursor data = null;

        try
        {
            while (!SSQueriesLibrary.lockBase())
            {
                SystemClock.sleep(100);
            }


            queriesLibrary = new SSQueriesLibrary(context);
            SQLiteDatabase base = queriesLibrary.getWritableDatabase();

            // The LEFT JOINs keep articles without a form and fields without options. Their
            // missing columns come back through COALESCE as '' or 0, so the reads below never get
            // null. A missing field id is '', the loop's empty marker, so it adds no field.
            String requeteSQL = "SELECT COALESCE(a.id_article, 0), ";
            requeteSQL += "COALESCE(a.name, ''), ";
            requeteSQL += "COALESCE(a.body, ''), ";
            requeteSQL += "COALESCE(f.id_formulaire, ''), ";
            requeteSQL += "COALESCE(f.name, ''), ";
            requeteSQL += "COALESCE(a.motif_id, 0), ";
            requeteSQL += "COALESCE(c.id_champ, ''), ";
            requeteSQL += "COALESCE(c.name, ''), ";
            requeteSQL += "COALESCE(c.type, ''), ";
            requeteSQL += "COALESCE(c.regexp, ''), ";
            requeteSQL += "COALESCE(c.is_required, 0), ";
            requeteSQL += "COALESCE(o.id_option, ''), ";
            requeteSQL += "COALESCE(o.name, ''), ";
            requeteSQL += "COALESCE(o.value, ''), ";
            requeteSQL += "COALESCE(o.is_default, 0) ";
            requeteSQL += "FROM zd_articles a ";
            requeteSQL += "LEFT JOIN zd_formulaires f ON (a.formulaire_id = f.id_formulaire) ";
            requeteSQL += "LEFT JOIN zd_formulaires_champs fc ON (f.id_formulaire = fc.formulaire_id) ";
            requeteSQL += "LEFT JOIN zd_champs c ON (fc.champ_id = c.id_champ) ";
            requeteSQL += "LEFT JOIN zd_champs_options co ON (c.id_champ = co.champ_id) ";
            requeteSQL += "LEFT JOIN zd_options o ON (co.option_id = o.id_option) ";
            requeteSQL += "WHERE section_id = ? ";
            // The ordering groups rows by article, then form, field position (then id, for fields
            // that share a position) and option position. The loop relies on this to detect each
            // new article, field and option by a change of id.
            requeteSQL += "ORDER BY a.id_article ASC, ";
            requeteSQL += "f.id_formulaire ASC, ";
            requeteSQL += "c.position ASC, ";
            requeteSQL += "c.id_champ ASC, ";
            requeteSQL += "co.position ASC ";

            List<String> argsArray = new ArrayList<String>();

            argsArray.add(idSection);

            String[] sqlArray = new String[argsArray.size()];
            sqlArray = argsArray.toArray(sqlArray);

            // Every row repeats the article and form columns. Only the first row of each article
            // id uses them.
            data = base.rawQuery(requeteSQL, sqlArray);

            // Markers start as "", so the first row always counts as a new article. Since COALESCE
            // yields '' for a missing form, field or option, "" also means none.
            String oldArticle = "";
            String oldChamp = "";
            String oldOption = "";
            String oldOptionSection = "";

            while (data.moveToNext())
            {
                String idArticle = data.getString(0);

                // contentEquals compares text. Rows with article ids 5, 5, 5 fill in the article's
                // values once.
                if(!idArticle.contentEquals(oldArticle))
                {
                    // Nouvel article
                    article.setIdArticle(idArticle);
                    article.setNom(data.getString(1));
                    article.setBody(data.getString(2));

                    String idFormulaire = data.getString(3);

                    // '' means the article has no linked form, and the form object's id and name
                    // are left unset.
                    if(idFormulaire.length() > 0)
                    {
                        article.getFormulaire().setIdFormulaire(idFormulaire);
                        article.getFormulaire().setNom(data.getString(4));
                        // The motif is set on the form object. A NULL motif_id comes back as "0"
                        // because COALESCE gives the integer 0, read as text.
                        article.getFormulaire().setMotif(data.getString(5));
                    }

                    oldArticle = idArticle;
                    // Resetting oldChamp means the first field row of a new article is always
                    // treated as a new field.
                    oldChamp = "";
                }

                String idChamp = data.getString(6);

                if(!idChamp.contentEquals(oldChamp))
                {
                    // Nouveau champ
                    ZDChamp chp = new ZDChamp();

                    chp.setIdChamp(idChamp);
                    chp.setNom(data.getString(7));
                    chp.setType(data.getString(8));
                    chp.setRegexp(data.getString(9));
                    // is_required was stored as 1 or 0. Any value other than 1 reads as false.
                    chp.setRequired(data.getInt(10) == 1);

                    article.getFormulaire().getChamps().add(chp);

                    oldChamp = idChamp;
                    // Option and group markers start over for each field, so each field gets its
                    // own headers. A field with no options gives option id '', which matches the
                    // reset "" and adds nothing.
                    oldOption = "";
                    oldOptionSection = "";
                }

                String idOption = data.getString(11);

                // A row whose option id equals the previous one adds no second option.
                if(!idOption.contentEquals(oldOption))
                {
                    // Nouvelle option
                    String nomOption = data.getString(12);

                    ZDOption opt = new ZDOption();
                    opt.setIdOption(idOption);
                    opt.setValeur(data.getString(13));
                    opt.setDefault(data.getInt(14) == 1);
                    // Real options can be selected. Header entries created below are set with
                    // canSelect false.
                    opt.setCanSelect(true);

                    // Pattern.quote makes "::" a literal separator rather than a regex.
                    // "Delivery::Late" gives ["Delivery", "Late"], "Late" gives ["Late"], and
                    // "a::b::c" gives three parts.
                    String[] nomOptionSplit = nomOption.split(Pattern.quote("::"));

                    // Grouping applies when the name has exactly one "::" or the current field,
                    // the last one added, already has headers. Once a field has a header, its
                    // later plain names are grouped too.
                    if(nomOptionSplit.length == 2 || (article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).isHasOptionsSections()))
                    {
                        // On a une section d'options
                        if(!nomOptionSplit[0].contentEquals(oldOptionSection))
                        {
                            // C'est une nouvelle section, on l'ajoute
                            ZDOption optSection = new ZDOption();
                            optSection.setNom(nomOptionSplit[0]);
                            optSection.setCanSelect(false);

                            article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).getOptions().add(optSection);
                            article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).setHasOptionsSections(true);
                            oldOptionSection = nomOptionSplit[0];
                        }

                        // For a plain name in a grouped field, part [0] is the whole name. "Other"
                        // therefore becomes a header "Other", if new, followed by an option
                        // "Other".
                        if(nomOptionSplit.length == 2)
                        {
                            opt.setNom(nomOptionSplit[1]);
                        }
                        else
                        {
                            opt.setNom(nomOptionSplit[0]);
                        }
                    }
                    else
                    {
                        opt.setNom(nomOption);
                    }

                    // The option is added after any header created for it, so each header comes
                    // just before its options in the field's list.
                    article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).getOptions().add(opt);
                    oldOption = idOption;
                }
            }
        }
        catch (Exception e)
        {
            // The caller gets the article as built up to the failing row, not an error.
            SSUtils.log("SSZendeskDAO", "Error articleInSection : " + e.getMessage());
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (data != null)
                    {
                        data.close();
                    }

                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                SSUtils.log("SSZendeskDAO", "Error articleInSection : " + e.getMessage());
            }

            // Releases the shared lock on every path, as the other methods do.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return article;
    }

    //endregion
}
