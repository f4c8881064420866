/*
 * Parses ISO-8601 strings into Joda DateTime values and describes the distance from now as a
 * localized phrase built from the largest nonzero unit, from years down to minutes.
 */
package mobi.pritevel.pazarmobi.utils;

import android.content.Context;

import java.text.ParseException;

import mobi.pritevel.pazarmobi.R;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class DateUtil {
    public static DateTime toCalendar(String iso8601string) throws ParseException {
        // The parser accepts a date alone or a date followed by a time.
        DateTimeFormatter parser = ISODateTimeFormat.dateOptionalTimeParser();
        return parser.parseDateTime(iso8601string);
    }

    /**
     * Both arrays are indexed in parallel with the components array below, from years at index 0
     * to minutes at index 5.
     */
    private static int[] fields = {R.string.years, R.string.months, R.string.weeks, R.string.days, R.string.hours, R.string.minutes};
    private static int[] fieldsSingular = {R.string.year, R.string.month, R.string.week, R.string.day, R.string.hour, R.string.minute};

    /**
     * relativeDate: describes the timespan between the current time and the given date.
     * @param date absolute date
     */
    public static String relativeDate(Context ctx, DateTime date){
        if (date != null) {
            boolean past;
            Period period;
            if (date.isBeforeNow()){
                past = true;
                period = new Period(date, new DateTime());
            }
            else {
                past = false;
                period = new Period(new DateTime(), date);
            }
            // The default Period type splits days into weeks. For example, 10 days 5 hours ago
            // becomes 1 week, and the loop returns the past phrase with 1 and the singular week
            // string.
            int[] components = {period.getYears(), period.getMonths(), period.getWeeks(), period.getDays(), period.getHours(), period.getMinutes()};
            for (int i = 0; i < components.length; i++) {
                if (components[i] > 0) {
                    return ctx.getString(
                            past ? R.string.relative_past_date_phrase : R.string.relative_future_date_phrase,
                            components[i],
                            ctx.getString(components[i] == 1 ? fieldsSingular[i] : fields[i])
                    );
                }
            }
            // Seconds are ignored, so any span under one minute, in either direction, reads as
            // "now".
            return ctx.getString(R.string.now);
        }
        return "";
    }

}
