/*
 * Receives a transaction's outcome: a response string on success, or an int error code on failure.
 */
package com.pax.paxsemilinklibrary.listener;

public interface ITransListener {

    void onResponseSuccess(String response);

    void onResponseFailure(int error);
}
