/*
 * Wraps either a product or a banner as one row model so both can share a single list; each
 * constructor sets the other reference to null, so callers tell the row kind by which getter is
 * non-null. Static helpers build product rows from a product list and find a product's row index.
 */
package com.ixdavan.common.models.carte;

import com.ixdavan.common.models.cms.SSBanniere;

import java.util.ArrayList;
import java.util.List;

public class SSProduitCellModel {

    private SSProduit produit;
    private SSBanniere banniere;

    //Constructor(s) :
    public SSProduitCellModel(SSProduit produit) {
        this.produit    = produit;
        this.banniere   = null;
    }

    public SSProduitCellModel(SSBanniere banniere) {
        this.produit    = null;
        this.banniere   = banniere;
    }

    //Static methods :
    public static List<SSProduitCellModel> getProduitCells(List<SSProduit> produits) {
        // A null input yields an empty list rather than null.
        List<SSProduitCellModel> produitCells = new ArrayList<SSProduitCellModel>();
        if (produits != null) {
            for (SSProduit produit : produits) {
                produitCells.add(new SSProduitCellModel(produit));
            }
        }

        return produitCells;
    }

    /**
     * Matches by reference, not equals, and returns the first hit. No match returns 0, the same as
     * a match in the first row; a null product matches the first banner row.
     */
    public static int indexOf(List<SSProduitCellModel> produitCells, SSProduit produit) {
        int index = 0;
        for (int i = 0; i < produitCells.size(); i++) {
            SSProduitCellModel produitCell = produitCells.get(i);
            if (produitCell.getProduit() == produit) {
                index = i;
                break;
            }
        }

        return index;
    }

    //Accessors :
    public SSProduit getProduit() {
        return produit;
    }

    public void setProduit(SSProduit produit) {
        this.produit = produit;
    }

    public SSBanniere getBanniere() {
        return banniere;
    }

    public void setBanniere(SSBanniere banniere) {
        this.banniere = banniere;
    }

}//end class SSProduitCellModel
