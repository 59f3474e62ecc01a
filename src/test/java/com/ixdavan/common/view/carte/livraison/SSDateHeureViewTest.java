/*
 * Loads the setup, then lists the time slots SSDateHeureView offers for a day and a store. It
 * moves the hour wheel one row at a time and presses Valider after each move, collecting each
 * report from the listener. A report is the listener's code and the formatted date, or "1" alone.
 * A future Monday and Sunday test the store's hours, and today's list is built from Monday's slots
 * kept from 30 minutes ahead.
 */
package com.ixdavan.common.view.carte.livraison;

import com.contrarywind.view.WheelView;
import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.sqlite.SSSetupDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J21: the days and times offered for an order come from the store's hours in the setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SSDateHeureViewTest {

    /**
     * The trailing space lets DAY.format(day) + "11:00" match the date and time part of a report.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd ");
    private StubServer server;
    private BaseActivity activity;

    @Before
    public void loadSetup() throws Exception {
        server = AppHost.startServer();
        AppHost.chooseFrance();
        activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        assertTrue(SSSetupDAO.updateSetup(activity));
    }

    @After
    public void stopServer() {
        AppHost.stop(server);
    }

    /** What Valider reports for each row of the hour wheel, until it refuses or the wheel has no more rows ("1" is as soon as possible). */
    private List<String> slots(Date day, int store) {
        SSDateHeureView view = new SSDateHeureView(activity);
        // A null day is used for today in the second test; later days pass a date at noon from
        // next().
        view.loadWithDate(day, store, false);
        List<String> slots = new ArrayList<>();
        view.setOnDateHeureViewListener((v, code, date, fini, reset) ->
                slots.add(code == 1 ? "1" : code + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)));
        // row == slots.size() keeps going only while each press has added one report, so a press
        // the view refuses, with no report, ends the loop; on a closed day the first press ends it
        // with an empty list.
        for (int row = 0; row == slots.size(); row++) {
            ((WheelView) view.findViewById(R.id.dateHeureHeureWheelView)).setCurrentItem(row);
            view.findViewById(R.id.dateHeureValiderButton).performClick();
            // Past its last row the wheel stays on it: a repeated slot ends the list.
            if (slots.size() > 1 && slots.get(slots.size() - 1).equals(slots.get(slots.size() - 2))) {
                slots.remove(slots.size() - 1);
                break;
            }
        }
        return slots;
    }

    /**
     * Always moves at least one day forward, so today is never returned, and sets the time to
     * 12:00.
     */
    private static Date next(int dayOfWeek) {
        Calendar c = Calendar.getInstance();
        do c.add(Calendar.DATE, 1); while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    @Test
    public void laterDaysOfferTheStoreSlotsAndNothingOnItsClosedDay() {
        // Opera opens 11:00-14:30 and 18:00-23:00 and is closed on Sundays.
        Date monday = next(Calendar.MONDAY);
        List<String> slots = slots(monday, 2);
        // 11:00 to 14:30 every quarter hour is 15 slots (indexes 0 to 14), and 18:00 to 23:00 is
        // 21 more (15 to 35), 36 in all; later days report code -1.
        assertEquals(36, slots.size());
        assertEquals("-1 " + DAY.format(monday) + "11:00", slots.get(0));
        assertEquals("-1 " + DAY.format(monday) + "11:15", slots.get(1));
        assertEquals("-1 " + DAY.format(monday) + "14:30", slots.get(14));
        assertEquals("-1 " + DAY.format(monday) + "18:00", slots.get(15));
        assertEquals("-1 " + DAY.format(monday) + "23:00", slots.get(35));

        // Cleared so that the dialog checked below can only come from loading the closed Sunday.
        ShadowDialog.reset();
        assertEquals(0, slots(next(Calendar.SUNDAY), 2).size());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void todayOffersAsSoonAsPossibleThenTheSlotsAfterTheMinimumDelay() {
        // Bastille keeps the same hours every day; _MIN_DIFFER_DELAY_ is 30 minutes.
        List<String> today = slots(null, 1);
        // The earliest time expected today: now plus the 30-minute delay, as HH:mm.
        String earliest = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 30 * 60000L));
        List<String> expected = new ArrayList<>();
        expected.add("1");
        // In a report such as "-1 2026-12-07 11:00", substring(14) is the HH:mm part; zero-padded
        // times compare correctly as strings, and today's slots carry code 0.
        for (String slot : slots(next(Calendar.MONDAY), 1))
            if (slot.substring(14).compareTo(earliest) >= 0) expected.add("0 " + DAY.format(new Date()) + slot.substring(14));
        assertEquals(expected, today);
    }
}
