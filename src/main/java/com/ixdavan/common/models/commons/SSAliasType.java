/*
 * Address alias kinds whose label and icon are looked up at runtime from resources named after
 * each constant's ordinal, so the declaration order must stay aligned with those resource names.
 */
package com.ixdavan.common.models.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 *TYPE d'ADDRESSE (Alias) defaut:0,home:1,work:2,holiday:3,friends:4,family:5
 */

public enum SSAliasType {
    defaut,
    home,
    work,
    holiday,
    friends,
    family;

    public String getText(Context context){
        // For example, work has ordinal 2 and reads the string resource alias_type_2. A missing
        // resource gives id 0, and getString then throws Resources.NotFoundException.
        String stringName = "alias_type_" + this.ordinal();
        int resid = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        return context.getString(resid);
    }

    public Drawable getPicto(Context context){
        String name = "ss_type_" + this.ordinal();
        int imageResource = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(imageResource);
        return drawable;
    }
}
