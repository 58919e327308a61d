/*
 * Has no fields; an instance carries nothing beyond its type.
 */
package com.velneria.timapi;

/** The result of a system-information request. */
public class SystemInformationResponse {


    public SystemInformationResponse() {
    }
}
