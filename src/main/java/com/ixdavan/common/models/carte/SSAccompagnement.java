/*
 * Extends a category with the selection rules for a group of add-on products: minimum and maximum
 * quantity, whether a choice is required or free, default ids and nested child groups. The product
 * list itself is inherited from SSCategorie. addedIndex holds positions in that list, and
 * quantite() turns them into a count. Every list field starts empty rather than null. The list
 * getters return the stored lists themselves, so a caller that edits them changes this object.
 */
package com.ixdavan.common.models.carte;

import java.util.ArrayList;
import java.util.List;

public class SSAccompagnement extends SSCategorie {

    private int idAccompagnement;
    private String subtitle;
    private boolean required;
    private boolean isFree;
    private int quantiteMin;
    private int quantiteMax;
    private boolean displayPlus;
    private String template;
    private List<String> idsDefault;
    private boolean multipleByProduct;
    private String erreurDescription;
    private String buttonOk;
    /**
     * Nested SSAccompagnement instances, each carrying its own rules and products.
     */
    private List<SSAccompagnement> fils;
    private List<String> positions;
    private List<String> productsImmutable;
    private List<String> productMax;
    private int tutorial;

    // localement on stock des index qui ont été ajouté
    private List<Integer> addedIndex;

    public SSAccompagnement() {
        super();
        
        idAccompagnement = 0;
        subtitle = "";
        required = false;
        isFree = false;
        quantiteMin = 0;
        quantiteMax = 0;
        displayPlus = false;
        // template starts as "default" rather than as an empty string.
        template = "default";
        idsDefault = new ArrayList<>();
        multipleByProduct = false;
        erreurDescription = "";
        buttonOk = "";
        fils = new ArrayList<>();
        positions = new ArrayList<>();
        productsImmutable = new ArrayList<>();
        productMax = new ArrayList<>();
        tutorial = 0;
        addedIndex = new ArrayList<>();
    }

    /**
     * Counts the current selection. With multipleByProduct, each added index adds that product's
     * own quantity; otherwise each index counts as one. For example, addedIndex [0, 2] with
     * quantities 3 and 1 gives 4 in the first case and 2 in the second. Duplicate indices are
     * counted twice.
     */
    public int quantite() {
        int ret = 0;

        for (int index: this.addedIndex) {
            if (this.multipleByProduct) {
                // Each index must be a valid position in getProduits(), otherwise get throws
                // IndexOutOfBoundsException. The other branch never reads the list, so it accepts
                // any index.
                SSProduit p = this.getProduits().get(index);
                ret = ret +  p.getQuantity();
            } else {
                ret++;
            }
        }

        return ret;
    }

    /**
     * Returns the int field boxed as an Integer, while the setter takes a plain int.
     */
    public Integer getIdAccompagnement() {
        return idAccompagnement;
    }

    public void setIdAccompagnement(int idAccompagnement) {
        this.idAccompagnement = idAccompagnement;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * getFree and isFree read the same field.
     */
    public boolean getFree() {
        return isFree;
    }

    /**
     * This overload takes a boxed Boolean and unboxes it on assignment, so passing null throws
     * NullPointerException. setFree(boolean) sets the same field.
     */
    public void setFree(Boolean free) {
        isFree = free;
    }

    public int getQuantiteMax() {
        return quantiteMax;
    }

    public void setQuantiteMax(int quantiteMax) {
        this.quantiteMax = quantiteMax;
    }

    public boolean isDisplayPlus() {
        return displayPlus;
    }

    public void setDisplayPlus(boolean displayPlus) {
        this.displayPlus = displayPlus;
    }

    public List<Integer> getAddedIndex() {
        return addedIndex;
    }

    /**
     * Replaces the list that quantite() iterates over, so passing null makes the next quantite()
     * call throw.
     */
    public void setAddedIndex(List<Integer> addedIndex) {
        this.addedIndex = addedIndex;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public int getQuantiteMin() {
        return quantiteMin;
    }

    public void setQuantiteMin(int quantiteMin) {
        this.quantiteMin = quantiteMin;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public List<String> getIdsDefault() {
        return idsDefault;
    }

    public void setIdsDefault(List<String> idsDefault) {
        this.idsDefault = idsDefault;
    }

    public boolean isMultipleByProduct() {
        return multipleByProduct;
    }

    public void setMultipleByProduct(boolean multipleByProduct) {
        this.multipleByProduct = multipleByProduct;
    }

    public String getErreurDescription() {
        return erreurDescription;
    }

    public void setErreurDescription(String erreurDescription) {
        this.erreurDescription = erreurDescription;
    }

    public String getButtonOk() {
        return buttonOk;
    }

    public void setButtonOk(String buttonOk) {
        this.buttonOk = buttonOk;
    }

    public List<SSAccompagnement> getFils() {
        return fils;
    }

    public void setFils(List<SSAccompagnement> fils) {
        this.fils = fils;
    }

    public List<String> getPositions() {
        return positions;
    }

    public void setPositions(List<String> positions) {
        this.positions = positions;
    }

    public List<String> getProductsImmutable() {
        return productsImmutable;
    }

    public void setProductsImmutable(List<String> productsImmutable) {
        this.productsImmutable = productsImmutable;
    }

    public List<String> getProductMax() {
        return productMax;
    }

    public void setProductMax(List<String> productMax) {
        this.productMax = productMax;
    }

    public int getTutorial() {
        return tutorial;
    }

    public void setTutorial(int tutorial) {
        this.tutorial = tutorial;
    }
}
