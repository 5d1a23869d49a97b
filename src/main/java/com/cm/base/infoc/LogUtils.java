/*
 * Static helpers grouped in one class. A logger writes under one tag only while its shared enabled
 * flag is on, a holder keeps one process-wide Context, and a parser turns query-style strings into
 * ContentValues.
 */
package com.cm.base.infoc;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

public class LogUtils {

  public static final String TAG = "infoc";

  public static class Logger {

    /**
     * This flag is shared by every caller and starts false, so nothing is logged until it is set.
     */
    public static boolean enabled;

    public static void log(String msg) {
      if (enabled) {
        Log.d(TAG, msg);
      }
    }

    public static void log(Exception e) {
      if (enabled) {
        Log.w(TAG, e);
      }
    }

    public static void logError(String msg) {
      if (enabled) {
        Log.e(TAG, msg);
      }
    }
  }

  public static class ContextHolder {

    private static Context context;

    public static void init(Context ctx) {
      context = ctx;
    }
  }

  public static class ValueParser {

    /**
     * Parses "k1=v1&k2=v2": key and value split on the first '='; a piece with no '=' is skipped.
     */
    public static ContentValues parse(String str) {
      ContentValues values = new ContentValues();
      // Empty pieces from "&&" or a trailing "&" have no '=' and are skipped. A null str throws.
      for (String pair : str.split("&")) {
        int index = pair.indexOf('=');
        if (index >= 0) {
          // A repeated key keeps its last value, because put replaces the earlier one.
          values.put(pair.substring(0, index), pair.substring(index + 1));
        }
      }
      return values;
    }
  }
}
