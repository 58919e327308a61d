package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

/**
 * Card's Track2 and Track3 data (if field is physically present and readable).
 */
public class CardTrackData {
  private final int trackNum;
  private final String data;

  /**
   * Creates track data.
   *
   * @param trackNum The ordinal number of the track
   * @param data The track's data.
   */
  public CardTrackData(int trackNum, String data) {
    // Only track 2 data is normalised; other tracks are kept exactly as given. Null data for track
    // 2 throws here.
    if (trackNum == 2) {
      // strip leading/trailing '?' or 'F' markers and use '=' as field separator
      int begin = 0;
      int end = data.length();
      // One leading marker character is dropped, for example "?1234D56F" becomes "1234D56" before
      // the replace.
      if (end > 0 && ('?' == data.charAt(0) || 'F' == data.charAt(0))) {
        begin = 1;
      }
      // Checks the second-to-last character first, so a marker followed by one trailing character
      // cuts both, e.g. "1234?X" ends as "1234".
      if (end > 1 && ('?' == data.charAt(end-2) || 'F' == data.charAt(end-2))) {
        end -= 2;
      } else if (end > 0 && ('?' == data.charAt(end-1) || 'F' == data.charAt(end-1))) {
        end -= 1;
      }
      // The 'D' separator becomes '=', so "1234D5678" is stored as "1234=5678".
      data = data.substring(begin, end).replace('D', '=');
    }
    this.trackNum = trackNum;
    this.data = data;
  }

  /**
   * @return The ordinal number of the track.
   */
  public int getTrackNum() {
    return trackNum;
  }

  /**
   * @return The track's data in the platform's default encoding.
   */
  public byte[] getData() {
    // Uses the platform default charset, so the bytes can differ between systems for non-ASCII
    // data.
    return data.getBytes();
  }

  /**
   * @return The track's data as a string.
   */
  public String getDataString() {
    return data;
  }

  /**
   * Creates a simple string representation.
   * It is primarily for logging/debugging/monitoring purposes.
   *
   * @return A simple string representation.
   */
  @Override
  public String toString() {
    return this.getClass().getCanonicalName() +
               "(trackNum=" + trackNum +
               " data='" + data + "'" +
            ")";
  }

  /////////////////////////////////////
  // Saved/persisted state
  /////////////////////////////////////

  /**
   * Used internally to load from a saved state.
   *
   * @param stored The saved data to load.
   */
  public CardTrackData(TimSavedState stored) {
    // Loads the stored data as is; the track 2 trimming is not applied again, since it already ran
    // when the object was first built.
    super();
    trackNum = stored.getInteger("trackNum");
    data = stored.getString("data");
  }

  /**
   * Used internally to create the saved state, so that it can be persisted.
   *
   * @return A saved/persisted state representing the card track data.
   */
  public TimSavedState createSavedState() {
    TimSavedState savedState = new TimSavedState("cardTrackData");
    savedState.addInteger("trackNum", trackNum);
    savedState.addString("data", data);
    return savedState;
  }
}
