/*
 * Turns a "year-month-day hour:minute" timestamp, read as GMT+4, into a relative phrase built from
 * the largest whole unit among days, hours and minutes. getTimePeriod computes the elapsed seconds
 * and walks the units from largest down, asking getPhrase for each one; the first non-null phrase
 * is used. Unit names come from the timeUnits string array, in the same order as dayHourMinute.
 */
package net.renvivex.android.anaara.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.renvivex.android.anaara.R;

public class TimeUtils {
    /**
     * Seconds per day, hour and minute, indexed like the timeUnits array.
     */
    private static final long[] dayHourMinute = {86400, 3600, 60};
    private static final String DASH = "-";
    private static final String COLON = ":";
    private static final String SPACE = " ";
    private static final String AR = "ar";
    private static final String EN = "en";

    public static String getTimePeriod(Context context, String gmtString, String lang) {
        Resources resources = context.getResources();
        String[] timeunits = resources.getStringArray(R.array.timeUnits);
        String[] split = gmtString.split(SPACE);
        String[] splitDate = split[0].split(DASH);
        String[] splitTime = split[1].split(COLON);
        int year = Integer.parseInt(splitDate[0]);
        // Calendar months are zero-based, so "03" becomes 2 for March.
        int month = Integer.parseInt(splitDate[1]) - 1;
        int day = Integer.parseInt(splitDate[2]);
        int hour = Integer.parseInt(splitTime[0]);
        int minute = Integer.parseInt(splitTime[1]);

        // The parsed fields are read in GMT+4, whatever the device's own zone.
        GregorianCalendar calendarPost = new GregorianCalendar(TimeZone.getTimeZone("GMT+4"));
        calendarPost.set(Calendar.YEAR, year);
        calendarPost.set(Calendar.MONTH, month);
        calendarPost.set(Calendar.DAY_OF_MONTH, day);
        calendarPost.set(Calendar.HOUR_OF_DAY, hour);
        calendarPost.set(Calendar.MINUTE, minute);
        calendarPost.set(Calendar.MILLISECOND, 0);

        Calendar calendarCurrent = Calendar.getInstance(TimeZone.getTimeZone("GMT+4"));

        long currentInMillis = calendarCurrent.getTimeInMillis();

        long postInMillis = calendarPost.getTimeInMillis();

        StringBuilder localeGMTString = new StringBuilder();

        // Whole elapsed seconds; for example, 2 days and 5 hours gives 190800, which divides to 2
        // at index 0, so days are used.
        long diff = (currentInMillis - postInMillis) / 1000;
        int i = 0;
        // If less than a minute has passed, or the time lies in the future, every count is 0 or
        // less and an empty string is returned.
        while (i < 3) {
            int num = (int) (diff / dayHourMinute[i]);
            String phrase = getPhrase(num, timeunits[i], lang, resources);
            if (phrase == null) {
                i++;
            } else {
                localeGMTString.append(phrase);
                // Only English appends the "ago" string after the phrase.
                if (lang.contains(EN)) {
                    localeGMTString.append(SPACE + resources.getString(R.string.ago));
                }
                break;
            }
        }
        return localeGMTString.toString();
    }

    /**
     * Returns null for a count of 0 or less, so the caller moves to the next smaller unit. Counts
     * above 1 get a per-language form: English adds "S" to the unit, Arabic puts the since string
     * first, and other languages just join count and unit. A count of exactly 1 is joined plainly
     * in every language.
     */
    private static String getPhrase(int num, String phrase, String lang, Resources resources) {
        String result;
        if (num <= 0) {
            result = null;
        } else if (num > 1) {
            if (lang.contains(EN)) {
                result = num + SPACE + phrase + "S";
            } else if (lang.contains(AR)) {
                result = resources.getString(R.string.since) + SPACE + num + SPACE + phrase;
            } else {
                result = num + SPACE + phrase;
            }
        } else {
            result = num + SPACE + phrase;
        }
        return result;
    }
}
