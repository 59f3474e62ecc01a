/*
 * Clicks the tag buttons of an SSFiltreView and checks which tags onValid reports as selected
 * after each click. button() finds a button by walking the view tree for the view whose tag is the
 * SSTag object itself. click() returns the newest entry of reported, so each assertion sees the
 * result of exactly one click. The expected rule: the first click narrows the filter to that tag
 * alone, later clicks toggle single tags, and unselecting the last chosen tag selects all of them
 * again.
 */
package com.ixdavan.common.view;

import android.view.View;
import android.view.ViewGroup;

import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.sqlite.SSQueriesLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** J14: the flavour filter of a category reports which tags stay selected; the others are excluded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSFiltreViewTest {

    /**
     * onValid appends one entry per call: the names of the selected tags, joined by spaces in list
     * order.
     */
    private final List<String> reported = new ArrayList<>();

    /**
     * Depth-first search comparing tags by reference (==), not equals; it returns null when no
     * view carries the tag, and click then fails with a NullPointerException.
     */
    private static View button(View view, Object tag) {
        if (view.getTag() == tag) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) return found;
            }
        return null;
    }

    private String click(SSFiltreView view, SSTag tag) {
        button(view, tag).performClick();
        return reported.get(reported.size() - 1);
    }

    @Test
    public void firstTagChosenNarrowsTheFilterAndUnchoosingTheLastClearsIt() {
        // The activity gives the view a context, and its database is the one the fonticons row
        // below is written to.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        // The check mark drawn on the tag buttons comes with the setup's fontIcon list, which the stand-in server does not send.
        new SSQueriesLibrary(activity).getWritableDatabase().execSQL("INSERT INTO fonticons (id_fonticon, unicode) VALUES (?, ?)", new Object[]{"checkmark", "e900"});
        // Three tags with ids 1, 2 and 3, taken from the list size before each add.
        List<SSTag> tags = new ArrayList<>();
        for (String nom : new String[]{"Best-seller", "Epice", "Vegetarien"}) {
            SSTag tag = new SSTag();
            tag.setIdTag(tags.size() + 1);
            tag.setNom(nom);
            tags.add(tag);
        }
        SSFiltreView view = new SSFiltreView(activity);
        view.setTagsList(tags);
        // generate is called after setTagsList so that the buttons are built for these three tags;
        // the listener is set before any click.
        view.generate();
        view.setOnActionClicked(new SSFiltreView.OnActionClicked() {
            @Override
            public void onValid(List<SSTag> tagList, List<SSAllergene> allergeneList) {
                StringBuilder selected = new StringBuilder();
                for (SSTag tag : tagList) if (tag.isSelected()) selected.append(tag.getNom()).append(' ');
                reported.add(selected.toString().trim());
            }

            @Override
            public void onTagClicked(SSTag ssTag) {
            }

            @Override
            public void onCloseClicked() {
            }
        });

        // Before any choice no tag is reported as narrowing, so clicking Epice reports it alone
        // rather than unselecting it.
        assertEquals("Epice", click(view, tags.get(1)));
        assertEquals("Best-seller Epice", click(view, tags.get(0)));
        assertEquals("Best-seller", click(view, tags.get(1)));
        // Unchoosing the last one selects them all again: no filter.
        assertEquals("Best-seller Epice Vegetarien", click(view, tags.get(0)));
        // From all selected, a click on Vegetarien narrows the filter to that tag alone, as the
        // first click did.
        assertEquals("Vegetarien", click(view, tags.get(2)));
    }
}
