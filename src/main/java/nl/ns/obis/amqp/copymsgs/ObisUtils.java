/*
 * Shared static helpers for console logging with a millisecond timestamp, whole-second sleeps, and
 * timestamps shown relative to now.
 */
package nl.ns.obis.amqp.copymsgs;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.regex.Pattern;

public class ObisUtils {
  
  
  
  static void sleepSeconds(int delayInSeconds) {
    // An interrupt ends the sleep early and is swallowed without any signal to the caller.
    try { Thread.sleep(delayInSeconds * 1000L); } catch(InterruptedException e) { }
  }
  
  
  

  /**
   * Keeps three fraction digits: ...:05.123456789 becomes ...:05.123. A time without a fraction is
   * left unchanged.
   */
  private static Pattern pattern = Pattern.compile("[.](...).*$");
  
  
  
  static String getLogDate() {
    LocalDateTime date = LocalDateTime.now();  // note: there is also LocalDateTime.now(Clock)
    return pattern.matcher(date.toString()).replaceFirst(".$1");
  }
  
  
  
  /**
   * For example, timestamp 2500 and now 1000 give "2500, <date>, in 1.5s".
   */
  static String getMsgDate(long timestamp, long now) {
    String extra;
    if (timestamp == now)
      extra = "now";
    else if (timestamp > now)
      extra = "in " + (timestamp - now) / 1000.0 + "s";
    else
      extra = ((now - timestamp) / 1000.0 + "s ago");
    return timestamp + ", " + new Date(timestamp) + ", " + extra;
  }
  
  
  
  public static void log(String pThreadName, String pLevel, String pLogLine) {
    System.out.println(getLogDate() + " " + pThreadName + " " + pLevel + " " + pLogLine);
  }
  
  
  
  public static void log(String pThreadName, String pLevel, Exception ex) {
    log(pThreadName, pLevel, "stacktrace");
    ex.printStackTrace(System.out);
  }
  
  

}
