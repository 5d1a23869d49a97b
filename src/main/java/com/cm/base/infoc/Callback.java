/*
 * Hook that ReportCore.addCallback runs on its worker after a flush.
 */
package com.cm.base.infoc;

public interface Callback {
  void onComplete();
}
