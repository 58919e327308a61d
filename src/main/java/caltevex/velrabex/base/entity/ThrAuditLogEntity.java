/*
 * Batches audit log lines for upload together with the serial number and the period they cover.
 */
package caltevex.velrabex.base.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A batch of audit log lines of this machine for the third-party server; times in epoch seconds.
 */
@Getter
@Setter
public class ThrAuditLogEntity {
    private String serialNumber;
    /**
     * Boxed times stay null until set.
     */
    private Long timestamp;
    private Long periodStartTime;
    private Long periodEndTime;
    private List<ThrAuditLogItemEntity> logMessages;
}
