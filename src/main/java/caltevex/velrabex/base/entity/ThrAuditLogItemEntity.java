/*
 * Holds one audit log line: level, message, attempt id and a boxed time that stays null until set.
 */
package caltevex.velrabex.base.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One audit log line for the third-party server; timestamp in epoch seconds.
 */
@Getter
@Setter
public class ThrAuditLogItemEntity {
    private String logLevel;
    private String message;
    private String attemptId;
    private Long timestamp;
}
