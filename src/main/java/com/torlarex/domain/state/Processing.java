/*
 * Declaration order fixes ordinal() and compareTo, and it does not follow sensor numbering:
 * WAIT_LIGHT_SENSOR3 comes before WAIT_LIGHT_SENSOR2, so reordering the constants changes any
 * ordinal-based comparison.
 */
package com.torlarex.domain.state;

/** States of the item processing pipeline. */
public enum Processing {

  WAIT_LIGHT_SENSOR1,
  WAIT_LIGHT_SENSOR3,

  WAIT_LIGHT_SENSOR2,

  WAIT_LIGHT_SENSOR4,

  WAIT_LIGHT_SENSOR4_OUT,

  NO_AI_WAIT_LIGHT_SENSOR4,

  START_GET_WEIGHT,

  WAIT_GET_WEIGHT,

  WAIT_GET_AI_RESULT,

  START_GET_AI_RESULT,

  OPEN_DOOR,

  WAIT_FRAUD,

  WAIT_LIGHT_SENSOR_FRAUD,

  START_CLOSE_DOOR,

  STOP_CONVEYOR,

  WAIT_CLOSE_DOOR,

  WAIT_BOTTLE_OUT,

  BARCODE_DM_CODE_JUDGMENT,

  MATERIAL_JUDGMENT,
  BACKEND_MATERIAL_JUDGMENT,

  REJECT_FRAUD,

  WAIT_CLOSE_MINTIME,

  WAIT_LAST_CURRENT
}
