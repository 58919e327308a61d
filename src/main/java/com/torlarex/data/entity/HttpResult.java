/*
 * A generic reply envelope: a status code kept as text, a message and a typed result. Each has
 * plain accessors, and toString prints all three for logs.
 */
package com.torlarex.data.entity;

/**
 * The servers' reply envelope: {@code {"code": "200", "msg": "...", "result": ...}}.
 */
public class HttpResult<T> {

    /**
     * Kept as a string, so callers compare a status as text rather than as a number.
     */
    private String code;
    private String msg;
    private T result;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "HttpResult{code=" + code + ", msg=" + msg + ", result=" + result + "}";
    }
}
