// Replacement for the common module's date helpers: day and month arithmetic on the machine's calendar.
package kd.scm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /** Whole calendar days from the first date to the second (negative when the second is earlier). */
    public static int daysBetween(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(day(from), day(to));
    }

    /** The last second of the date's day. */
    public static Date getFormatDateEndMaxDate(Date date) {
        return Date.from(day(date).plusDays(1).atStartOfDay(ZoneId.systemDefault()).minusSeconds(1).toInstant());
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
