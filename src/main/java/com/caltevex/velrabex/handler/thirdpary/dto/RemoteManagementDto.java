/*
 * Carries a command and two string parameters, with Lombok-generated accessors.
 */
package com.caltevex.velrabex.handler.thirdpary.dto;

import lombok.Data;

@Data
public class RemoteManagementDto {

    private String command;
    private String param1;
    private String param2;
}
