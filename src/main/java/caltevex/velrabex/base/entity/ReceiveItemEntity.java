/*
 * Holds one item kind and its count; count starts at 0.
 */
package caltevex.velrabex.base.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One kind of item taken in a session, as the live data on the websocket shows it: its type,
 * name, icon and count.
 */
@Getter
@Setter
public class ReceiveItemEntity {
    private String typeId;
    private String typeName;
    private String typeIcon;
    private int count;
}
