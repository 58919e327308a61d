/*
 * Network quality levels, rising from no network (0) to normal (2).
 */
package com.torlarex.domain.constants;

public interface NetStatus {
    int NO_NET = 0;
    int WEAK_NET = 1;   //弱网
    int NORMAL_NET = 2;
}
