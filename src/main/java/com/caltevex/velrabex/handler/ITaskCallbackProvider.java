/*
 * Implements the ITaskCallback binder stub that a remote service calls with command results:
 * OnRvmResult logs the message with its code, and OnReult ignores its arguments.
 */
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
    public void OnRvmResult(int i, int code, String message) throws RemoteException {
        RvmLogger.i("【RVM】 " + message + "(" + code + ")");
    }
    @Override
    public void OnReult(int i, String s) throws RemoteException {

    }

}
