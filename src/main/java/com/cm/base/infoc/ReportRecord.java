/*
 * Mutable record that travels from a report call, through ReportCore's cache, to the app's
 * ReportCallbacks.
 */
package com.cm.base.infoc;

import android.content.ContentValues;

/**
 * One reported record: type 4 is realtime, type 1 waits in the cache.
 */
public class ReportRecord {

  public int type;
  public ContentValues values;
  public String tableName;
  /** Deliveries tried so far; the record is dropped after InfocApi.getRetryCount() tries. */
  public int tries;
}
