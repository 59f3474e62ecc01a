/*
 * Builds grouped side-dish steps in code, clicks their item rows in SSAccompagnementView, and
 * checks four results: validity, the error text for the missing count, the chosen indexes kept on
 * the group, and the supplement. group() makes products numbered from 401, each with one price set
 * for both price fields. click() presses the rows in the order given, so each assertion traces a
 * sequence of choices.
 */
package com.ixdavan.common.view.carte;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15: each group of a grouped side-dish step holds the step back until its minimum is chosen, and stops at its maximum. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSAccompagnementViewTest {

    /**
     * min and max bound how many items of the group may be chosen; the %s in the error text is
     * expected to be replaced by the number still missing, for example "Encore 2" when none is
     * chosen and the minimum is 2.
     */
    private static SSAccompagnement group(int min, int max, double... prices) {
        SSAccompagnement group = new SSAccompagnement();
        group.setNom("Sauces");
        group.setTemplate("grouped_list");
        group.setQuantiteMin(min);
        group.setQuantiteMax(max);
        group.setErreurDescription("Encore %s sauce(s)");
        List<SSProduit> produits = new ArrayList<>();
        for (int i = 0; i < prices.length; i++) {
            SSProduit produit = new SSProduit();
            produit.setIdProduit(401 + i);
            produit.setPrixTTC(prices[i]);
            // Both prices are equal, so the expected supplement does not depend on which of the
            // two the view adds up.
            produit.setPrixTTCVae(prices[i]);
            produits.add(produit);
        }
        group.setProduits(produits);
        return group;
    }

    /**
     * Rows are addressed by their position in accompagnementProduitsLayout; each click goes to the
     * row's root layout.
     */
    private static void click(SSAccompagnementView view, int... items) {
        ViewGroup list = view.findViewById(R.id.accompagnementProduitsLayout);
        for (int item : items) list.getChildAt(item).findViewById(R.id.accompagnementItemRootLayout).performClick();
    }

    private static String error(SSAccompagnementView view) {
        return ((TextView) view.findViewById(R.id.accompagnementErrorTextView)).getText().toString();
    }

    @Test
    public void groupIsHeldBackBelowItsMinimumAndFullAtItsMaximum() {
        SSAccompagnement group = group(2, 2, 0.5, 1.0, 1.5);
        SSAccompagnementView view = new SSAccompagnementView(RuntimeEnvironment.getApplication(), group, false);
        assertFalse(view.isValid());
        assertEquals("Encore 2 sauce(s)", error(view));

        click(view, 0);
        assertFalse(view.isValid());
        assertEquals("Encore 1 sauce(s)", error(view));

        // After item 0, item 1 reaches the maximum of 2, so the click on item 2 is refused and the
        // chosen indexes stay [0, 1].
        click(view, 1, 2);
        assertTrue(view.isValid());
        assertEquals(Arrays.asList(0, 1), group.getAddedIndex());

        // Item 0 is clicked again and removed, which frees room for item 2: [1, 2], priced 1.0 +
        // 1.5 = 2.5.
        click(view, 0, 2);
        assertEquals(Arrays.asList(1, 2), group.getAddedIndex());
        assertEquals(2.5, view.supplement(), 0.001);
    }

    @Test
    public void singleChoiceKeepsOnlyTheLastItemChosen() {
        // Both the minimum and the maximum are 1: the second click replaces the first choice
        // rather than being refused, unlike the group whose maximum is 2.
        SSAccompagnement group = group(1, 1, 0, 0);
        SSAccompagnementView view = new SSAccompagnementView(RuntimeEnvironment.getApplication(), group, false);
        click(view, 0, 1);
        assertEquals(Arrays.asList(1), group.getAddedIndex());
        assertTrue(view.isValid());
    }
}
