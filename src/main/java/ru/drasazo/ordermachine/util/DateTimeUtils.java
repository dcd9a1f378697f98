/*
 * Formats Date values as local wall-clock text for display using the default-time-zone Calendar:
 * dateToString gives day, localized month name and time, and dateToTime gives time only. Month
 * names come from string resources through the MyApp instance, so dateToString needs that instance
 * running.
 */
package ru.drasazo.ordermachine.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;

public class DateTimeUtils {

    /**
     * Shared pattern for ISO 8601 timestamps; Z writes the zone offset as a sign and four digits,
     * such as +0300, with no colon.
     */
    public static SimpleDateFormat ISO8601_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Builds "day month, hour:minutes" from Calendar fields. For example, day 5, MONTH 2, hour 9
     * and minute 7 give "5 <march string>, 9:07". The hour is not zero-padded.
     */
    public static String dateToString(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar.MONTH is zero-based, so case 0 is January. The month stays empty only if the
        // index falls outside 0–11.
        String month = "";
        switch (cal.get(Calendar.MONTH)) {
            case 0:
                month = MyApp.get().getResources().getString(R.string.datetime_january);
                break;
            case 1:
                month = MyApp.get().getResources().getString(R.string.datetime_february);
                break;
            case 2:
                month = MyApp.get().getResources().getString(R.string.datetime_march);
                break;
            case 3:
                month = MyApp.get().getResources().getString(R.string.datetime_april);
                break;
            case 4:
                month = MyApp.get().getResources().getString(R.string.datetime_may);
                break;
            case 5:
                month = MyApp.get().getResources().getString(R.string.datetime_june);
                break;
            case 6:
                month = MyApp.get().getResources().getString(R.string.datetime_july);
                break;
            case 7:
                month = MyApp.get().getResources().getString(R.string.datetime_august);
                break;
            case 8:
                month = MyApp.get().getResources().getString(R.string.datetime_september);
                break;
            case 9:
                month = MyApp.get().getResources().getString(R.string.datetime_october);
                break;
            case 10:
                month = MyApp.get().getResources().getString(R.string.datetime_november);
                break;
            case 11:
                month = MyApp.get().getResources().getString(R.string.datetime_december);
                break;
        }

        String minutes;
        // Pads minutes to two digits by hand: 7 becomes "07", while 42 stays "42".
        if (cal.get(Calendar.MINUTE) >= 10) {
            minutes = String.valueOf(cal.get(Calendar.MINUTE));
        } else {
            minutes = String.format("0%d", cal.get(Calendar.MINUTE));
        }

        return String.format("%d %s, %d:%s", cal.get(Calendar.DAY_OF_MONTH), month, cal.get(Calendar.HOUR_OF_DAY), minutes);
    }

    /**
     * Same clock formatting as dateToString without day and month. For example, 14:05 gives
     * "14:05" and 8:30 gives "8:30".
     */
    public static String dateToTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        String minutes;
        if (cal.get(Calendar.MINUTE) >= 10) {
            minutes = String.valueOf(cal.get(Calendar.MINUTE));
        } else {
            minutes = String.format("0%d", cal.get(Calendar.MINUTE));
        }

        return String.format("%d:%s", cal.get(Calendar.HOUR_OF_DAY), minutes);
    }

}
