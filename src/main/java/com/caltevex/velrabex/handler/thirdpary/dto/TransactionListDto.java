/*
 * Flattens one archived transaction and its posting into a list row, taking time and voucher from
 * the archive entity and the rest from the posting.
 */
package com.caltevex.velrabex.handler.thirdpary.dto;

import com.caltevex.velrabex.entity.PostingEntity;

import caltevex.velrabex.base.entity.ThrTransactionArchiveEntity;

import lombok.Data;

@Data
public class TransactionListDto {
    private String saveDateTime;
    private String orderId;
    private String voucherId;
    private String serialNumber;
    /**
     * Boxed Integer counts let a null count from the posting pass through unchanged.
     */
    private Integer numberOfAcceptedContainers;
    private Integer numberOfRejectedContainers;

    /**
     * Both entities are read directly, so a null argument throws NullPointerException.
     */
    public TransactionListDto(ThrTransactionArchiveEntity throEntity, PostingEntity postingEntity) {
        this.saveDateTime = throEntity.getDate_time();
        this.voucherId = throEntity.getVoucherId();
        this.orderId = postingEntity.getOrderId();
        this.serialNumber = postingEntity.getSerialNumber();
        this.numberOfAcceptedContainers = postingEntity.getNumberOfAcceptedContainers();
        this.numberOfRejectedContainers = postingEntity.getNumberOfRejectedContainers();
    }
}
