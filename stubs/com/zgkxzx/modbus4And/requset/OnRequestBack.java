/*
 * Stand-in for com.zgkxzx.modbus4And.requset.OnRequestBack (modbus4Android, JitPack-only, not served):
 * the result callback of a Modbus request.
 */
package com.zgkxzx.modbus4And.requset;

public interface OnRequestBack<T> {
    void onSuccess(T t);

    void onFailed(String msg);
}
