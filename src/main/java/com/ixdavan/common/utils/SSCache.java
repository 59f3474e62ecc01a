/*
 * Prefetches the app's images into Glide's cache. It reads lists from the CMS, menu and setup
 * DAOs, asks each item for a picture URL of a given type, and downloads every non-empty URL one at
 * a time, blocking on each future until it finishes. The order is fixed: tutorials, splash
 * screens, category pictures, product list pictures, home news pictures, brands, testimonials, and
 * last the product detail pictures from a second pass over the same product list. A failed
 * download is logged and skipped; an interrupt restores the thread's interrupt flag and abandons
 * the rest of the run.
 */
package com.ixdavan.common.utils;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTemoignage;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;

import java.io.File;
import java.util.List;

public class SSCache {

    /**
     * Blocks the calling thread for the total time of all downloads, so it belongs on a background
     * thread. The context serves both the DAO queries and Glide.
     */
    public static void fillCache(Context context){

        List<SSTutoriel> tutoriels = SSCmsDAO.tutoriels(context);
        // The size check only skips empty lists; size() is called directly, so a null list would
        // throw here.
        if(tutoriels.size() > 0){
            for(SSTutoriel item : tutoriels){
                // Items with a null or empty URL are skipped rather than passed to Glide.
                String url = item.getPictureUrl(context, SSPictureType.tutoriel);
                if((url != null)&&(url.length() > 0)){
                    try{
                        // downloadOnly fetches the raw file into Glide's disk cache without
                        // decoding it. get() waits for that download, so images are fetched
                        // strictly one after another.
                        FutureTarget<File> futureTarget = Glide.with(context).load(url).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        // Restoring the interrupt flag before returning lets the caller see the
                        // interrupt; every remaining list is skipped, including the final product
                        // detail pass.
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        // Other failures, such as a download error wrapped by the future, are only
                        // logged, and the loop moves on to the next item.
                        Log.d("TODO:", "TODO: cache tutoriel 1 error : " + e.getMessage());
                    }
                }
            }
        }

        List<SSSplashscreen> splashscreens = SSCmsDAO.splashscreens(context);
        System.currentTimeMillis();
        if(splashscreens.size() > 0){
            for(SSSplashscreen item : splashscreens){
                String url = item.pictureURL(context, SSPictureType.splashscreen);
                if((url != null)&&(url.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache splashscreen 1 error : " + e.getMessage());
                    }
                }
            }
        }

        List<SSCategorie> categories = SSCarteDAO.categories(context);
        if(categories.size() > 0){

            for(SSCategorie item : categories){

                // Each category can yield up to three downloads: the first picture as list type,
                // and the second picture as both detail and list type.
                String url1 = item.pictureURL(context, SSPictureType.categorieListe);
                if((url1 != null)&&(url1.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url1).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache categorie 1 error : " + e.getMessage());
                    }
                }


                String url2 = item.picture2URL(context, SSPictureType.categorieDetail);
                if((url2 != null)&&(url2.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url2).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache categorie 2 error : " + e.getMessage());
                    }
                }


                String url3 = item.picture2URL(context, SSPictureType.categorieListe);
                if((url3 != null)&&(url3.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url3).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache categorie 3 error : " + e.getMessage());
                    }
                }
            }

        }

        // Kept in a local so the final product detail pass reuses this list instead of querying
        // again.
        List<SSProduit> produits = SSCarteDAO.produits(context);
        if(produits.size() > 0){

            for(SSProduit item : produits){


                String url = item.pictureURL(context, SSPictureType.produitListe);
                if((url != null)&&(url.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache produit 1 error : " + e.getMessage());
                    }
                }


            }

        }


        // Each item from actualitesInHome is cached in two picture types, home and detail.
        List<SSActualite> actualites = SSCmsDAO.actualitesInHome(context);
        if(actualites.size() > 0){

            for(SSActualite item : actualites){

                String url1 = item.pictureURL(context, SSPictureType.actualiteHome);
                if((url1 != null)&&(url1.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url1).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache actualite 1 error : " + e.getMessage());
                    }
                }


                String url2 = item.pictureURL(context, SSPictureType.actualiteDetail);
                if((url2 != null)&&(url2.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url2).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache actualite 2 error : " + e.getMessage());
                    }
                }


            }

        }


        // The second argument is passed as 0; each brand in the result contributes one picture of
        // the carte type.
        List<SSMarque> marques = SSSetupDAO.marques(context, 0);
        if(marques.size() > 0){

            for(SSMarque item : marques){

                String url = item.pictureURL(context, SSPictureType.carte);
                if((url != null)&&(url.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache marque 1 error : " + e.getMessage());
                    }
                }

            }

        }



        List<SSTemoignage> temoignages = SSCmsDAO.temoignages(context);
        if(temoignages.size() > 0){

            for(SSTemoignage item : temoignages){

                String url = item.pictureURL(context, SSPictureType.temoignage);
                if((url != null)&&(url.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache temoignage 1 error : " + e.getMessage());
                    }
                }

            }

        }




        // Product detail pictures come last, so every list-type picture above is cached before
        // these.
        if(produits.size() > 0){

            for(SSProduit item : produits){


                String url = item.pictureURL(context, SSPictureType.produitFiche);
                if((url != null)&&(url.length() > 0)){
                    try{
                        FutureTarget<File> futureTarget = Glide.with(context).load(url).downloadOnly(1000,1000);
                        futureTarget.get();
                    }catch (InterruptedException e){
                        Thread.currentThread().interrupt();
                        return;
                    }catch (Exception e){
                        Log.d("TODO:", "TODO: cache produit fiche 1 error : " + e.getMessage());
                    }
                }


            }

        }


    }

}
