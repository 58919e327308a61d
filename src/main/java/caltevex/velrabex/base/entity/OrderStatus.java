/*
 * Lists three order states: completed, active and inactive.
 */
package caltevex.velrabex.base.entity;

public enum OrderStatus {
    COMPLETED,
    ACTIVE,
    INACTIVE,
}
