/*
 * An enum of report kinds whose only constant is All.
 */
package com.cm.base.infoc;

public enum ReportType {
  All
}
