/*
 * Maps the PLC servo registers and decodes their raw Modbus words with static, side-effect-free
 * helpers, so the parsing rules can be checked without a device. Callers pass in the word arrays,
 * and a null or too-short array yields null (or POSITION_UNKNOWN) instead of an exception.
 * DriveParameter ties each drive setting to one register per axis and an inclusive writable range,
 * and Sample carries one axis reading. supportsJamDetection gates features on a yyyymmdd firmware
 * stamp that must be a real calendar date no older than MIN_JAM_DETECTION_FIRMWARE.
 */
package com.torlarex.hardware.motor;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Small PLC servo contract, kept deliberately pure so it can be checked
 * without a live Modbus bus.
 *
 * The firmware stamp is yyyymmdd.
 */
public final class PlcServo {

   /** Oldest PLC firmware stamp that supports jam detection. */
   public static final int MIN_JAM_DETECTION_FIRMWARE = 20_260_812;

   static final int REG_SORTER_POSITION_STATE  = 508;
   static final int REG_PLC_SOFTWARE_VERSION   = 6096; // low word first
   static final int REG_SORTER_SPEED_LEFT      = 1036; // float, low first
   static final int REG_SORTER_HOMING_SPEED    = 1030;
   static final int REG_SORTER_SPEED_CENTER    = 1042; // float, low first
   static final int REG_SORTER_SPEED_RIGHT     = 1048; // float, low first

   static final int COIL_TRIGGER_SERVO_READ    = 0xC032;

   /**
    * position() returns the raw word when it is 0 to 3, so these constants must keep the PLC state
    * word's numbering; any other word becomes POSITION_UNKNOWN.
    */
   public static final int POSITION_UNKNOWN = -1;
   public static final int POSITION_MOVING  = 0;
   public static final int POSITION_LEFT    = 1;
   public static final int POSITION_CENTER  = 2;
   public static final int POSITION_RIGHT   = 3;

   public enum Axis {
      SORTER(40, 70, 1138, 1134),
      COMPACTOR(20, 60, 1118, 1114);

      final int actualTorque, peakTorque, deviationPulse, actualSpeed;

      Axis(int actualTorque, int peakTorque, int deviationPulse, int actualSpeed) {
         this.actualTorque = actualTorque;
         this.peakTorque = peakTorque;
         this.deviationPulse = deviationPulse;
         this.actualSpeed = actualSpeed;
      }
   }

   /**
    * The drive parameters, each for both servos, with the compactor and
    * sorter register addresses.
    */
   public enum DriveParameter {
      OVERLOAD_TIME            ("stall protection time",    460,  462,    0, 15_000),
      OVERLOAD_BASE            ("overload base",            470,  472,   50,    200),
      POSITION_DEVIATION_LIMIT ("position deviation limit", 480,  482,    0, 32_767),
      MOVING_AVERAGE_TIME      ("position command moving average time", 490, 492, 0, 1_000),
      POSITION_COMMAND_FILTER_TIME("position command filter time", 494, 496, 0, 1_000),
      FORWARD_TORQUE_LIMIT     ("forward torque limit",     430,  432,    0,   500),
      REVERSE_TORQUE_LIMIT     ("reverse torque limit",     440,  442, -500,     0),
      RESTART                  ("drive restart",            560,  562,    0,     1),
      // 2 = open the write window.
      SUPER_PERMISSION         ("drive super permission",   570,  572,    0,     2),
      // Read-only.
      PHASE_CURRENT            ("phase current",            300,  302);

      private final String label;
      private final int compactorAddress, sorterAddress;
      private final boolean writable;
      private final int minValue;
      private final int maxValue;

      /**
       * Read-only form: writable is false and the 0..0 range never matters because accepts checks
       * writable first, so PHASE_CURRENT rejects every value, even 0.
       */
      DriveParameter(String label, int compactorAddress, int sorterAddress) {
         this(label, compactorAddress, sorterAddress, false, 0, 0);
      }

      /**
       * Writable form with an inclusive range, e.g. OVERLOAD_BASE takes 50 through 200.
       */
      DriveParameter(String label, int compactorAddress, int sorterAddress,
                     int minValue, int maxValue) {
         this(label, compactorAddress, sorterAddress, true, minValue, maxValue);
      }

      DriveParameter(String label, int compactorAddress, int sorterAddress,
                     boolean writable, int minValue, int maxValue) {
         this.label = label;
         this.compactorAddress = compactorAddress;
         this.sorterAddress = sorterAddress;
         this.writable = writable;
         this.minValue = minValue;
         this.maxValue = maxValue;
      }

      public String label() { return label; }

      public int address(Axis axis) {
         // Any axis other than SORTER gets the compactor register; e.g. OVERLOAD_TIME is 462 on
         // SORTER and 460 on COMPACTOR.
         return axis == Axis.SORTER ? sorterAddress : compactorAddress;
      }

      /** False means read-only. */
      public boolean isWritable() { return writable; }

      /** Lower bound of the writable range for this register. */
      public int minValue() { return minValue; }

      public int maxValue() { return maxValue; }

      public boolean accepts(int value) {
         // Both bounds are inclusive: REVERSE_TORQUE_LIMIT accepts -500 and 0 but refuses 1, and
         // read-only parameters refuse everything.
         return writable && value >= minValue && value <= maxValue;
      }

      /** The one register read without the firmware guard. */
      public boolean isAlwaysAvailable() { return this == PHASE_CURRENT; }

      /** Decodes the first word as a signed value. */
      public Long decode(short[] words) {
         // Only the first word is used, so a word of 0xFFFF reads as -1, and a null or empty array
         // gives null.
         return signedWord(words);
      }
   }

   /** One axis's current servo reading. */
   public static final class Sample {
      public final boolean valid;
      public final long actualTorque;
      public final long peakTorque;
      public final long deviationPulse;
      public final long actualSpeed;

      public Sample(boolean valid, long actualTorque, long peakTorque,
                    long deviationPulse, long actualSpeed) {
         this.valid = valid;
         this.actualTorque = actualTorque;
         this.peakTorque = peakTorque;
         this.deviationPulse = deviationPulse;
         this.actualSpeed = actualSpeed;
      }

      /**
       * Flag false and all readings zero; toString prints just "invalid" for it.
       */
      static Sample invalid() { return new Sample(false, 0, 0, 0, 0); }

      @Override public String toString() {
         return valid
               ? "torque=" + actualTorque + " peak=" + peakTorque
                     + " pulse=" + deviationPulse + " speed=" + actualSpeed
               : "invalid";
      }
   }

   private PlcServo() {}

   public static Long signedWord(short[] r) {
      // The short is sign-extended, so word 0x8000 gives -32768.
      return (r == null || r.length < 1) ? null : (long) r[0];
   }

   static Integer unsignedWord(short[] r) {
      // Masked to 0..65535: the 0xFFFF word that signedWord turns into -1 reads as 65535 here.
      return (r == null || r.length < 1) ? null : r[0] & 0xFFFF;
   }

   /** DINT stored high word first. */
   public static Long dintHighWordFirst(short[] r) {
      // Joined unsigned, then narrowed to int so bit 31 becomes the sign: {0xFFFF, 0xFFFE} gives
      // 0xFFFFFFFE, i.e. -2. Words past the second are ignored.
      return (r == null || r.length < 2) ? null
            : (long) (int) (((r[0] & 0xFFFFL) << 16) | (r[1] & 0xFFFFL));
   }

   /** Version word pair, low word first. */
   public static Long versionLowWordFirst(short[] r) {
      // Kept unsigned in a long with r[1] as the high half: {0x1234, 0x0001} gives 0x00011234 =
      // 70196.
      return (r == null || r.length < 2) ? null
            : ((r[1] & 0xFFFFL) << 16) | (r[0] & 0xFFFFL);
   }

   /** Returns POSITION_UNKNOWN for empty or invalid PLC data. */
   public static int position(short[] r) {
      Integer v = unsignedWord(r);
      // With the word masked to 0..65535, anything above 3, such as 4 or 0xFFFF, maps to
      // POSITION_UNKNOWN.
      return (v == null || v < 0 || v > 3) ? POSITION_UNKNOWN : v;
   }

   /** Float words are low half first, then high half. */
   public static Float speed(short[] r, int speedUnit) {
      if (r == null || r.length < 2) return null;
      // In unit 1 the speed is the signed second word alone; the first word is ignored, and
      // speedWords writes 0 there.
      if (speedUnit == 1) return (float) r[1];
      // Otherwise r[1] is the high half of an IEEE-754 float: {0x0000, 0x3F80} yields 1.0f.
      int bits = ((r[1] & 0xFFFF) << 16) | (r[0] & 0xFFFF);
      return Float.intBitsToFloat(bits);
   }

   public static short[] speedWords(float value, int speedUnit) {
      // The narrowing cast drops the fraction, so 12.7f is stored as 12.
      if (speedUnit == 1) return new short[] { 0, (short) value };
      int bits = Float.floatToIntBits(value);
      // Low half first so speed() reads it back: 1.0f has bits 0x3F800000 and becomes {0x0000,
      // 0x3F80}.
      return new short[] { (short) (bits & 0xFFFF), (short) ((bits >> 16) & 0xFFFF) };
   }

   /** False for non-date or too old firmware stamps. */
   public static boolean supportsJamDetection(long firmware) {
      // The 8-digit range test runs first so isCalendarDate only sees yyyymmdd-shaped numbers;
      // 2026081 fails as too short, while 20260812 passes all three tests.
      return firmware >= 10_000_000L && firmware <= 99_999_999L
            && isCalendarDate(firmware)
            && firmware >= MIN_JAM_DETECTION_FIRMWARE;
   }

   private static boolean isCalendarDate(long firmware) {
      int year = (int) (firmware / 10_000L);
      int month = (int) ((firmware / 100L) % 100L);
      int day = (int) (firmware % 100L);
      if (month < 1 || month > 12 || day < 1) return false;
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setLenient(false);
      calendar.clear();
      // clear() drops the current time so only year and month are set; Calendar months are
      // zero-based, hence month - 1.
      calendar.set(year, month - 1, 1);
      // getActualMaximum accounts for leap years: 20240229 passes, 20230229 fails, and day 31 of
      // April always fails.
      return day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
   }

   /**
    * Maps a destination position to its float speed register; POSITION_MOVING, POSITION_UNKNOWN or
    * any other value gives -1.
    */
   static int speedRegister(int destination) {
      switch (destination) {
         case POSITION_LEFT:   return REG_SORTER_SPEED_LEFT;
         case POSITION_CENTER: return REG_SORTER_SPEED_CENTER;
         case POSITION_RIGHT:  return REG_SORTER_SPEED_RIGHT;
         default:              return -1;
      }
   }
}
