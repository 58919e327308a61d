/*
 * Hardware-neutral printer port that returns integer codes for the status query and for text
 * printing.
 */
package com.torlarex.domain.hardware;

import java.util.List;

/** Hardware-neutral printer capability. */
public interface PrinterPort {

  int getStatus();

  int printTextLines(List<String> lines);
}
