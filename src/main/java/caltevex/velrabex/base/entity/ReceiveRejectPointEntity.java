/*
 * Holds a list of received items, an int reject value with its name, points, and an amount with
 * its currency symbol. The full constructor and setReceive both swap a null list for a new empty
 * one. The list is stored by reference, not copied, so later changes by the caller show through.
 */
package caltevex.velrabex.base.entity;

import java.util.ArrayList;
import java.util.List;

public class ReceiveRejectPointEntity {
    private double point;
    private List<ReceiveItemEntity> receive;
    private int reject;

    private String rejectName;
    private String currencySymbol;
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
     * Leaves the received list null and the numbers at zero until setters run; this is the only
     * way getReceive can return null.
     */
    public ReceiveRejectPointEntity(){

    }

    /**
     * Argument order differs from the field order: list, reject, point, reject name, currency
     * symbol, amount.
     */
    public ReceiveRejectPointEntity(List<ReceiveItemEntity> receive, int reject,double point,String rejectName,String currencySymbol,double amount) {
        if (receive == null){
            this.receive = new ArrayList<>();
        }else {
            this.receive = receive;
        }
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
        if (receive == null){
            this.receive = new ArrayList<>();
        }else {
            this.receive = receive;
        }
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
