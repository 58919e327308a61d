/*
 * getList returns the stored list itself, or null when none was set.
 */
package com.caltevex.velrabex.entity;

import java.util.List;

/**
 * Voucher ids handed out by the third-party server.
 */
public class VoucherIDEntity {
    private List<String> list;

    public List<String> getList() {
        return list;
    }
}
