/*
 * Has no fields; an instance carries nothing beyond its type.
 */
package com.velneria.timapi;

/** The result of a signature-capture request. */
public class ShowSignatureCaptureResponse {


    public ShowSignatureCaptureResponse() {
    }
}
