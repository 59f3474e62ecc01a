package com.zentatix.lib.privacy;

import android.content.Context;
import android.text.style.ClickableSpan;

import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.Customisation;

import java.util.List;

/**
 * One section of the privacy center home screen: its title, the names of its categories, one
 * per line, and the partners link.
 */
public class TCCategoriesView<T extends TCCategory> extends TCSimpleTextAreaView {

    public TCCategoriesView(Context context, List<T> categories, String title, String linkText, ClickableSpan linkSpan, Customisation customisation) {
        super(context, title, names(categories), linkText, linkSpan, customisation);
    }

    private static String names(List<? extends TCCategory> categories) {
        StringBuilder names = new StringBuilder();
        for (TCCategory category : categories) {
            if (names.length() > 0) {
                names.append('\n');
            }
            names.append("• ").append(category.getName());
        }
        return names.toString();
    }
}
