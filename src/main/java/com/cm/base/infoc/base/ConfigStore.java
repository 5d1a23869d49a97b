/*
 * Process-wide singleton holding the app key, the common values merged into every record, a cache
 * limit and an init flag.
 */
package com.cm.base.infoc.base;

import android.content.ContentValues;

public class ConfigStore {

  private static final ConfigStore instance = new ConfigStore();

  public String appKey;
  public ContentValues commonValues = new ContentValues();
  public int maxCacheCount;
  public boolean initialized;

  public static ConfigStore getInstance() {
    return instance;
  }
}
