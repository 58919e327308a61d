/*
 * Holds a ReconfigMode and acqId, both set once; acqId is a boxed Long, so null is allowed and
 * handed back unchanged.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ReconfigMode;

/** What a reconfig is to do. */
public class ReconfigParameters {

    private final ReconfigMode reconfigMode;
    private final Long acqId;

    public ReconfigParameters(ReconfigMode reconfigMode, Long acqId) {
        this.reconfigMode = reconfigMode;
        this.acqId = acqId;
    }

    public ReconfigMode getReconfigMode() {
        return reconfigMode;
    }

    public Long getAcqId() {
        return acqId;
    }

}
