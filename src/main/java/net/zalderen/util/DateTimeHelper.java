package net.zalderen.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zalderen.main.App;

/**
 * Date- / Time helper for time formatting and conversion
 *
 */
public class DateTimeHelper {

  /**
   * Tag for logging
   */
  public final static String TAG = "DateTimeHelper";

  /** Seconds in an hour  */
  public static final int HOUR = 60 * 60;
  /** Seconds in a day */
  public static final int DAY = 24 * HOUR;
  /** Seconds in a week */
  public static final int WEEK = 7 * DAY;
  
  // Average values
  /** Seconds in a month */
  public static final int MONTH = (int) (30.436875 * DAY);
  /** Seconds in a year */
  public static final int YEAR = (int) (365.2425 * DAY);
  
  
  /**
   * Returns a 'nice' relative time string from the time left value
   * @param tleft Time left in seconds
   * @return Relative time left
   */
  public static String timeRemainingHumanGerman(int tleft) {
    String str;

    // tleft is in seconds, and int division already truncates, so floor changes nothing. For
    // example, 45 days = 3888000 s is at least 30 days but under 10 weeks, so it gives "6 Wochen".
    // Negative values land in this branch.
    if (tleft < 30 * DateTimeHelper.DAY) {
      // t < 30 days: Print days
      int dmin = (int) Math.floor(tleft/DateTimeHelper.DAY);

      str = String.format(App.LOCALE_DEFAULT, "%d Tage", dmin);
    } else if (tleft < 10 * DateTimeHelper.WEEK) {
      // t < 10 weeks: Print weeks
      int wmin = (int) Math.floor(tleft/DateTimeHelper.WEEK);

      str = String.format(App.LOCALE_DEFAULT, "%d Wochen", wmin);
    } else if (tleft < 24 * DateTimeHelper.MONTH) {
      // t < 24 months: Print months
      int mmin = (int) Math.floor(tleft/DateTimeHelper.MONTH);

      // MONTH is 2629746 s, so 24 months is 63113904 s. Anything at or above that is printed in
      // years of 31556952 s.
      str = String.format(App.LOCALE_DEFAULT, "%d Monate", mmin);
    } else {
      // t >= 24 months: Print years
      int y = (int) Math.floor(tleft/DateTimeHelper.YEAR);

      str = String.format(App.LOCALE_DEFAULT, "%d Jahre", y);
    }

    return str;
  }
  
  
  /**
  * Convert date from API string to date object
  * @param api_ts Date in date/time format from API
  * @return Date object
  */
  public static Date api2Date(String api_ts) {
    SimpleDateFormat dateParser = null;
    
    // A new formatter is built on every call, so no SimpleDateFormat instance is shared between
    // threads. parse reads from the start of the string and may ignore trailing text.
    dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
                                      App.LOCALE_DEFAULT);
    Date date = null;
    
    try {
      date = dateParser.parse(api_ts);
    } catch(ParseException e) {
      
      Log.e(TAG, "Error parsing date from API: '"+api_ts+"'");
      Log.e(TAG, e.getMessage());
      // An unparsable timestamp becomes the epoch instead of null, so callers always get a Date.
      date = new Date(0);
    }
    
    Log.d(TAG, "Resulting date: " + date.toString());
    
    return date;
  }
  
  
  /**
   * Convert date object to API string
   * @param date Date object
   * @return Date in API format
   */
  public static String date2Api(Date date) {
     
    SimpleDateFormat dateParser = null;
    
    dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
                                      App.LOCALE_DEFAULT);

    return dateParser.format(date);
  }
  
  /**
   * Converts date to human readable german date format: "31.12.2011"
   * 
   * @param date Date object
   * 
   * @return String with date in text format for human
   */
  public static String date2GermanDate(Date date)
  {
    SimpleDateFormat dateParser = null;
    
    dateParser = new SimpleDateFormat("dd.MM.yyyy", 
                                      App.LOCALE_DEFAULT);
    return dateParser.format(date);
  }

  
  /**
   * Converts date to human readable short german date and time format: "31.12.2011 23:59 Uhr"
   * 
   * @param date Date object
   * 
   * @return String with date & time in text format for human
   */
  public static String date2GermanDateTime(Date date) {
    
    SimpleDateFormat dateParser = null;
    
    dateParser = new SimpleDateFormat("dd.MM.yyyy HH:mm", 
                                      App.LOCALE_DEFAULT);
    
    // Same pattern as date2GermanDate plus hours and minutes, with the suffix " Uhr".
    return dateParser.format(date)+" Uhr";
  }  

  
  /**
   * Compose a pleasent text from a passed parsable API timestamp that's pretty
   * for human
   * 
   * @param api_ts Timestamp from the API
   * @return Composes a german date format
   */
  public static String api2GermanDate(String api_ts) {
    
    // Bad timestamps show as the epoch date in the default time zone.
    Date date = api2Date(api_ts);
    
    return date2GermanDate(date);
  }

  
  /**
   * Compose a pleasent text from a passed parsable API timestamp that's pretty
   * for human
   * 
   * @param api_ts Timestamp from the API
   * @return Composes a german date and time format
   */
  public static String api2GermanDateTime(String api_ts) {
    
    Date date = api2Date(api_ts);
    
    return date2GermanDateTime(date);
  }    
}
