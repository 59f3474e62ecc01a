/*
 * Robolectric tests of the TCPrivacyCenter activity. The first test shows previously saved consent
 * on the purpose switches, then saves a new choice with the save button. The second test checks
 * that a purpose's details screen is not kept when the activity is recreated, which leaves the
 * purpose list showing.
 */
package com.zentatix.lib.privacy;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J48: the privacy center shows the configuration's purposes with the saved consent and saves the choice. */
@RunWith(RobolectricTestRunner.class)
public class TCPrivacyCenterTest {

    @Test
    public void showsThePurposesAndSavesTheChoice() {
        // Only PRIVACY_CAT_5 is accepted beforehand; of the rows below, only "Notifications
        // personnalisées" must then come up checked.
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(Collections.singletonMap("PRIVACY_CAT_5", "1"), ETCConsentSource.PrivacyCenter, ETCConsentAction.Save);

        TCPrivacyCenter center = Robolectric.buildActivity(TCPrivacyCenter.class).setup().get();
        ViewGroup rows = center.findViewById(R.id.tc_purposes_container);
        Map<String, CompoundButton> switches = new LinkedHashMap<>();
        // Only children that hold a name view count as purpose rows. The LinkedHashMap keeps them
        // in screen order, so the key list checks the order too.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.tc_row_name) != null) {
                switches.put(((TextView) row.findViewById(R.id.tc_row_name)).getText().toString(), row.findViewById(R.id.tc_row_switch));
            }
        }
        assertEquals("[Mesure d'audience, Notifications personnalisées, Fonctionnement de l'application]", switches.keySet().toString());
        assertFalse(switches.get("Mesure d'audience").isChecked());
        assertTrue(switches.get("Notifications personnalisées").isChecked());
        // The application's functioning purpose cannot be switched off: its switch is disabled.
        assertFalse(switches.get("Fonctionnement de l'application").isEnabled());

        // The audience switch goes from off to on, and the notifications switch from on to off.
        switches.get("Mesure d'audience").performClick();
        switches.get("Notifications personnalisées").performClick();
        center.findViewById(R.id.tc_save_button).performClick();

        // Saving must close the screen.
        assertTrue(center.isFinishing());
        // PRIVACY_CAT_5 is gone after the notifications switch was turned off. PRIVACY_CAT_14 is
        // accepted without any click.
        assertEquals("[PRIVACY_CAT_1, PRIVACY_CAT_14]", TCPrivacyAPI.getAcceptedCategories(center).toString());
    }

    @Test
    public void purposeDetailsTurnedWithTheScreenGiveBackThePurposes() {
        ActivityController<TCPrivacyCenter> controller = Robolectric.buildActivity(TCPrivacyCenter.class).setup();
        ViewGroup rows = controller.get().findViewById(R.id.tc_purposes_container);
        rows.findViewById(R.id.tc_row_name).performClick(); // the first purpose's name
        // Idling the main looper runs the work the click posted, so the details screen is showing
        // before its title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mesure d'audience", ((TextView) controller.get().findViewById(R.id.tc_details_title)).getText().toString());

        controller.recreate(); // the user turns the phone
        shadowOf(Looper.getMainLooper()).idle();

        // After recreation the details title is no longer found and the purpose list is visible
        // again.
        assertNull(controller.get().findViewById(R.id.tc_details_title));
        assertTrue(controller.get().findViewById(R.id.tc_purposes_container).isShown());
    }
}
