/*
 * Adapts a DmDecider to the kernel's DmCodeCheck interface. Each call catches any RuntimeException
 * from the decider and logs it. The kernel then sees false from active, a REJECTED verdict with
 * reason "UNAVAILABLE" from decide, and nothing at all from the notification calls.
 */
package com.torlarex.portal;

import com.torlarex.backend.api.DmCodeCheck;
import com.torlarex.portal.dm.DmDecider;
import com.torlarex.portal.dm.DmProduct;

import java.util.function.Consumer;

/**
 * The portal's answer to whether a scanned code is accepted and what deposit it earns, as decided by the
 * {@link DmDecider}. A failing decider never throws through: the code is rejected instead.
 */
final class PortalDmCodes implements DmCodeCheck {

    private final DmDecider decider;
    private final Consumer<String> log;

    PortalDmCodes(DmDecider decider, Consumer<String> log) {
        this.decider = decider;
        this.log = log;
    }

    @Override
    public boolean active() {
        try {
            return decider.active();
        } catch (RuntimeException e) {
            log.accept("[PortalDmCodes.active] " + e);
            return false;
        }
    }

    @Override
    public Verdict decide(String code) {
        // A null or empty code gets the same verdict as a decider failure, without the decider
        // being asked.
        if (code == null || code.isEmpty()) {
            return new Verdict(Verdict.Kind.REJECTED, "UNAVAILABLE", null, false);
        }
        try {
            DmDecider.Decision decision = decider.decide(code);
            boolean ok = decision.kind == DmDecider.Kind.ACCEPT;
            // The reason is passed on only for a rejection, while the product and the offline flag
            // are passed on for both outcomes.
            return new Verdict(ok ? Verdict.Kind.ACCEPTED : Verdict.Kind.REJECTED,
                    ok ? null : decision.reason, product(decision.product), decision.offline);
        } catch (RuntimeException e) {
            log.accept("[PortalDmCodes.decide] failed, code rejected: " + e);
            return new Verdict(Verdict.Kind.REJECTED, "UNAVAILABLE", null, false);
        }
    }

    @Override
    public void accepted(String code, String productId, String materialId) {
        try {
            decider.accepted(code, productId, materialId);
        } catch (RuntimeException e) {
            log.accept("[PortalDmCodes.accepted] " + e);
        }
    }

    @Override
    public void aborted(String code, String reason) {
        try {
            // A null abort reason reaches the decider as "OTHER".
            decider.aborted(code, reason == null ? "OTHER" : reason);
        } catch (RuntimeException e) {
            log.accept("[PortalDmCodes.aborted] " + e);
        }
    }

    @Override
    public void sessionEnded() {
        try {
            decider.sessionEnded();
        } catch (RuntimeException e) {
            log.accept("[PortalDmCodes.sessionEnded] " + e);
        }
    }

    static DmCodeCheck.Product product(DmProduct dm) {
        if (dm == null) {
            return null;
        }
        DmCodeCheck.Product p = new DmCodeCheck.Product();
        p.productId = dm.productId;
        p.productName = dm.productName;
        p.materialCode = dm.materialCode;
        p.depositValue = dm.depositValue;
        p.weightMin = dm.weightMin;
        p.weightMax = dm.weightMax;
        p.heightMin = dm.heightMin;
        p.heightMax = dm.heightMax;
        // If either diameter bound is set, both width bounds come from the diameter, even a null
        // one. For example, diameterMin 65, diameterMax null and widthMax 80 give widthMin 65 and
        // widthMax null.
        boolean circular = (dm.diameterMin != null) || (dm.diameterMax != null);
        p.widthMin = circular ? dm.diameterMin : dm.widthMin;
        p.widthMax = circular ? dm.diameterMax : dm.widthMax;
        p.checkSizes = dm.sizesChecked();
        return p;
    }
}
