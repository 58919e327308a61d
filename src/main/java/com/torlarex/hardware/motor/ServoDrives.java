package com.torlarex.hardware.motor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * The drive controls and raw snapshot shared by compactor and sorter.
 *
 * This class contains no timing rule, except for the drive restart pulse width.
 */
public final class ServoDrives {

   /** Restart pulse length. */
   static final long RESTART_PULSE_MS = 2_000;

   /** The PLC operations needed here. */
   public interface Plc {
      /**
       * The yyyymmdd stamp that supportsJamDetection checks.
       */
      long firmware();

      boolean connected();

      PlcServo.Sample readServo(PlcServo.Axis axis);

      boolean write(int address, int value);

      short[] read(int address, int quantity);

      /** Clear drive alarms. */
      boolean resetServoFault();

      /** Ask the PLC to poll the servo drives once. */
      boolean triggerServoRead();
   }

   private final Plc plc;
   private final LongConsumer sleep;
   private final Consumer<String> log;
   /**
    * Counter that lets pollers see a new note even when its text matches the last one.
    */
   private final AtomicInteger messageSeq = new AtomicInteger();

   private volatile String lastMessage;

   public ServoDrives(Plc plc, LongConsumer sleep, Consumer<String> log) {
      this.plc = plc;
      this.sleep = sleep;
      this.log = log;
   }

   public long plcFirmware() { return plc.firmware(); }

   /** False means warn only; never write jam-detection registers. */
   public boolean supported() {
      return PlcServo.supportsJamDetection(plc.firmware());
   }

   public PlcServo.Sample sample(PlcServo.Axis axis) {
      // Unsupported firmware yields an invalid sample and never touches the PLC.
      if (!supported()) return PlcServo.Sample.invalid();
      return plc.readServo(axis);
   }

   /** Always-available registers bypass only the firmware guard. */
   public Long read(PlcServo.Axis axis, PlcServo.DriveParameter parameter) {
      if (!plc.connected()) return null;
      if (!parameter.isAlwaysAvailable() && !supported()) return null;
      // Reads one word; a null or empty read decodes to null.
      return parameter.decode(plc.read(parameter.address(axis), 1));
   }

   public String lastMessage() { return lastMessage; }

   public int messageSeq() { return messageSeq.get(); }

   public void note(String message) {
      // Message is set before the count rises, so a reader seeing the new count usually sees the
      // new text.
      lastMessage = message;
      messageSeq.incrementAndGet();
   }

   /** Clear a servo fault without changing the permission window. */
   public boolean resetServoFault() {
      boolean ok = plc.connected() && plc.resetServoFault();
      note(ok ? "servo fault reset sent"
            : "servo fault reset failed"
                  + (plc.connected() ? "" : ": Modbus link down"));
      log.accept("[ServoDrives.resetServoFault] " + (ok ? "sent" : "failed"));
      return ok;
   }

   /** Write only inside the register range and read the value back. */
   public boolean write(PlcServo.Axis axis, PlcServo.DriveParameter parameter, int value) {
      String target = axis + " " + parameter.label() + " = " + value;
      // mayWrite notes and logs its own refusal, so nothing more is reported here.
      if (!mayWrite(axis, parameter, value)) return false;
      if (!plc.write(parameter.address(axis), value)) {
         note(target + " write failed");
         log.accept("[ServoDrives.write] " + target + " not acknowledged");
         return false;
      }
      // Goes through read(), so readback also needs the link and supported firmware; a null
      // readback counts as failure.
      Long readBack = read(axis, parameter);
      // Compares long with int by value; the boxed Long unboxes after the null check.
      boolean ok = readBack != null && readBack == value;
      log.accept("[ServoDrives.write] " + target
            + " acknowledged, read back " + (readBack == null ? "failed" : readBack));
      note(target + (ok ? " written"
            : " acknowledged, but read back "
                  + (readBack == null ? "--" : readBack)));
      return ok;
   }

   /** Refuses out-of-range values, a down link and unsupported firmware. */
   private boolean mayWrite(
         PlcServo.Axis axis, PlcServo.DriveParameter parameter, int value) {
      String target = axis + " " + parameter.label() + " = " + value;
      // Checked in this order, so an out-of-range value is reported even when the link is down.
      String refusal = !parameter.accepts(value)
            ? "outside " + parameter.minValue() + ".." + parameter.maxValue()
            : !plc.connected() ? "Modbus link down"
            : !supported()
                  ? "PLC " + plc.firmware() + ", needs " + PlcServo.MIN_JAM_DETECTION_FIRMWARE
                  : null;
      if (refusal == null) return true;
      note("refused " + target + ": " + refusal);
      log.accept("[ServoDrives.mayWrite] refused " + target + ": " + refusal);
      return false;
   }

   public boolean openPermission(PlcServo.Axis axis) {
      return write(axis, PlcServo.DriveParameter.SUPER_PERMISSION, 2);
   }

   /** Close the drive write permission and, for the compactor, trigger one servo read. */
   public boolean closePermission(PlcServo.Axis axis) {
      boolean closed = write(axis, PlcServo.DriveParameter.SUPER_PERMISSION, 0);
      // The read trigger follows only a confirmed close and only for the compactor; its result is
      // ignored.
      if (closed && axis == PlcServo.Axis.COMPACTOR) plc.triggerServoRead();
      return closed;
   }

   /** Pulse the restart register to 1, wait, then write it back to 0. */
   public boolean restart(PlcServo.Axis axis) {
      // The mayWrite check happens once before the raw write, so the 1 is not read back; only the
      // return to 0 is checked.
      if (!mayWrite(axis, PlcServo.DriveParameter.RESTART, 1)) return false;
      boolean ok = false;
      if (plc.write(PlcServo.DriveParameter.RESTART.address(axis), 1)) {
         log.accept("[ServoDrives.restart] " + axis + " restart pulse sent");
         // The pulse holds for RESTART_PULSE_MS through the injected sleep before being cleared.
         sleep.accept(RESTART_PULSE_MS);
         ok = write(axis, PlcServo.DriveParameter.RESTART, 0);
         if (!ok)
            log.accept("[ServoDrives.restart] " + axis + " restart register did not go back to 0");
      }
      note(axis + " drive restart " + (ok ? "done" : "failed"));
      return ok;
   }

   /** Open permission, write the parameter, then close permission. */
   public boolean setParameter(PlcServo.Axis axis, PlcServo.DriveParameter parameter, int value) {
      String outcome;
      boolean ok;
      try {
         if (!openPermission(axis)) {
            outcome = "permission did not open";
            ok = false;
         } else {
            ok = write(axis, parameter, value);
            // A forward limit is mirrored into the reverse limit only after the forward write
            // succeeds; a failed mirror makes the whole call false.
            if (ok && parameter == PlcServo.DriveParameter.FORWARD_TORQUE_LIMIT) {
               ok = write(axis, PlcServo.DriveParameter.REVERSE_TORQUE_LIMIT, -value);
            }
            outcome = ok ? "written" : "not written";
         }
      } finally {
         // Close even after a rejected open.
         closePermission(axis);
      }
      // Runs only when the try block finishes normally, so outcome is always set here.
      String result = axis + " " + parameter.label() + " = " + value
            + " " + outcome;
      note(result);
      log.accept("[ServoDrives.setParameter] " + result);
      return ok;
   }
}
