/*
 * Lists thirteen additional information items; their declaration order fixes the ordinals,
 * REPLACEMENT_CAR at 0 through WORK_ORDER_PO_NO at 12.
 */
package com.velneria.timapi.constants;

/**
 * Additional information items.
 */
public enum AdditionalInfoItem {

    REPLACEMENT_CAR,
    MILEAGE,
    CAR_NUMBER,
    DRIVER_CODE,
    FLEET_ID,
    ADDITIONAL_INFORMATION,
    EMPLOYEE_NO,
    COST_CENTER,
    PROJECT_NO,
    LICENSE_PLATE,
    REFERENCE,
    UNENCRYPTED_ID_NO,
    WORK_ORDER_PO_NO

}
