/*
 * Immutable payment-protocol details of a transaction: the protocol, the original and current
 * transaction sequence counters, and two authorisation strings.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.PaymentProtocol;

/** Payment protocol information of a refused transaction. */
public class PpInfo {

    private final PaymentProtocol paymentProtocol;
    /**
     * Both counters are boxed Longs, so either can be null when it was not supplied.
     */
    private final Long ppEp2TransSeqCntOrig;
    private final Long ppEp2TransSeqCnt;
    private final String ppEp2AuthReslt;
    private final String ppEp2AuthRespC;

    public PpInfo(PaymentProtocol paymentProtocol, Long ppEp2TransSeqCntOrig, Long ppEp2TransSeqCnt, String ppEp2AuthReslt, String ppEp2AuthRespC) {
        this.paymentProtocol = paymentProtocol;
        this.ppEp2TransSeqCntOrig = ppEp2TransSeqCntOrig;
        this.ppEp2TransSeqCnt = ppEp2TransSeqCnt;
        this.ppEp2AuthReslt = ppEp2AuthReslt;
        this.ppEp2AuthRespC = ppEp2AuthRespC;
    }

    public PaymentProtocol getPaymentProtocol() {
        return paymentProtocol;
    }

    public Long getPpEp2TransSeqCntOrig() {
        return ppEp2TransSeqCntOrig;
    }

    public Long getPpEp2TransSeqCnt() {
        return ppEp2TransSeqCnt;
    }

    public String getPpEp2AuthReslt() {
        return ppEp2AuthReslt;
    }

    public String getPpEp2AuthRespC() {
        return ppEp2AuthRespC;
    }

}
