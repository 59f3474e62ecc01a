package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the menu data from the server into the local SQLite tables and reads tags back. Every
 * method takes the shared SSQueriesLibrary.baseIsLocked flag first and clears it in finally, so
 * one of them must never call another while it holds the flag, or it would wait forever.
 */
public class SSCarteDAO
{
    // =========================================================================================================================================================================================
    // MODIFIERS
    // =========================================================================================================================================================================================

    public static void saveModifiers( Context context, JSONArray modifiers )
    {
        // Replaces the whole produits_modifiers table with the given array. One row goes in per
        // entry, and an empty array leaves the table empty.
        SSQueriesLibrary reference = null;

        try
        {
            // Polls in 100 ms steps until no other caller holds the flag, then takes it. The flag
            // is cleared in finally on every path.
            while( SSQueriesLibrary.baseIsLocked == true )
                SystemClock.sleep( 100 );

            SSQueriesLibrary.baseIsLocked = true;

            reference = new SSQueriesLibrary( context );
            SQLiteDatabase database = reference.getWritableDatabase();

            // The delete and all the inserts share one transaction, which is committed only after
            // the last row. Any exception before that skips the COMMIT.
            database.execSQL( "BEGIN;" );

            String SQL = "";

            SQL = "DELETE FROM produits_modifiers ";
            database.execSQL( SQL );

            SQL = "INSERT INTO produits_modifiers (";
            SQL += "produit_id, ";
            SQL += "exceptional_closure, ";
            SQL += "express_product, ";
            SQL += "price_ttc, ";
            SQL += "price_ttc_vae ";
            SQL += ") VALUES (?, ?, ?, ?, ?) ";

            for( int i = 0; i < modifiers.length(); i++ )
            {
                JSONObject modifier = modifiers.getJSONObject( i );

                String idProduct            = SSJSONUtils.getStringValue( modifier, "id_product" );
                String priceTTC             = SSJSONUtils.getStringValue( modifier, "price_ttc" );
                String priceTTCVAE          = SSJSONUtils.getStringValue( modifier, "price_ttc_vae" );
                // The JSON key differs from the column it fills (exceptional_closure).
                String exceptionalClosure   = SSJSONUtils.getStringValue( modifier, "is_express_checkout_exceptional_closure" );
                String expressProduct       = SSJSONUtils.getStringValue( modifier, "express_product" );

                List< String > argsArray = new ArrayList<>();

                argsArray.add( idProduct );
                // Only the exact string "1" counts as true. An empty, missing or any other value
                // is stored as "0".
                argsArray.add( exceptionalClosure.contentEquals( "1" ) ? "1" : "0" );
                argsArray.add( expressProduct.contentEquals( "1" ) ? "1" : "0" );
                argsArray.add( priceTTC );
                argsArray.add( priceTTCVAE );

                String[] args = new String[ argsArray.size() ];
                args = argsArray.toArray( args );

                database.execSQL( SQL, args );
            }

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

            // Released even when the save or the close failed, so that later callers do not wait
            // forever.
            SSQueriesLibrary.baseIsLocked = false;
        }

    }

    // =========================================================================================================================================================================================
    // CATEGORIES
    // =========================================================================================================================================================================================

    public static void saveCategories( Context context, JSONArray categories )
    {

        // Rebuilds categories, bannieres_categories and produits_categories from one array of
        // category objects. It makes three passes over the same array: categories, then banners,
        // then products.
        SSQueriesLibrary reference = null;

        try
        {
            while( SSQueriesLibrary.baseIsLocked == true )
                SystemClock.sleep( 100 );

            SSQueriesLibrary.baseIsLocked = true;

            reference = new SSQueriesLibrary( context );
            SQLiteDatabase database = reference.getWritableDatabase();

            database.execSQL( "BEGIN;" );

            String SQL = "";

            // The two link tables are emptied together with categories, so no link row survives
            // for a category that is no longer sent.
            SQL = "DELETE FROM produits_categories ";
            database.execSQL( SQL );

            SQL = "DELETE FROM bannieres_categories ";
            database.execSQL( SQL );

            SQL = "DELETE FROM categories";
            database.execSQL( SQL );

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

                    // A category needs an id, a name and a position. Without them it is not stored
                    // at all. The other fields fall back to whatever SSJSONUtils returns for a
                    // missing key.
                    if( ( idCategorie != null ) && ( name != null ) && ( position != null ) )
                    {
                        argsArray.add( idCategorie );
                        argsArray.add( name );
                        argsArray.add( shortName );
                        argsArray.add( labelLunch );
                        argsArray.add( labelDiner );
                        argsArray.add( String.valueOf( position ) );

                        // Stays empty when no picture matches.
                        String idPicture = "";

                        JSONArray picturesJSONArray = SSJSONUtils.getJSONArray( category, "pictures" );
                        if( ( picturesJSONArray != null ) && ( picturesJSONArray.length() > 0 ) )
                        {
                            for( int j = 0; j < picturesJSONArray.length(); j++ )
                            {
                                JSONObject pictureJson = picturesJSONArray.getJSONObject( j );

                                String idPictureValue = SSJSONUtils.getStringValue( pictureJson, "id_object_picture" );
                                String types = SSJSONUtils.getStringValue( pictureJson, "types" );

                                // This is a substring test on the types string. When several
                                // pictures match, the last one in the array wins.
                                if( types.contains( "menuThumb" ) )
                                    idPicture = idPictureValue;
                            }
                        }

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
                // Banner links come from each category's "banners" array. The stored position is
                // the banner's own "position" value, not its index.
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

                        // A category with an empty id or no banners adds no rows.
                        if( ( idCategory.length() > 0 ) && ( banners != null ) && ( banners.length() > 0 ) )
                        {
                            for( int j = 0; j < banners.length(); j++ )
                            {
                                JSONObject banner = SSJSONUtils.getJSONObject( banners, j );

                                int idBanner = SSJSONUtils.getIntValue( banner, "id_banner" );
                                int position = SSJSONUtils.getIntValue( banner, "position" );

                                // Entries whose id_banner is missing or not positive are skipped.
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
                // Product links keep the order of the category's "products" array.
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

                        // The position restarts at 0 for each category and counts every product.
                        // For example, products ["12","7"] in category 3 give rows (3,12,0) and
                        // (3,7,1).
                        int position = 0;
                        if( ( idCategorie != null ) && ( products != null ) && ( products.length() > 0 ) )
                        {
                            for( int j = 0; j < products.length(); j++ )
                            {
                                // Each entry is read as a plain product id string, not as an
                                // object.
                                String idProduct = products.getString( j );

                                List< String > argsArray = new ArrayList<>();

                                argsArray.add( idCategorie );
                                argsArray.add( idProduct );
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
            // Cleared whether the save succeeded, failed or failed to close.
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    // =========================================================================================================================================================================================
    // TAGS
    // =========================================================================================================================================================================================

    public static List< SSTag > tags( Context context )
    {
        // Returns all tags ordered by id_tag. The result is never null: it is empty when the table
        // is empty, and it holds only the rows read so far if an error occurs.
        List< SSTag > tags = new ArrayList<>();

        SSQueriesLibrary reference = null;
        Cursor cursor = null;
        try
        {
            while( SSQueriesLibrary.baseIsLocked == true )
                SystemClock.sleep( 100 );

            SSQueriesLibrary.baseIsLocked = true;

            reference = new SSQueriesLibrary( context );
            SQLiteDatabase database = reference.getWritableDatabase();

            // COALESCE turns a NULL id into 0 and a NULL name into an empty string, so the getters
            // below never see NULL.
            String SQL = "SELECT COALESCE( id_tag, 0 ), ";
            SQL += "COALESCE( name, '' ) ";
            SQL += "FROM tags ";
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
            if( reference != null )
            {
                // A cursor only exists once reference was created, so closing it inside this check
                // covers every opened cursor.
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

            // Cleared even after a failed read, so writers waiting on the flag can proceed.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return tags;
    }
}
