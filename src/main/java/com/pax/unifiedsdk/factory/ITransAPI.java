/*
 * Contract for launching a transaction request and turning the matching activity result into a
 * response object.
 */
package com.pax.unifiedsdk.factory;

import android.content.Context;
import android.content.Intent;

import com.pax.unifiedsdk.message.BaseRequest;
import com.pax.unifiedsdk.message.BaseResponse;

public interface ITransAPI {
    boolean startTrans(Context context, BaseRequest request);

    BaseResponse onResult(int requestCode, int resultCode, Intent data);
}
