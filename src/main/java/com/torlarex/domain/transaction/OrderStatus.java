/*
 * Order states whose ordinal() follows declaration order, so COMPLETED is 0.
 */
package com.torlarex.domain.transaction;

public enum OrderStatus {

  COMPLETED,
  ACTIVE,
  INACTIVE
}
