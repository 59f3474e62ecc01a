/*
 * Holds opening hours as a morning and an afternoon slot, each with a closed flag and with opening
 * and closing times encoded as hour*100+minute, and renders them as display text. getText asks
 * SSFormatters whether the device uses 12-hour time. It then writes each open slot as "start -
 * end", morning first, with a newline between the two slots.
 */
package com.ixdavan.common.models.shop;

import android.content.Context;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFormatters;

import java.util.Locale;

public class SSHoraire {
    private Integer timeOpeningAm, timeClosingAm;
    private boolean isClosedAm;
    private Integer timeOpeningPm, timeClosingPm;
    private boolean isClosedPm;

    /**
     * A new instance has both slots closed at time 0, so getText returns the closed text until a
     * setter opens a slot.
     */
    public SSHoraire() {
        super();
        timeOpeningAm = 0;
        timeClosingAm = 0;
        isClosedAm = true;
        timeOpeningPm = 0;
        timeClosingPm = 0;
        isClosedPm = true;
    }

    public Integer getTimeOpeningAm() {
        return timeOpeningAm;
    }

    public void setTimeOpeningAm(Integer timeOpeningAm) {
        this.timeOpeningAm = timeOpeningAm;
    }

    public Integer getTimeClosingAm() {
        return timeClosingAm;
    }

    public void setTimeClosingAm(Integer timeClosingAm) {
        this.timeClosingAm = timeClosingAm;
    }

    public boolean isClosedAm() {
        return isClosedAm;
    }

    public void setClosedAm(boolean closedAm) {
        isClosedAm = closedAm;
    }

    public Integer getTimeOpeningPm() {
        return timeOpeningPm;
    }

    public void setTimeOpeningPm(Integer timeOpeningPm) {
        this.timeOpeningPm = timeOpeningPm;
    }

    public Integer getTimeClosingPm() {
        return timeClosingPm;
    }

    public void setTimeClosingPm(Integer timeClosingPm) {
        this.timeClosingPm = timeClosingPm;
    }

    public boolean isClosedPm() {
        return isClosedPm;
    }

    public void setClosedPm(boolean closedPm) {
        isClosedPm = closedPm;
    }

    /**
     * Returns the R.string.ferme text only when both slots are closed; otherwise each open slot
     * adds one line. Times split as value/100 for hours and value - hours*100 for minutes, so 1415
     * becomes 14 and 15 and prints 14:15 in 24-hour mode or 2:15 PM in 12-hour mode.
     */
    public String getText(Context context) {
        if (isClosedAm && isClosedPm) {
            return context.getString(R.string.ferme);
        }

        String text = "";
        if (!isClosedAm) {
            int timeOpeningHours = timeOpeningAm / 100;
            int timeClosingHours = timeClosingAm / 100;

            // In 12-hour format, hours above 12 are shifted and hour 0 shows as 12. 1830 gives
            // "6:30 PM", 1200 stays "12:00 PM", and 930 gives "9:30 AM".
            boolean is12HoursFormat = SSFormatters.is12HoursFormat(context);
            if (is12HoursFormat && (timeOpeningHours > 12)) {
                text += (timeOpeningHours - 12) + ":";
            } else if (is12HoursFormat && (timeOpeningHours == 0)) {
                text += "12:";
            } else {
                text += timeOpeningHours + ":";
            }
            // Minutes are the last two decimal digits: 905 - 900 gives 5, which %02d prints as 05.
            text += String.format(Locale.getDefault(), "%02d", timeOpeningAm - (timeOpeningAm / 100) * 100);
            if (is12HoursFormat) {
                // The suffix uses the unshifted hour, so hour 12 gets PM and hour 0, shown as 12,
                // gets AM.
                text += " " + ((timeOpeningHours >= 12) ? "PM" : "AM");
            }
            text += " - ";
            if (is12HoursFormat && (timeClosingHours > 12)) {
                text += (timeClosingHours - 12) + ":";
            } else if (is12HoursFormat && (timeClosingHours == 0)) {
                text += "12:";
            } else {
                text += timeClosingHours + ":";
            }
            text += String.format(Locale.getDefault(), "%02d", timeClosingAm - (timeClosingAm / 100) * 100);
            if (is12HoursFormat) {
                text += " " + ((timeClosingHours >= 12) ? "PM" : "AM");
            }
        }

        if (!isClosedPm) {
            // The newline is added only when the morning slot already wrote text, so a lone
            // afternoon slot starts on the first line.
            if (text.length() > 0) {
                text += "\n";
            }

            int timeOpeningHours = timeOpeningPm / 100;
            int timeClosingHours = timeClosingPm / 100;

            // The afternoon slot applies the same formatting rules as the morning slot, using the
            // Pm fields.
            boolean is12HoursFormat = SSFormatters.is12HoursFormat(context);
            if (is12HoursFormat && (timeOpeningHours > 12)) {
                text += (timeOpeningHours - 12) + ":";
            } else if (is12HoursFormat && (timeOpeningHours == 0)) {
                text += "12:";
            } else {
                text += timeOpeningHours + ":";
            }
            text += String.format(Locale.getDefault(), "%02d", timeOpeningPm - (timeOpeningPm / 100) * 100);
            if (is12HoursFormat) {
                text += " " + ((timeOpeningHours >= 12) ? "PM" : "AM");
            }
            text += " - ";
            if (is12HoursFormat && (timeClosingHours > 12)) {
                text += (timeClosingHours - 12) + ":";
            } else if (is12HoursFormat && (timeClosingHours == 0)) {
                text += "12:";
            } else {
                text += timeClosingHours + ":";
            }
            text += String.format(Locale.getDefault(), "%02d", timeClosingPm - (timeClosingPm / 100) * 100);
            if (is12HoursFormat) {
                // Hours below 12 get AM, which is the same split as the >= 12 test used for the
                // other three times.
                text += " " + ((timeClosingHours < 12) ? "AM" : "PM");
            }
        }

        return text;
    }
}
