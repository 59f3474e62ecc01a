package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSCarteDAO {

    /**
     * Returns the picture ids of one product, ordered by their position.
     */
    public static List<Integer> photos(Context ctx, int idProduit)
    {
        List<Integer> photos = new ArrayList<>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            // Every method here waits on this shared flag, checking every 100 ms, then sets it
            // before opening the database. The finally block clears it, so a new query method has
            // to follow the same set-then-clear-in-finally pattern or later callers will wait
            // forever.
            while (SSQueriesLibrary.baseIsLocked)
                SystemClock.sleep(100);
            SSQueriesLibrary.baseIsLocked = true;

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            // A NULL picture becomes 0, so the returned list can contain zeros.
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
            // The cursor can only exist once db has been created, so checking db first does not
            // skip an open cursor.
            if (db != null) {
                if (cursebr != null)
                    cursebr.close();
                try { db.close(); } catch (Exception ex) { SSUtils.log("SSCarteDAO", "Error photos : "+ex.getMessage()); }
            }
            // This runs even when the query throws, so a failed read still releases the flag for
            // the next caller.
            SSQueriesLibrary.baseIsLocked = false;
        }
        return photos;
    }

    /**
     * Returns the products of the consumable category, ordered by their position in that category.
     */
    public static List<SSConsommable> consommables(Context ctx)
    {
        List<SSConsommable> consommables = new ArrayList<>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            while (SSQueriesLibrary.baseIsLocked)
                SystemClock.sleep(100);
            SSQueriesLibrary.baseIsLocked = true;

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            requeteSQL += "SELECT COALESCE(p.id_produit, 0), ";
            requeteSQL += "COALESCE(p.reference, ''), ";
            requeteSQL += "COALESCE(p.name, ''), ";
            // A modifier price overrides the product's own price, then falls back to 0.0. The
            // crossSellings query does not fall back to the product price, so the two can differ
            // for the same product.
            requeteSQL += "COALESCE(pm.price_ttc, COALESCE(p.price_ttc, 0.0)), ";
            requeteSQL += "COALESCE(pm.price_ttc_vae, COALESCE(p.price_ttc_vae, 0.0)), ";
            requeteSQL += "COALESCE(p.price_ht, 0.0), ";
            requeteSQL += "COALESCE(p.price_ht_vae, 0.0), ";
            requeteSQL += "COALESCE(p.deposit, 0.0), ";
            requeteSQL += "COALESCE(p.picture, 0), ";
            requeteSQL += "COALESCE(p.picture_custom, 0), ";
            // The type is the id of the consumable configuration whose value equals this product
            // id. When no such entry exists, the type falls back to the category key itself.
            requeteSQL += "COALESCE(c2.id_configuration, '_CONSUMABLE_CATEGORY_ID_') ";
            // These are comma (inner) joins, so a product with no produits_modifiers row never
            // appears in the result.
            requeteSQL += "FROM configurations c, ";
            requeteSQL += "produits_categories pc, ";
            requeteSQL += "produits p, ";
            requeteSQL += "produits_modifiers pm ";
            // The list from SSConsommable.values() is pasted into the SQL text rather than bound
            // as an argument, so it has to be a valid comma-separated list of SQL literals.
            requeteSQL += "LEFT JOIN (SELECT id_configuration, value FROM configurations WHERE id_configuration IN ( "+ SSConsommable.values() +")) c2 ";
            requeteSQL += "ON (p.id_produit = c2.value) ";

            // This single configuration row holds the category id that the consumables are listed
            // from.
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
            SSQueriesLibrary.baseIsLocked = false;
        }
        return consommables;
    }

    /**
     * configuration is the id of a configurations row whose value is the category to list.
     * Products come back ordered by id.
     */
    public static List<SSProduit> crossSellings(Context ctx, String configuration)
    {
        List<SSProduit> crossSellings = new ArrayList<>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            while (SSQueriesLibrary.baseIsLocked)
                SystemClock.sleep(100);
            SSQueriesLibrary.baseIsLocked = true;

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            requeteSQL += "SELECT COALESCE(p.id_produit, 0), ";
            requeteSQL += "COALESCE(p.reference, ''), ";
            requeteSQL += "COALESCE(p.name, ''), ";
            requeteSQL += "COALESCE(p.description, ''), ";
            requeteSQL += "COALESCE(p.description_short, ''), ";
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
                // Only a stored value of exactly 1 counts as restricted. NULL becomes 0 in the
                // query.
                produit.setHasPaymentRestrictions(cursebr.getInt(10) == 1);
                produit.setQuantity(cursebr.getInt(11));
                produit.setLink(cursebr.getString(12));
                produit.setPicture(cursebr.getInt(13));
                produit.setCustomPicture(cursebr.getInt(14));

                /*check if produit has a macaron*/
                int idMacaron = cursebr.getInt(15);
                // The macaron id is 0 when the LEFT JOIN found no macaron, so only a positive id
                // attaches one.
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
            SSQueriesLibrary.baseIsLocked = false;
        }
        return crossSellings;
    }

    /**
     * Returns the allergens of one product, or every allergen when idProduit is 0, ordered by id.
     */
    public static List<SSAllergene> allergenes(Context ctx, int idProduit)
    {
        List<SSAllergene> allergenes = new ArrayList<SSAllergene>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            while (SSQueriesLibrary.baseIsLocked)
                SystemClock.sleep(100);
            SSQueriesLibrary.baseIsLocked = true;

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL = "";

            requeteSQL += "SELECT COALESCE(id_allergene, 0), ";
            requeteSQL += "COALESCE(name, ''), ";
            requeteSQL += "COALESCE(unicode, '') ";
            requeteSQL += "FROM allergenes ";
            requeteSQL += "LEFT JOIN fonticons ";  /*picto*/
            // picto is stored as "icon-" followed by the fonticon id. The unicode is empty when no
            // fonticon matches.
            requeteSQL += "ON (picto = 'icon-' || id_fonticon) ";
            // An idProduit of 0 lists every allergen. This test has to stay in step with the one
            // below it, so that the "?" placeholder is present exactly when an argument is passed.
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
            SSQueriesLibrary.baseIsLocked = false;
        }
        return allergenes;
    }

    /**
     * Returns the ingredients of a product for one column, ordered by position.
     */
    public static List<SSIngredient> ingredientsInProduit(Context ctx, Integer idProduit, Integer colonne)
    {
        List<SSIngredient> ingredients = new ArrayList<SSIngredient>();
        SSQueriesLibrary db = null;
        Cursor cursebr = null;
        try {
            while (SSQueriesLibrary.baseIsLocked)
                SystemClock.sleep(100);
            SSQueriesLibrary.baseIsLocked = true;

            db = new SSQueriesLibrary(ctx);
            SQLiteDatabase base = db.getWritableDatabase();
            String requeteSQL ;

            requeteSQL  = "SELECT COALESCE(id_ingredient, 0), ";
            requeteSQL += "COALESCE(name, '') ";
            requeteSQL += "FROM produits_ingredients, ";
            requeteSQL += "ingredients ";
            requeteSQL += "WHERE produit_id = ? ";
            requeteSQL += "AND colonne = ? ";
            requeteSQL += "AND ingredient_id = id_ingredient ";
            requeteSQL += "ORDER BY position ASC ";

            ArrayList<String> argsArray = new ArrayList<>();
            // String.valueOf turns a null Integer into the text "null", which is then bound as the
            // argument.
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
            SSQueriesLibrary.baseIsLocked = false;
        }
        return ingredients;
    }
}
