/*
 * Lets the user pick a day and a 15-minute time slot for an order from two wheels, then reports
 * the choice to a listener. loadWithDate stores the shop and mode, fills the day wheel through
 * reloadDatas, loads visibility rules for a preorder product and moves both wheels to the given
 * date. Every day selection rebuilds the slot lists in selectJour from the shop's opening hours,
 * the preorder date range and configured delays. validerAction reads both wheel rows back, turns
 * them into a date for the listener and, unless the row holds no slot, hides the popup through the
 * hosting BaseActivity. setPreorderProduit has to be called before loadWithDate for the preorder
 * limits to apply.
 */
package com.ixdavan.common.view.carte.livraison;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSDateHeureView extends LinearLayout {

    // VAR
    private final Context context;
    /**
     * Optional; validerAction skips the callback when it is null.
     */
    private OnDateHeureViewListener onDateHeureViewListener;
    /**
     * Set by loadWithDate and passed to SSShopDAO.creneaux to read this shop's slots.
     */
    private int idShop = 0;
    /**
     * True for delivery; its negation goes to SSShopDAO.creneaux and it picks the mode icon.
     */
    private boolean livraison = false;
    /**
     * One label per day offset from today, row 0 being today, so a wheel row equals its offset in
     * days.
     */
    private final List<String> joursItems = new ArrayList<>();
    /**
     * Parallel lists: heuresItems holds HH:mm values or placeholder labels, read by loadWithDate
     * and validerAction, while heuresDisplayItems holds what the hour wheel shows in 24-hour or
     * AM/PM form. The same index in both means the same slot.
     */
    private final List<String> heuresItems = new ArrayList<>();
    private final List<String> heuresDisplayItems = new ArrayList<>();
    /**
     * When set, selectJour limits slots to the product's date range and visibility windows and no
     * as-soon-as-possible row is offered.
     */
    private SSProduit preorderProduit = null;
    /**
     * Visibility windows of the preorder product, loaded by loadWithDate; entries with jour_id,
     * visibility_from and visibility_to give HHmm bounds per weekday.
     */
    private JSONArray visibilites = new JSONArray();

    // VIEWS
    private ImageView dateHeureModeImageView;
    private WheelView dateHeureJourWheelView;
    private WheelView dateHeureHeureWheelView;

    // MAX DAY
    private static int maxDays = 36;

    public SSDateHeureView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSDateHeureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSDateHeureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setPreorderProduit(SSProduit preorderProduit) {
        this.preorderProduit = preorderProduit;
    }

    public void setOnDateHeureViewListener(OnDateHeureViewListener onDateHeureViewListener) {
        this.onDateHeureViewListener = onDateHeureViewListener;
    }

    private void construct() {

        final LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            return;
        }

        final View view = mInflater.inflate(R.layout.view_date_heure, this, true);

        this.dateHeureModeImageView = view.findViewById(R.id.dateHeureModeImageView);
        this.dateHeureJourWheelView = view.findViewById(R.id.dateHeureJourWheelView);
        this.dateHeureHeureWheelView = view.findViewById(R.id.dateHeureHeureWheelView);
        final Button dateHeureValiderButton = view.findViewById(R.id.dateHeureValiderButton);

        // Max Differ Weeks
        String differMaxWeeksString = SSSetupDAO.configuration(this.context, "_DIFFER_MAX_WEEKS_");
        // _DIFFER_MAX_WEEKS_ is weeks turned into days, e.g. 3 gives 21 rows on the day wheel. A
        // zero or negative value leaves maxDays as it was, and a value that does not parse resets
        // it to 36. maxDays is static, so every instance uses the value set by the last one built.
        try {
            int differMaxWeeks = Integer.parseInt(differMaxWeeksString);
            if (differMaxWeeks > 0)
                maxDays = (differMaxWeeks * 7);
        } catch (Exception e) {
            maxDays = 36;
        }

        // Date Picker Customize
        this.dateHeureJourWheelView.setLineSpacingMultiplier(2.2f);
        this.dateHeureJourWheelView.setCyclic(false);
        this.dateHeureJourWheelView.setTextColorCenter(Color.BLACK);
        this.dateHeureJourWheelView.setTextSize(16f);
        this.dateHeureJourWheelView.setTypeface(SSFonts.getHelveticaneue(this.context));
        // Each scroll of the day wheel rebuilds the hour wheel for that day offset.
        this.dateHeureJourWheelView.setOnItemSelectedListener(this::selectJour);

        this.dateHeureHeureWheelView.setLineSpacingMultiplier(2.2f);
        this.dateHeureHeureWheelView.setCyclic(false);
        this.dateHeureHeureWheelView.setTextColorCenter(Color.BLACK);
        this.dateHeureHeureWheelView.setTextSize(16f);
        this.dateHeureHeureWheelView.setTypeface(SSFonts.getHelveticaneue(this.context));

        dateHeureValiderButton.setOnClickListener((View view1) -> this.validerAction());

        SSTracking.trackScreen(this.context, "livraison", "horaire", true);
    }

    /**
     * Rebuilds the day labels for maxDays days starting today, then selects day 0, which also
     * fills the hour wheel for today.
     */
    private void reloadDatas() {
        // Jours
        this.joursItems.clear();
        for (int i = 0; i < maxDays; i++) {
            if (i == 0)
                this.joursItems.add(this.context.getString(R.string.aujourd_hui));
            else {
                // Each later day is now plus i whole 24-hour periods; selectJour and validerAction
                // use the same arithmetic, so row i maps to the same day everywhere.
                final Date date = new Date(System.currentTimeMillis() + (i * 24L * 3600L * 1000L));
                this.joursItems.add(SSFormatters.string(this.context, date, SSFormattersTemplate.EddMMM));
            }
        }
        this.dateHeureJourWheelView.setAdapter(new ArrayWheelAdapter<>(this.joursItems));

        this.selectJour(0);
    }

    /**
     * Fills both hour lists for the day at offset index. minHeure and maxHeure are HHmm integers
     * bounding the slots; they start at 0 and 2400, and setting minHeure to 2400 excludes every
     * slot so the day ends with the placeholder row.
     */
    private void selectJour(int index) {

        try {
            this.heuresItems.clear();
            this.heuresDisplayItems.clear();

            final Date date = new Date(System.currentTimeMillis() + (index * 24L * 3600L * 1000L));
            final int dayOfWeek = SSFormatters.dayOfWeek(date);

            int minHeure = 0;
            int maxHeure = 2400;

            if (this.preorderProduit != null) {

                final String jourString = SSFormatters.string(this.context, date, SSFormattersTemplate.yyyyMMdd);
                // yyyyMMdd strings compare in date order, so days before the product's start date
                // or after its end date get no slots.
                if (jourString.compareTo(SSFormatters.string(this.context, this.preorderProduit.getDateFrom(), SSFormattersTemplate.yyyyMMdd)) < 0 || jourString.compareTo(SSFormatters.string(this.context, this.preorderProduit.getDateTo(), SSFormattersTemplate.yyyyMMdd)) > 0) {
                    minHeure = 2400;
                } else {

                    Calendar c = Calendar.getInstance();
                    c.setTime(this.preorderProduit.getDateFrom());
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(date);
                    // Only the day of month is compared; on the product's first day slots start at
                    // its start time and on its last day they stop at its end time, e.g. a start
                    // at 14:30 gives minHeure 1430.
                    if (c1.get(Calendar.DATE) == c.get(Calendar.DATE))
                        minHeure = Integer.parseInt(SSFormatters.string(this.context, this.preorderProduit.getDateFrom(), SSFormattersTemplate.HHmm));

                    c.setTime(this.preorderProduit.getDateTo());
                    if (c1.get(Calendar.DATE) == c.get(Calendar.DATE))
                        maxHeure = Integer.parseInt(SSFormatters.string(this.context, this.preorderProduit.getDateTo(), SSFormattersTemplate.HHmm));

                    // A visibility entry for this weekday replaces both bounds set above; if none
                    // matches, the day is shut for the preorder product.
                    boolean cont = false;
                    for (int i = 0; i < this.visibilites.length(); i++) {
                        final JSONObject visibilite = this.visibilites.getJSONObject(i);
                        if (visibilite.has("jour_id")) {
                            final int jourId = SSJSONUtils.getIntValue(visibilite, "jour_id");
                            if (jourId == dayOfWeek && visibilite.has("visibility_from") && visibilite.has("visibility_to")) {
                                minHeure = SSJSONUtils.getIntValue(visibilite, "visibility_from");
                                maxHeure = SSJSONUtils.getIntValue(visibilite, "visibility_to");
                                cont = true;
                                break;
                            }
                        }
                    }
                    if (!cont) {
                        minHeure = 2400;
                    }
                }

            }

            // Add "Des que possible"
            if (index == 0) {
                // Adding this row first is what lets validerAction read row 0 of day 0 as
                // as-soon-as-possible; it also keeps today's list non-empty, so without a preorder
                // product today never shows the closed placeholder.
                if (this.preorderProduit == null) {
                    this.heuresItems.add(this.context.getString(R.string.des_que_possible));
                    this.heuresDisplayItems.add(this.context.getString(R.string.des_que_possible));
                }
                // Delai minimum avant commande differee
                String configuration = SSSetupDAO.configuration(this.context, "_MIN_DIFFER_DELAY_");
                // Slots earlier than now plus _MIN_DIFFER_DELAY_ minutes are dropped, e.g. a delay
                // of 45 at 10:20 raises minHeure to at least 1105; with no configuration the floor
                // is the current time. A value that does not parse jumps to the catch below before
                // the wheel is updated.
                if (!configuration.isEmpty()) {
                    int minDifferDelay = Integer.parseInt(configuration);
                    final Date differDate = new Date(System.currentTimeMillis() + (minDifferDelay * 60L * 1000L));
                    minHeure = Math.max(minHeure, Integer.parseInt(SSFormatters.string(this.context, differDate, SSFormattersTemplate.HHmm)));
                } else {
                    minHeure = Math.max(minHeure, Integer.parseInt(SSFormatters.string(this.context, new Date(), SSFormattersTemplate.HHmm)));
                }

            }

            // Creneaux du shop
            final SSHoraire creneaux = SSShopDAO.creneaux(this.context, this.idShop, dayOfWeek, !this.livraison, false);

            // Morning and afternoon ranges are walked the same way, each up to the earlier of the
            // shop's closing time and maxHeure; a null result leaves the lists to the placeholder
            // below.
            if (creneaux != null) {
                // Heures Matin
                if (!creneaux.isClosedAm()) {
                    // i is an HHmm integer; slots below minHeure are skipped but the walk goes on.
                    for (int i = creneaux.getTimeOpeningAm(); i <= Math.min(maxHeure, creneaux.getTimeClosingAm()); ) {
                        if (i >= minHeure) {
                            String heure = String.format(Locale.US, "%04d", i);
                            // Values are zero-padded to four digits before being added to either
                            // list, e.g. 930 becomes 0930.
                            if (heure.length() == 4) {
                                String heureString = heure;
                                heure = heure.substring(0, 2) + ":" + heure.substring(2, 4);
                                this.heuresItems.add(heure);

                                // 12-hour display: 0930 shows as 9:30 AM, 1200 as 12:00 PM, 1545
                                // as 3:45 PM, while heuresItems keeps 09:30, 12:00 and 15:45.
                                if (SSFormatters.is12HoursFormat(this.context)) {
                                    int heureInt = 0;
                                    try {
                                        heureInt = Integer.parseInt(heureString.substring(0, 2));
                                    } catch (Exception ignored) {
                                    }
                                    if (heureInt == 12)
                                        this.heuresDisplayItems.add(heureInt + ":" + heureString.substring(2, 4) + " PM");
                                    else if (heureInt > 12)
                                        this.heuresDisplayItems.add((heureInt - 12) + ":" + heureString.substring(2, 4) + " PM");
                                    else
                                        this.heuresDisplayItems.add(heureInt + ":" + heureString.substring(2, 4) + " AM");

                                } else {
                                    this.heuresDisplayItems.add(heure);
                                }
                            }
                        }

                        // Step of 15 minutes, rolling over to the next hour (HHmm format)
                        i += 15;
                        // Minute overflow rounds up to the next hour: 0945 + 15 = 0960, whose 60
                        // minutes move it to 1000; an off-grid start such as 1050 goes to 1065,
                        // then 1100.
                        if (i - (i / 100) * 100 >= 60)
                            i = (i / 100 + 1) * 100;
                    }
                }
                // Heures Midi
                if (!creneaux.isClosedPm()) {
                    // Same walk as the morning block, over the afternoon opening and closing
                    // times.
                    for (int i = creneaux.getTimeOpeningPm(); i <= Math.min(maxHeure, creneaux.getTimeClosingPm()); ) {
                        if (i >= minHeure) {
                            String heure = String.format(Locale.US, "%04d", i);
                            if (heure.length() == 4) {
                                String heureString = heure;
                                heure = heure.substring(0, 2) + ":" + heure.substring(2, 4);
                                this.heuresItems.add(heure);

                                if (SSFormatters.is12HoursFormat(this.context)) {
                                    int heureInt = 0;
                                    try {
                                        heureInt = Integer.parseInt(heureString.substring(0, 2));
                                    } catch (Exception ignored) {
                                    }
                                    if (heureInt == 12)
                                        this.heuresDisplayItems.add(heureInt + ":" + heureString.substring(2, 4) + " PM");
                                    else if (heureInt > 12)
                                        this.heuresDisplayItems.add((heureInt - 12) + ":" + heureString.substring(2, 4) + " PM");
                                    else
                                        this.heuresDisplayItems.add(heureInt + ":" + heureString.substring(2, 4) + " AM");

                                } else {
                                    this.heuresDisplayItems.add(heure);
                                }
                            }
                        }

                        i += 15;
                        if (i - (i / 100) * 100 >= 60)
                            i = (i / 100 + 1) * 100;
                    }
                }
            }

            // An empty day gets one label so the wheel is never empty: non disponible for a
            // preorder product, ferme otherwise; validerAction checks for both.
            if (this.heuresItems.size() == 0) {
                if (this.preorderProduit != null) {
                    this.heuresItems.add(this.context.getString(R.string.non_disponible));
                    this.heuresDisplayItems.add(this.context.getString(R.string.non_disponible));
                } else {
                    this.heuresItems.add(this.context.getString(R.string.ferme));
                    this.heuresDisplayItems.add(this.context.getString(R.string.ferme));
                }
            }
            // The wheel shows heuresDisplayItems, but its row index is used to read heuresItems.
            this.dateHeureHeureWheelView.setAdapter(new ArrayWheelAdapter<>(this.heuresDisplayItems));
            this.dateHeureHeureWheelView.setCurrentItem(0);

        } catch (Exception e) {
            // Any failure here, such as a bad configuration number or a JSON read error, is only
            // logged.
            SSUtils.log("SSDateHeureView", "Error selectJour : " + e.getMessage());
        }

    }

    /**
     * Entry point: sets shop and mode, fills the day wheel, then puts both wheels on date, or on
     * now when it is null. validerAction reads the lists filled here, so it depends on this call
     * having run.
     */
    public void loadWithDate(Date date, int idShop, boolean livraison) {

        this.idShop = idShop;
        this.livraison = livraison;
        this.dateHeureModeImageView.setImageResource(livraison ? R.drawable.ss_livraison_domicile : R.drawable.ss_livraison_shop);

        // REMPLIR DATAS
        this.reloadDatas();

        Date loadDate = date;
        if (loadDate == null)
            loadDate = new Date();

        // VISIBILITES
        if (this.preorderProduit != null)
            this.visibilites = SSCarteDAO.visibilites(this.context, this.preorderProduit.getIdProduit());

        // Today and the target date are both cut to midnight before subtracting, so the offset
        // ignores the time of day.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int todayYear = now.get(Calendar.YEAR);
        int todayMonth = now.get(Calendar.MONTH);
        int todayDay = now.get(Calendar.DAY_OF_MONTH);
        now.clear();
        now.set(todayYear, todayMonth, todayDay);

        // Selected day only
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(loadDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.clear();
        calendar.set(year, month, day);
        long diffInMillis = calendar.getTimeInMillis() - now.getTimeInMillis();
        // Rounding absorbs a 23- or 25-hour day across a daylight-saving change: 23 hours gives
        // about 0.96, rounded to 1.
        int daysj = Math.round(diffInMillis / (24f * 3600f * 1000f));
        // The row equals the day offset because row i of joursItems is today plus i days.
        // selectJour is then run for this row after visibilites were loaded, while the run inside
        // reloadDatas came before the load.
        this.dateHeureJourWheelView.setCurrentItem(daysj);

        // Finalement selectionner aussi l'heure
        this.selectJour(daysj);

        // The date's time becomes HH:mm and is looked up in heuresItems; a time off the 15-minute
        // grid or outside the slots gives indexOf -1.
        String heure = SSFormatters.string(this.context, loadDate, SSFormattersTemplate.HHmm);
        if (heure.length() == 4) {
            heure = heure.substring(0, 2) + ":" + heure.substring(2, 4);
        }
        int index = this.heuresItems.indexOf(heure);
        this.dateHeureHeureWheelView.setCurrentItem(index);

    }

    /**
     * Reads both wheel rows; the context is cast to BaseActivity to show dialogs and hide the
     * popup.
     */
    public void validerAction() {

        int dateRow = this.dateHeureJourWheelView.getCurrentItem();
        int heureRow = this.dateHeureHeureWheelView.getCurrentItem();

        // Row 0 of day 0 is the as-soon-as-possible row only when there is no preorder product;
        // the listener then gets 1 as dateHeure, the current date, finiParcours false and
        // resetHoraire true.
        if (dateRow == 0 && heureRow == 0 && this.preorderProduit == null) {
            // DES QUE POSSIBLE
            SSTracking.trackEvent(this.context, "commander", "livraison", SSFormatters.string(this.context, new Date(), SSFormattersTemplate.yyyyMMddHHmmss), "livraison/horaire");
            if (this.onDateHeureViewListener != null)
                this.onDateHeureViewListener.valider(this, 1, new Date(), false, true);

        } else {

            // Returns without hiding the popup, so the user can pick again.
            if (heureRow >= this.heuresItems.size()) {
                // Ferme
                ((BaseActivity) this.context).showAlertDialog(
                        this.context.getString(R.string.action_impossible),
                        this.context.getString(R.string.il_n_est_pas_possible_de_passer_de_commande_pour_cette_journee_veuillez_changer_de_jours_ou_de_shop),
                        this.context.getString(R.string.ok), null);
                return;

            } else {
                // Selection
                final Date date = new Date(System.currentTimeMillis() + (dateRow * 24L * 3600L * 1000L));
                final String heureJMS = this.heuresItems.get(heureRow);
                // The placeholder labels from selectJour mean the day has no slot; this also
                // returns without hiding the popup.
                if (heureJMS.contentEquals(this.context.getString(R.string.ferme)) || heureJMS.contentEquals(this.context.getString(R.string.non_disponible))) {
                    ((BaseActivity) this.context).showAlertDialog(
                            this.context.getString(R.string.action_impossible),
                            this.context.getString(R.string.il_n_est_pas_possible_de_passer_de_commande_pour_cette_journee_veuillez_changer_de_jours_ou_de_shop),
                            this.context.getString(R.string.ok), null);
                    return;

                } else {
                    // HH:mm is turned back into numbers, e.g. 09:30 becomes 930, hour 9 and minute
                    // 30, giving the string yyyyMMdd 9:30:00 parsed below with the yyyyMMddHHmmss
                    // template.
                    int heure = Integer.parseInt(heureJMS.replace(":", ""));
                    int heureInt = heure / 100;
                    int minuteInt = heure - (heureInt * 100);

                    String dateHeure = SSFormatters.string(this.context, date, SSFormattersTemplate.yyyyMMdd) + " " + heureInt + ":" + minuteInt + ":00";

                    SSTracking.trackEvent(this.context, "commander", "livraison", dateHeure, "livraison/horaire");
                    // dateHeure is 0 for a slot today and -1 for a later day; finiParcours is true
                    // and resetHoraire false.
                    if (this.onDateHeureViewListener != null)
                        this.onDateHeureViewListener.valider(this, dateRow == 0 ? 0 : -1, SSFormatters.date(this.context, dateHeure, SSFormattersTemplate.yyyyMMddHHmmss), true, false);
                }
            }

        }

        ((BaseActivity) this.context).hidePopupView();
    }

    /**
     * Receives the choice: dateHeure 1 means as soon as possible, 0 a slot today, -1 a later day;
     * dateBlur is the chosen date and time.
     */
    public interface OnDateHeureViewListener {
        void valider(SSDateHeureView view, int dateHeure, Date dateBlur, boolean finiParcours, boolean resetHoraire);
    }
}
