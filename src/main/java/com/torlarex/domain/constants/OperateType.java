/*
 * Open and close state codes, with -1 kept for an unknown state.
 */
package com.torlarex.domain.constants;

public interface OperateType {

    int OPEN = 1;
    int CLOSE = 0;
    int UNKOWN = -1;
}
