/*
 * Keeps the active lock reasons for one machine as a set, so adding or clearing one reason leaves
 * the others intact. Every method synchronizes on the instance.
 */
package com.caltevex.velrabex.handler.logic;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * 机器锁定原因聚合器。
 *
 * <p>长期并存的锁原因用 {@link EnumSet} 表达，避免远程锁、门锁、满仓锁互相覆盖。
 * 调用方只需判断 {@link #isLocked()}，需要解释 UI 展示优先级时再读取 {@link #primaryReason()}。
 */
public class MachineLockState {

    /**
     * 锁原因集合。枚举顺序会影响 {@link #primaryReason()} 的展示优先级。
     */
    public enum Reason {
        /** 远程指令锁定，优先级最高。 */
        REMOTE,
        /** 门未关闭，第二优先级。 */
        DOOR,
        /** 满仓，优先级最低。 */
        FULL_BIN
    }

    private final EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);

    /**
     * Returns true only if the reason was not already present, and unlock returns true only if it
     * was, so repeated calls change nothing.
     */
    public synchronized boolean lock(Reason reason) {
        return reasons.add(reason);
    }

    public synchronized boolean unlock(Reason reason) {
        return reasons.remove(reason);
    }

    public synchronized boolean isLocked() {
        return !reasons.isEmpty();
    }

    public synchronized boolean has(Reason reason) {
        return reasons.contains(reason);
    }

    public synchronized Reason primaryReason() {
        for (Reason reason : Reason.values()) {
            if (reasons.contains(reason)) {
                return reason;
            }
        }
        return null;
    }

    /**
     * Returns a copy that cannot be modified, so later lock or unlock calls do not change a set a
     * caller already holds.
     */
    public synchronized Set<Reason> activeReasons() {
        return reasons.isEmpty()
                ? Collections.<Reason>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(reasons));
    }
}
