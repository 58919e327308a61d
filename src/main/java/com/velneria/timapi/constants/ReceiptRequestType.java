/*
 * Declares no constants, so a variable of it can only be null.
 */
package com.velneria.timapi.constants;

public enum ReceiptRequestType {



}
