/*
 * Carries one board frame's decoded header, its payload and the raw text as plain fields with
 * getters and setters. Nothing here parses, checks or links them.
 */
package com.caltevex.yyyiotlib.entity;

/**
 * One frame read from a board, split into header fields and content.
 */
public class MessageEntity {
    private int box_code;
    /**
     * A Java byte is signed, so function codes of 0x80 and up read as negative values; for
     * example, 0x81 reads as -127.
     */
    private byte func_code;
    private int identify_id;
    private int serial_num;
    /**
     * Set independently of content_bytes, and nothing here keeps it equal to that array's length.
     */
    private int content_length;
    /**
     * The payload is held both as text and as bytes, and each setter changes only its own field.
     */
    private String content;
    private byte[] content_bytes;
    private String raw_data;//存储原始报文

    public int getBox_code() {
        return box_code;
    }

    public void setBox_code(int box_code) {
        this.box_code = box_code;
    }

    public byte getFunc_code() {
        return func_code;
    }

    public void setFunc_code(byte func_code) {
        this.func_code = func_code;
    }

    public int getIdentify_id() {
        return identify_id;
    }

    public void setIdentify_id(int identify_id) {
        this.identify_id = identify_id;
    }

    public int getSerial_num() {
        return serial_num;
    }

    public void setSerial_num(int serial_num) {
        this.serial_num = serial_num;
    }

    public int getContent_length() {
        return content_length;
    }

    public void setContent_length(int content_length) {
        this.content_length = content_length;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public byte[] getContent_bytes() {
        return content_bytes;
    }

    public void setContent_bytes(byte[] content_bytes) {
        this.content_bytes = content_bytes;
    }

    public String getRaw_data() {
        return raw_data;
    }

    public void setRaw_data(String raw_data) {
        this.raw_data = raw_data;
    }
}
