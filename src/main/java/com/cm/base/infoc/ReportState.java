/*
 * While CLOSED, ReportCore.send returns early and delivers no cached record.
 */
package com.cm.base.infoc;

public enum ReportState {
  OPEN, CLOSED
}
