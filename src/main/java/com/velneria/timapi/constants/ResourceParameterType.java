package com.velneria.timapi.constants;

/**
 * Resource parameter type
 */
public enum ResourceParameterType
{
    /**
     * Code check parameter.
     *
     * This value corresponds to a string (0-n chars):
     * Type of the code check, "9992" = entry of the POS ID, see @ResourceId.CHECK_CODE "!downloadKey" = download a new key, see @ResourceId.CHECK_CODE
     */
    CODE_CHECK_TYPE,

    /**
     * Code check parameter.
     *
     * This value corresponds to a string (0-n chars):
     * Key identifier for the code check, see @ResourceId.CHECK_CODE
     */
    CODE_CHECK_KEY_ID,

    /**
     * Code check parameter.
     *
     * This value corresponds to a string (0-n chars):
     * Data to be checked, is associated with the following values: The POS_ID or the encrypted data to be decoded
     */
    CODE_CHECK_DATA,

    /**
     * Regular data parameter
     *
     * This value corresponds to a string (0-n chars):
     * Value for data type like ResourceId.ENTER_MILEAGE or pre-definition of a resource value
     */
    REGULAR_DATA_QUERY_TYPE,

    /**
     * Regular data parameter
     *
     * This value corresponds to a string (0-n chars):
     * Result data where the user input is stored
     */
    REGULAR_DATA,

    /**
     * Petrol card data parameter
     *
     * This value corresponds to a string (0-3 chars):
     * If returned: Maintenance code step 1
     */
    PETROL_CARD_DATA1,

    /**
     * Petrol card data parameter
     *
     * This value corresponds to a string (0-3 chars):
     * If returned: Maintenance code step 2
     */
    PETROL_CARD_DATA2,

    /**
     * Petrol card data parameter
     *
     * This value corresponds to a string (0-3 chars):
     * If returned: Maintenance code step 3
     */
    PETROL_CARD_DATA3,

    /**
     * Active readers parameter
     *
     * This value corresponds to a string (0-2 chars):
     * '0x01' for activating contactless reader '0x02' for activating smart card reader, can also be used in combination
     */
    ACTIVE_READERS,

    /**
     * AKEIN parameter
     *
     * This value corresponds to a string (1 char):
     * The exponent identifies the key position in the section
     */
    EXPONENT,

    /**
     * Key mode parameter
     *
     * This value corresponds to a string (2 chars):
     * Definition for the first function key
     */
    KEY_MODE_F1,

    /**
     * Key mode parameter
     *
     * This value corresponds to a string (2 chars):
     * Definition for the second function key
     */
    KEY_MODE_F2,

    /**
     * Key mode parameter
     *
     * This value corresponds to a string (2 chars):
     * Definition for the third function key
     */
    KEY_MODE_F3,

    /**
     * PIN retry counter parameter
     *
     * This value corresponds to a string (1 char):
     * PIN retry counter
     */
    PIN_RETRY_COUNTER,

    /**
     * AID parameter
     *
     * This value corresponds to a string (2 chars):
     * Bit 0 = 1 : means that no dialog is displayed after AID selection, otherwise return value is 0x0001
     */
    AID,

    /**
     * Button mode parameter
     *
     * This value corresponds to a string (1 char):
     * 0x31(‘1’) used to block all keys with a value higher than 0x30
     */
    BUTTON_MODE,
}
