/*
 * Serves as the common base for IAB and custom categories: subclasses fill the shared id, name and
 * description fields and report their kind through getCategoryType, which
 * IABVendor.containsCategory switches on.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;

public abstract class TCCategory implements Comparable<TCCategory> {

    protected Integer id;
    protected String name;
    protected String descriptionLegal;
    protected String description;

    public Integer getId() { return id; }

    public void setId(Integer id){
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescriptionLegal() {
        return this.descriptionLegal;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Orders by getId, so a subclass that overrides getId sorts by its own id; a null id throws
     * when compared.
     */
    @Override
    public int compareTo(TCCategory o) {
        return getId().compareTo(o.getId());
    }

    public boolean isIabCategory(){
        return !(this instanceof TCCustomCategory);
    }

    public boolean isCustomCategory(){
        return (this instanceof TCCustomCategory);
    }

    // 0 purpose, 1 special purpose, 2 feature, 3 special feature, 4 custom category
    public abstract int getCategoryType();

}
