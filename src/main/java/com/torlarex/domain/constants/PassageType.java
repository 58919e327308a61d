package com.torlarex.domain.constants;

/**
 * The numbers have gaps (8 to 14, 19, 20, 25, 26). Each value is a fixed channel number, not a
 * position, so none may be renumbered.
 */
public interface PassageType {// 通道类型

    int DELIVERY_ONE = 1;   //配送1
    int DELIVERY_TWO = 2;   //配送2
    int DELIVERY_THREE = 3; //配送3
    int RECYCLE_ONE = 4;   //回收1
    int RECYCLE_TWO = 5;   //回收2
    int COSTOM_ONE = 6; //自定义1
    int COSTOM_TWO = 7; //自定义2
    int COMPRESS = 15;//压缩

    //继电器1
    int INNER_LIGHT = 16; //内灯
    int OUTER_LIGHT = 17; //外灯
    int FAN = 18; //风扇
    // 输入协议 人体感应
    int HUMAN_INDUCTION = 21;
    int HUMAN_INDUCTION1 = 24; // 人体感应1
    int HUMAN_INDUCTION2 = 27; // 人体感应2
    int SMOKE_FEEL = 22; // 烟雾感应
    int WARM_FEEL = 23; // 温感

}
