/*
 * Has no fields; an instance carries nothing beyond its type.
 */
package com.velneria.timapi;

/** The result of a show-dialog request. */
public class ShowDialogResponse {


    public ShowDialogResponse() {
    }
}
