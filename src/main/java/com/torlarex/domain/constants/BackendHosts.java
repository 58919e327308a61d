/*
 * Backend host names without a scheme, each starting with //, become full URLs once a protocol
 * header is put in front.
 */
package com.torlarex.domain.constants;

/** 后端站点地址和协议头。 */
public interface BackendHosts {// 基础网络请求域名
    String HOST = "//cloud.rvm-backend.example/";
    String ES_HOST = "//es.rvm-backend.example/";
    String PROTOCOL_HEADER = "https:";
    String PROTOCOL_HEADER_HTTP = "http:";
    String DEV_HOST = "//devcloud.rvm-backend.example/";
}
