package com.caltevex.velrabex.handler;

import android.os.RemoteException;

import com.google.gson.JsonParser;
import com.caltevex.hkcommonservice.ITaskCallback;

import eu.velrabex.base.logging.RvmLogger;

/**
 * 指令回调
 */
public class ITaskCallbackProvider extends ITaskCallback.Stub {
    static JsonParser jsonParser = new JsonParser();
    @Override
    public void OnRvmResult(int i, int i1, String s) throws RemoteException {
        // Only the second argument is used as the result code; the first is ignored.
        int code = i1;
        RvmLogger.i("【RVM】 " + s + "(" + code + ")");
    }
    /**
     * Intentionally empty; results of this kind are not handled.
     */
    @Override
    public void OnReult(int i, String s) throws RemoteException {

    }

}
