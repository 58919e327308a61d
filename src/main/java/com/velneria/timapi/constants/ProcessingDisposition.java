/*
 * Declares no constants, so a variable of this type holds only null.
 */
package com.velneria.timapi.constants;

public enum ProcessingDisposition {



}
