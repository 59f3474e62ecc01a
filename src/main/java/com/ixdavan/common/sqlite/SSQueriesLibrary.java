/*
 * Keeps the app's SQLite database as a file in the app's files directory. open() copies a bundled
 * asset there the first time, then brings older copies up to the current schema by adding any
 * missing columns and tables. In debug builds it also registers the file with an optional debug
 * class found by name. The helper class only opens connections: its create and upgrade hooks do
 * nothing, so the schema comes from the asset and the patch step alone. Patching waits for the
 * static busy flag, holds it while it runs, and releases it at the end.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Pair;

import com.ixdavan.common.BuildConfig;
import com.ixdavan.common.utils.SSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class SSQueriesLibrary extends SQLiteOpenHelper {

    /**
     * Busy flag for patchDatabase and the DAOs: each waits until lockBase() sets it, and clears it
     * again in its finally block.
     */
    public static volatile boolean baseIsLocked = false;

    /**
     * Sets baseIsLocked if it is clear, as one step, so two threads cannot both take it. Returns
     * whether this call set it.
     */
    public static synchronized boolean lockBase() {
        // The field is also volatile, so the plain store that clears it in patchDatabase's finally
        // block is seen by threads polling here.
        if (baseIsLocked) {
            return false;
        }
        baseIsLocked = true;
        return true;
    }

    /**
     * Name of the working copy on disk, which differs from the asset's name. Changing this
     * constant makes open() find no file and copy the asset afresh, leaving any earlier file in
     * place.
     */
    private static final String DB_NAME = "ixdavan_v3_36.sqlite";
    private static final String DB_ASSET_NAME = "ixdavan.sqlite";

    public SSQueriesLibrary(Context context) {
        // The name given to SQLiteOpenHelper is a full path under getFilesDir(), so the helper
        // opens the copied file there. Version 1 with empty onCreate/onUpgrade means the helper
        // never builds or migrates the schema itself.
        super(context, context.getFilesDir() + "/" + DB_NAME, null, 1);
    }

    /***
     * Ouvre la connexion a la base de données et la crée au besoin
     */
    public static void open(Context context) {

        // The existence check alone decides whether to copy: a file already present, even one from
        // an older build, is kept and only patched.
        File fichierBase = new File(context.getFilesDir() + "/" + DB_NAME);


        if (!fichierBase.exists()) {
            creerBase(context);
        }

        // Order matters: the patch needs the file that creerBase may just have written. It runs on
        // every open, relying on each step checking before it alters anything.
        patchDatabase(context);
        setCustomDatabaseFiles(context);


    }


    public static void setCustomDatabaseFiles(Context context) {


        // Debug builds only. The class is loaded by name, so when it is not on the classpath
        // Class.forName throws and the empty catch turns the whole call into a no-op.
        if (BuildConfig.DEBUG) {

            try {

                Class<?> debugDB = Class.forName("com.amitshekhar.DebugDB");
                Class[] argTypes = new Class[]{HashMap.class};
                Method setCustomDatabaseFiles = debugDB.getMethod("setCustomDatabaseFiles", argTypes);
                Object[] os = new Object[1];
                os[0] = new HashMap<Object, Pair<File, String>>();
                ((HashMap<Object, Pair<File, String>>) os[0]).put(DB_ASSET_NAME, new Pair<>(new File(context.getFilesDir() + "/" + DB_NAME), ""));
                setCustomDatabaseFiles.invoke(null, os);

            } catch (Exception e) {
            }
        }

    }


    /**
     * Left empty because the schema already exists in the copied asset; later columns are added by
     * patchDatabase rather than through version upgrades.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Copie la base de données depuis le projet vers le dossier privée de l'application
     */
    private static void creerBase(Context context) {
        // Opening the asset throws IOException if it is missing, which lands in the outer catch
        // and becomes an Error.
        try (InputStream myInput = context.getAssets().open(DB_ASSET_NAME)) {

            File fichierBase = new File(context.getFilesDir() + "/" + DB_NAME);

            // createNewFile returns false when the file already exists; then nothing is copied and
            // the preference below is kept.
            if (fichierBase.createNewFile()) {

                // A copy cut short is deleted, so the next open copies the asset again.
                try (OutputStream myOutput = new FileOutputStream(fichierBase)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop, and each pass writes
                    // only the bytes actually read, e.g. 1024 and then a final 300 for a 1324-byte
                    // asset.
                    while ((length = myInput.read(buffer)) > 0)
                    {
                        myOutput.write(buffer, 0, length);
                    }

                    myOutput.flush();
                } catch (IOException e) {
                    fichierBase.delete();
                    throw e;
                }

                // Runs only after a complete copy, clearing the stored value under this key for
                // the fresh database.
                SSUtils.deleteSharedPreferenceValue(context, "local_setup_version");

            }


        } catch (IOException e) {

            e.printStackTrace();
            // Rethrown as Error, not Exception, so callers catching Exception around open() do not
            // absorb a failed copy.
            throw new Error("error while copying database : " + e.getLocalizedMessage());
        }

    }

    private static void patchDatabase(Context context) {

        SSQueriesLibrary databaseHelper = null;
        Cursor c = null;

        try {

            // Polls every 100 ms until lockBase() succeeds. SystemClock.sleep ignores interrupts,
            // so this waits for as long as another holder keeps the flag.
            while (!lockBase())
            {
                SystemClock.sleep(100);
            }

            databaseHelper = new SSQueriesLibrary(context);
            // Every patch below runs on this one connection, each statement on its own, without an
            // enclosing transaction.
            SQLiteDatabase base = databaseHelper.getWritableDatabase();



            // findColumn starts true and is cleared when the column is seen, so true afterwards
            // means the column is missing and must be added.
            boolean findColumn = true;

            c =  base.rawQuery("PRAGMA table_info(produits)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("print_if_no_store"))){
                    findColumn = false;
                }
            }
            // Closed before c is reassigned to the next query, so only the latest cursor is left
            // for the finally block.
            c.close();
            if(findColumn){
                // ADD COLUMN leaves existing rows NULL, so the UPDATE sets them to 1. Rows
                // inserted later get NULL unless the insert sets the column.
                base.execSQL("ALTER TABLE produits ADD COLUMN print_if_no_store INTEGER ");
                base.execSQL("UPDATE produits SET print_if_no_store = 1");
            }




            // Same check-then-add pattern; deposit gets no backfill, so existing rows keep NULL.
            findColumn = true;

            c =  base.rawQuery("PRAGMA table_info(produits)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("deposit"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE produits ADD COLUMN deposit NUMBER ");
            }



            // The four bannieres columns are each checked with their own query. A run that adds
            // some and then fails still lets the next open add the rest.
            findColumn = true;
            c =  base.rawQuery("PRAGMA table_info(bannieres)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("id_push_campaign"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE bannieres ADD COLUMN id_push_campaign TEXT ");
            }




            findColumn = true;
            c =  base.rawQuery("PRAGMA table_info(bannieres)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("name_campaign"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE bannieres ADD COLUMN name_campaign TEXT ");
            }



            findColumn = true;
            c =  base.rawQuery("PRAGMA table_info(bannieres)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("name_design"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE bannieres ADD COLUMN name_design TEXT ");
            }

            findColumn = true;
            c =  base.rawQuery("PRAGMA table_info(bannieres)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("location_design"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE bannieres ADD COLUMN location_design TEXT ");
            }




            findColumn = true;

            // midday and evening are both backfilled to 1 for existing rows, like
            // print_if_no_store.
            c =  base.rawQuery("PRAGMA table_info(produits_accompagnements)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("midday"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE produits_accompagnements ADD COLUMN midday INTEGER ");
                base.execSQL("UPDATE produits_accompagnements SET midday = 1");
            }



            findColumn = true;
            c =  base.rawQuery("PRAGMA table_info(produits_accompagnements)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("evening"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE produits_accompagnements ADD COLUMN evening INTEGER ");
                base.execSQL("UPDATE produits_accompagnements SET evening = 1");
            }




            findColumn = true;

            c =  base.rawQuery("PRAGMA table_info(actualites)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("app_link_direct"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE actualites ADD COLUMN app_link_direct INTEGER ");
            }


            findColumn = true;

            // actualites_flags and produits_actualites each get a position column with no
            // backfill.
            c =  base.rawQuery("PRAGMA table_info(actualites_flags)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("position"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE actualites_flags ADD COLUMN position INTEGER ");
            }



            findColumn = true;

            c =  base.rawQuery("PRAGMA table_info(produits_actualites)",null);
            while (c.moveToNext()) {
                String column = c.getString(1);
                if((column != null) && (column.contentEquals("position"))){
                    findColumn = false;
                }
            }
            c.close();
            if(findColumn){
                base.execSQL("ALTER TABLE produits_actualites ADD COLUMN position INTEGER ");
            }




            findColumn = true;
            c =  base.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='devises'",null);
            while (c.moveToNext()) {
                findColumn = false;
            }
            if(findColumn){

                // Built only when absent; id_devise declared INTEGER PRIMARY KEY is SQLite's rowid
                // alias.
                String query = "CREATE TABLE devises ( ";
                query += "id_devise INTEGER PRIMARY KEY, ";
                query += "nom TEXT, ";
                query += "code_iso TEXT, ";
                query += "signe TEXT, ";
                query += "decimales INTEGER ";
                query += ") ";
                base.execSQL(query);

            }





        }catch (Exception e){

            // A failure stops the remaining patches, while those already run stay applied. The
            // next open() repeats the checks and resumes, since each step is skipped once done.
            SSUtils.log("SSQueriesLibrary", "Error while patching database" + e.getMessage());

        }finally {

            if (databaseHelper != null) {
                // c holds the last cursor opened, which the devises step does not close itself.
                if(c != null){
                    c.close();
                }
                try{
                    databaseHelper.close();
                }catch (Exception e) {
                    SSUtils.log("SSQueriesLibrary", "Error while patching database : " + e.getMessage());
                }
            }

            // Cleared in finally so an exception during patching does not leave waiters stuck on
            // the flag.
            baseIsLocked = false;

        }




    }


}
