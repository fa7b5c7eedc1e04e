package com.elvotra.siju.stickers.util;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Wraps the current time in milliseconds as a java.sql.Timestamp.
 */
public class TimeUtils {

  /**
   *
   * @return the current time as a <code>Timestamp</code>
   */
  public static Timestamp now(){
    // Date object
    Date date = new Date();

    return new Timestamp(date.getTime());
  }
}
