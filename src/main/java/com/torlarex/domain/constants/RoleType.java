package com.torlarex.domain.constants;

/**
 * NO_USER is -1 so it cannot clash with a real role, which starts at 0.
 */
public interface RoleType {// 角色
    int DELIVERY = 0; //配送员
    int RECYCLER = 1; //回收员
    int HANDOVER = 2; //交接员

    int NO_USER = -1; //没有用户
}
