/*
 * Static helpers for date strings. They give the current day and its neighbours as yyyy-MM-dd,
 * turn fixed-layout yyyy-MM-dd strings into Calendars and from there into other patterns and
 * locales, and reformat between arbitrary SimpleDateFormat patterns. The yyyy-MM-dd readers slice
 * the string at fixed positions and build the Calendar through getDate. The String-locale and
 * default-locale overloads of convertYYYYMMDD2Format end in the Locale overload. Every call
 * creates its own SimpleDateFormat, so no formatter instance is shared between calls.
 */
package com.velrotor.reader.utilities;

import android.provider.Settings;

import com.velrotor.reader.Application;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateHelper {
    private DateHelper() {

    }

    /**
     * Returns the current time formatted as yyyy-MM-dd-HH.mm.ss (2008-08-31-09.11.49).
     *
     * @return Current time as string
     */
    public static String getCurrentTimeString() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // "HH" is the 24-hour clock, so 09.11.49 and 21.11.49 print differently.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        return sdf.format(date);
    }

    public static String getTodaysDate() {
        // Uses the device's default zone and locale, so the day returned is the local calendar
        // day.
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    public static String getYesterdaysDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries across month and year ends: on 2011-03-01 this yields 2011-02-28,
        // and getTomorrowsDate on 2011-12-31 yields 2012-01-01.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    public static String getTomorrowsDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, +1);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    public static String convertYYYYMMDD2DayDDMonth(String formatString) {

        // 2011-01-25 => Tir. 25. Jan.
        return convertYYYYMMDD2Format(formatString, "E. d. MMM");

    }

  public static String convertYYYYMMDD2Format(String formatString,
      String format, Locale locale) {
    // The Calendar has a Copenhagen zone, but only its instant is used. The formatter has the
    // device's default zone, the same zone getDate resolved the fields in, so the printed day
    // equals the input day.
    Calendar calendar = convertYYYYMMDD2Date(formatString);
    SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
    return formatter.format(calendar.getTime());
  }

  public static String convertYYYYMMDD2Format(String formatString,
      String format) {
    return convertYYYYMMDD2Format(formatString, format, Locale.getDefault());
  }

  public static String convertYYYYMMDD2Format(String formatString,
      String format, String localeString) {
    Locale locale = null;
    // localeString is compared with Locale.toString of each available locale, for example "da_DK".
    // A null, empty or unmatched string falls back to Locale.getDefault, and an unmatched one
    // first logs the available list.
    if (localeString != null && localeString.length() > 0) {
      Locale[] availableLocales = Locale.getAvailableLocales();
      for (Locale availableLocale : availableLocales) {
        if (availableLocale.toString().equals(localeString)) {
          locale = availableLocale;
          break;
        }
      }
      if (locale == null) {
        L.d(TAG, "Available locales: "
            + Arrays.toString(Locale.getAvailableLocales()));
      }
    }
    if (locale == null) {
      locale = Locale.getDefault();
    }
    return convertYYYYMMDD2Format(formatString, format, locale);
  }

  public static String convertYYYYMMDD2DDMonthYYYY(String formatString) {

    // 2011-01-25 => 25. januar 2011
    return convertYYYYMMDD2Format(formatString, "d. MMMM yyyy");

  }

  public static Calendar convertYYYYMMDD2Date(String date) {
    // Reads digits at positions 0-3, 5-6 and 8-9, so the separators are never checked:
    // "2011-01-25" gives y 2011, m 1, d 25. A string shorter than 10 characters throws
    // StringIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
    int y = Integer.parseInt(removeTrailngZeroes(date.substring(0, 4)));
    int m = Integer.parseInt(removeTrailngZeroes(date.substring(5, 7)));
    int d = Integer.parseInt(removeTrailngZeroes(date.substring(8, 10)));
    return getDate(y, m, d);
  }

  public static Calendar convertMySQLDate2Date(String date) {
    Calendar result;
    // A null or wrong-length string yields the current moment instead of an exception, but a
    // ten-character string with non-digit parts still throws NumberFormatException.
    if (date == null || date.length() != 10) {
      result = Calendar.getInstance();
    } else {
      int y = Integer.parseInt(removeTrailngZeroes(date.substring(0, 4)));
      int m = Integer.parseInt(removeTrailngZeroes(date.substring(5, 7)));
      int d = Integer.parseInt(removeTrailngZeroes(date.substring(8, 10)));
      result = getDate(y, m, d);
    }
    return result;
  }

  private static String removeTrailngZeroes(String s) {
    int i;
    // Strips '0' characters from the start: "01" becomes "1" and "25" is unchanged. An all-zero
    // part such as "00" becomes "", which Integer.parseInt rejects.
    for (i = 0; i < s.length(); i++) {
      if (s.charAt(i) != '0') {
        break;
      }
    }
    return s.substring(i);
  }

  private static Calendar getDate(int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year);
    // Calendar months are zero-based, so month 1 is stored as 0 (January). Hour, minute and second
    // keep the current time because only the date fields are set.
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DAY_OF_MONTH, day);
    // The fields are resolved in the device zone (getTime computes the instant) before the time
    // zone is set, so the same instant is then shown in Copenhagen time.
    cal.getTime();
    cal.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
    return cal;
  }

  private static final String TAG = DateHelper.class.getSimpleName();



  public static String max() {
    // In the yyyy-MM-dd layout, this string compares greater under String.compareTo than any other
    // valid date with a four-digit year.
    return("9999-12-31");
  }
    /**
     * Converts incomming date-string from the date-format specified to a deviceformatted date-string
     * @param date coming from backend
     * @param incommingDateFormat specified within backendformat i.e. "yyyy-MM-dd"
     * @return the formatted date-string for the device
     */
    public static String convertToDeviceDate(String date, String incommingDateFormat) {
        // The input is parsed with German month and day names as Copenhagen time, then printed
        // with the same pattern in the default locale and zone. A ParseException is logged and
        // null is returned.
        SimpleDateFormat formatter = new SimpleDateFormat(incommingDateFormat, Locale.GERMAN);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        String myDate = null;
        try {
            SimpleDateFormat nuFormatter = new SimpleDateFormat(incommingDateFormat, Locale.getDefault());
            myDate = nuFormatter.format(formatter.parse(date));
        } catch (ParseException e) {
            L.e(TAG, e.getMessage(), e);
        }
        return myDate;
    }

    /**
     * Converts incomming date-string from the date-format specified to a deviceformatted date-string
     * @param date coming from backend
     * @param incommingDateFormat specified within backendformat i.e. "yyyy-MM-dd"
     * @param deviceDateFormat specified within deviceformat i.e. "yyyy-MM-dd"
     * @return the formatted date-string for the device
     */
    public static String convertToDeviceDate(String date, String incommingDateFormat, String deviceDateFormat) {
        // Differs from the two-argument overload only in printing with deviceDateFormat instead of
        // the input pattern; null is again returned when parsing fails.
        SimpleDateFormat formatter = new SimpleDateFormat(incommingDateFormat, Locale.GERMAN);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        String myDate = null;
        try {
            SimpleDateFormat nuFormatter = new SimpleDateFormat(deviceDateFormat, Locale.getDefault());
            myDate = nuFormatter.format(formatter.parse(date));
        } catch (ParseException e) {
            L.e(TAG, e.getMessage(), e);
        }
        return myDate;
    }

  public static String formatDate(String date,String oldDateFormat, String newDateFormat){
      String defaultDateFormat = oldDateFormat;
      // On a parse failure the input format string is returned
      String dateStr = defaultDateFormat;
      try {
          // Both patterns use the default locale and zone, so "2011-01-25" read as "yyyy-MM-dd"
          // and written as "dd.MM.yyyy" gives "25.01.2011". Parsing is lenient by default, which
          // rolls "2011-13-01" over to 2012-01-01.
          SimpleDateFormat readableDateFormat = new SimpleDateFormat(defaultDateFormat);
          Date d = readableDateFormat.parse(date);
          SimpleDateFormat writeableDateFormat = new SimpleDateFormat(newDateFormat);
          dateStr = writeableDateFormat.format(d);
      } catch (ParseException e) {
          e.printStackTrace();
      }

      return dateStr;
    }

    public static String getUserSelectedDateFormat(){
        // Reads the system DATE_FORMAT setting through the application context;
        // Settings.System.getString returns null when that setting has never been set.
        return Settings.System.getString(Application.getAppContext()
                .getContentResolver(), Settings.System.DATE_FORMAT);
    }
}
