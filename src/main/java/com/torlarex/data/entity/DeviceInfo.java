/*
 * Holds the machine login reply: access token, the machine's code, its ids and its address, as
 * plain Lombok getters and setters.
 */
package com.torlarex.data.entity;

import lombok.Getter;
import lombok.Setter;

/** The own cloud's answer to the machine login: its token and who the machine is. */
@Getter
@Setter
public class DeviceInfo {

    private String accessToken;
    private String deviceCode;
    private int deviceId;
    private int agentId;
    private String detailAddress;
}
