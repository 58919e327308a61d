/*
 * Hands clients bound in the same process the PclService instance itself, so they call its methods
 * directly.
 */
package com.alnolix.pclservice;

import android.os.Binder;

/** Local binder of {@link PclService}. */
public class PclBinder extends Binder {

    private final PclService mService;

    PclBinder(PclService service) {
        mService = service;
    }

    public PclService getService() {
        return mService;
    }
}
