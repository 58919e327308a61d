/*
 * A plain Lombok bean holding one container type's id, name, icon and how many were received.
 */
package com.torlarex.data.entity;

import lombok.Getter;
import lombok.Setter;

/** One received container type in a session's totals: its type, name, icon and count. */
@Getter
@Setter
public class ReceiveItemEntity {

    private String typeId;
    private String typeName;
    private String typeIcon;
    private int count;
}
