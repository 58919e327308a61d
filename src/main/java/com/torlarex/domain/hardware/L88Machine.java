package com.torlarex.domain.hardware;

import com.torlarex.domain.payment.PaymentPort;

/** Domain-facing facade for the L88 machine's hardware ports. */
public interface L88Machine {

  /**
   * Each accessor returns one hardware port, so domain code never touches transport details.
   */
  MotorPort motor();

  SensorPort sensors();

  WeightPort weight();

  PrinterPort printer();

  PaymentPort payment();
}
