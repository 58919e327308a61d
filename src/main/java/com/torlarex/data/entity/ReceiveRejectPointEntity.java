/*
 * Mutable result holder that pairs a list of received items with a reject count, a point value, a
 * reject name, a currency symbol and an amount. The full constructor and setReceive turn a null
 * list into an empty ArrayList. The no-argument constructor leaves receive null until it is set.
 */
package com.torlarex.data.entity;

import java.util.ArrayList;
import java.util.List;

public class ReceiveRejectPointEntity {

    /**
     * A null receive list passed to the full constructor or to {@link #setReceive(List)} is stored as
     * an empty list.
     */
    private List<ReceiveItemEntity> receive;
    private int reject;//number of rejects
    private double point;
    private String rejectName;
    private String currencySymbol;
    /**
     * The amount and point are doubles with no range check, so negative values are accepted as
     * given.
     */
    private double amount;
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setRejectName(String rejectName) {
        this.rejectName = rejectName;
    }

    public String getRejectName() {
        return rejectName;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Leaves receive null and every number zero, unlike the full constructor.
     */
    public ReceiveRejectPointEntity() {
    }

    public ReceiveRejectPointEntity(List<ReceiveItemEntity> receive, int reject, double point, String rejectName, String currencySymbol, double amount) {
        // A non-null list is kept as the same reference, so later changes by the caller show
        // through getReceive.
        this.receive = receive == null ? new ArrayList<>() : receive;
        this.reject = reject;
        this.point = point;
        this.rejectName = rejectName;
        this.currencySymbol = currencySymbol;
        this.amount = amount;
    }

    public List<ReceiveItemEntity> getReceive() {
        return receive;
    }

    public void setReceive(List<ReceiveItemEntity> receive) {
        this.receive = receive == null ? new ArrayList<>() : receive;
    }

    public int getReject() {
        return reject;
    }

    public void setReject(int reject) {
        this.reject = reject;
    }

    public double getPoint() {
        return point;
    }

    public void setPoint(double point) {
        this.point = point;
    }
}
