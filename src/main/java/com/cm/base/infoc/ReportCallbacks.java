package com.cm.base.infoc;

import android.content.ContentValues;

/**
 * The app's channel to its back end, given to InfocApi.init.
 */
public interface ReportCallbacks {

  /**
   * Delivers one record, its values with the common values added.
   * @return true when delivered; false keeps the record for the next flush
   */
  boolean report(String appKey, String tableName, ContentValues values);
}
