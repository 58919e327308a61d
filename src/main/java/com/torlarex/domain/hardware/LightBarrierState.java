/*
 * Copies four barrier flags and activation counts into private arrays, so later writes to the
 * caller's arrays leave the snapshot unchanged. Readers use indexes 1 to 4.
 */
package com.torlarex.domain.hardware;

import java.util.Arrays;

/** Immutable snapshot of light barriers E1..E4. */
public final class LightBarrierState {

  private final boolean[] active;
  private final int[] activationCount;

  public LightBarrierState(boolean[] active, int[] activationCount) {
    // copyOf pads shorter input with false or 0 and drops any entries past the fourth.
    this.active = Arrays.copyOf(active, 4);
    this.activationCount = Arrays.copyOf(activationCount, 4);
  }

  public boolean isActive(int index) {
    // An out-of-range index reads as inactive with a count of 0, so isActive(0) is false.
    return index >= 1 && index <= 4 && active[index - 1];
  }

  public int activationCount(int index) {
    return index >= 1 && index <= 4 ? activationCount[index - 1] : 0;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("[");
    for (int index = 1; index <= 4; index++) {
      if (index > 1) builder.append(' ');
      builder.append('E').append(index).append(':').append(isActive(index) ? "on" : "off")
          .append('#').append(activationCount(index));
    }
    return builder.append(']').toString();
  }
}
