/*
 * Parses a hex-encoded QR payload into typed fields; the no-arg constructor instead yields an
 * empty bean filled through setters. The hex constructor reads fixed-width slices through
 * DataConvertUtil at two hex characters per byte, so every field depends on exact character
 * offsets. getTimestamp substitutes a computed expiry whenever no timestamp was parsed or set.
 */
package com.caltevex.velrabex;

import caltevex.velrabex.base.utils.DataConvertUtil;

public class QrCode {
    private Integer type;
    private Integer status;
    /**
     * Defaults to 1, so an object built empty, or from a string shorter than 48 characters, still
     * reports 1.
     */
    private Integer autoOpenLock = 1;
    private Integer mchId;
    private Long timestamp;
    private String numberStr;
    private String account;

    public QrCode() {

    }

    public QrCode(String hexString) {
        // Hex layout: type, status, autoOpenLock, one skipped byte, mchId, timestamp,
        // number string, and an optional trailing account string.
        if (hexString.length() >= 48) {
            type = DataConvertUtil.hexStrToBigInteger2(hexString.substring(0, 2));
            status = DataConvertUtil.hexStrToBigInteger2(hexString.substring(2, 4));
            autoOpenLock = DataConvertUtil.hexStrToBigInteger2(hexString.substring(4, 6));
            // Characters 6 to 8 are never read, so that byte has no field.
            mchId = DataConvertUtil.hexStrToBigInteger2(hexString.substring(8, 16));
            timestamp = DataConvertUtil.hexStrToBigLong(hexString.substring(16, 24));
            numberStr = DataConvertUtil.hexStringToString(hexString.substring(24, 48)).trim();
            // The account is read only when at least 8 characters follow the number string, so a
            // 50-character input yields no account.
            if (hexString.length() >= 56) {
                account = DataConvertUtil.hexStringToString(hexString.substring(48)).trim();
            }
        }
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getAutoOpenLock() {
        return autoOpenLock;
    }

    public void setAutoOpenLock(Integer autoOpenLock) {
        this.autoOpenLock = autoOpenLock;
    }

    public Integer getMchId() {
        return mchId;
    }

    public void setMchId(Integer mchId) {
        this.mchId = mchId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Long getTimestamp() {
        if (timestamp == null) {
            // 如果二维码没有时间戳，就设置一个有效期为一个月的。
            // 如果二维码有有效期就使用二维码中的。
            return (System.currentTimeMillis() / 1000) + 60 * 60 * 24 * 30L;
        }
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNumberStr() {
        return numberStr;
    }

    public void setNumberStr(String numberStr) {
        this.numberStr = numberStr;
    }

    @Override
    public String toString() {
        // Prints the raw timestamp field, so a missing one shows as null rather than the getter's
        // fallback.
        return "QrCode{" +
                "type=" + type +
                ", status=" + status +
                ", autoOpenLock=" + autoOpenLock +
                ", mchId=" + mchId +
                ", timestamp=" + timestamp +
                ", numberStr='" + numberStr + '\'' +
                ", account='" + account + '\'' +
                '}';
    }
}
