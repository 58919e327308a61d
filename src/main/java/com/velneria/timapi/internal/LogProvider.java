/*
 * Plain holder for logging settings with public mutable fields. Both constructors leave levelAll
 * at SEVERE, and the no-argument one leaves the strings empty and the trace times null.
 */
package com.velneria.timapi.internal;

import com.velneria.timapi.TimeDate;

import java.util.logging.Level;

public class LogProvider {

  public String url = "";  
  public String certificateFingerprint = "";
  public TimeDate traceStart = null;
  public TimeDate traceEnd = null;
  public Level levelAll = Level.SEVERE;

  public LogProvider() {
  }

  public LogProvider(String url, String fingerPrint, TimeDate start, TimeDate end) {
    this.url = url;
    this.certificateFingerprint = fingerPrint;
    this.traceStart = start;
    this.traceEnd = end;
  }

}
