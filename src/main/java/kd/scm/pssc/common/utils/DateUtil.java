/*
 * Moves a date to the end of its own day, reckoned in the JVM's default time zone.
 */
package kd.scm.pssc.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * The last millisecond of the date's day.
	 */
	public static Date getEndOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		// So 10:15:30.250 becomes 23:59:59.999 on the same day.
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
}
