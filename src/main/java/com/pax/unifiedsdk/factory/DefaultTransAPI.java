/*
 * Sends a transaction request to a payment application through an Android intent and rebuilds the
 * reply as a typed response. startTrans validates the request, targets it with categories,
 * confirms that an activity can handle it, packs the request fields and caller details into
 * extras, and launches it for a result. The hosting activity must pass its onActivityResult
 * arguments to onResult, which picks the response class from the command type extra in the
 * returned intent. The class holds no fields, so one instance can serve several requests.
 */
package com.pax.unifiedsdk.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.pax.unifiedsdk.message.BarCodeMsg;
import com.pax.unifiedsdk.message.BaseRequest;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.CommConnectMsg;
import com.pax.unifiedsdk.message.CommDisconnectMsg;
import com.pax.unifiedsdk.message.FileDownloadMsg;
import com.pax.unifiedsdk.message.OfflineMsg;
import com.pax.unifiedsdk.message.OnlineQueryMsg;
import com.pax.unifiedsdk.message.PreAuthMsg;
import com.pax.unifiedsdk.message.PrintBitmapMsg;
import com.pax.unifiedsdk.message.RefundMsg;
import com.pax.unifiedsdk.message.ReprintTotalMsg;
import com.pax.unifiedsdk.message.ReprintTransMsg;
import com.pax.unifiedsdk.message.SaleMsg;
import com.pax.unifiedsdk.message.ScanQRCodeMsg;
import com.pax.unifiedsdk.message.SettingMsg;
import com.pax.unifiedsdk.message.SettleMsg;
import com.pax.unifiedsdk.message.ShowPageMsg;
import com.pax.unifiedsdk.message.VoidMsg;
import com.pax.unifiedsdk.sdkconstants.SdkConstants;

final class DefaultTransAPI implements ITransAPI {

    /**
     * Returns false without launching when the request fails its own argument check or no activity
     * resolves. A true result means only that the activity was started, not that the transaction
     * succeeded.
     */
    @Override
    public final boolean startTrans(Context context, BaseRequest msg) {

        if (!msg.checkArgs()) {
            Log.e("Unified Open API", "checkArgs fail");
            return false;
        }

        String packageName = msg.getPackageName();

        Intent intent = new Intent(SdkConstants.ACTION);
        String category = msg.getCategory();
        // The request category and the target package name are both added as intent categories;
        // each is skipped when null or empty, so a request with neither is matched by the action
        // alone.
        if (category != null && !category.isEmpty())
            intent.addCategory(msg.getCategory());
        if (packageName != null && !packageName.isEmpty())
            intent.addCategory(packageName);

        // MATCH_DEFAULT_ONLY considers only activities whose filters include the default category,
        // which an implicit startActivity also requires. Checking first avoids an
        // ActivityNotFoundException.
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null)
            return false;

        // Extras are added after resolution because they play no part in intent matching.
        intent.putExtras(msg.toBundle(new Bundle()));
        intent.putExtra(SdkConstants.SDK_VERSION, SdkConstants.SDK_VERSION_VALUE);
        // The last extras carry the SDK version and the caller's package. The launch below needs
        // the context to be an Activity, or the cast throws ClassCastException, and the reply
        // returns to that activity's onActivityResult under REQUEST_CODE.
        intent.putExtra(SdkConstants.APP_PACKAGE, context.getPackageName());
        ((Activity) context).startActivityForResult(intent, SdkConstants.REQUEST_CODE);

        return true;
    }

    // Builds the response matching the "command_type" extra returned by the payment app.
    private static BaseResponse responseFromIntent(Intent data) {
        // The command type extra defaults to 0 when absent; a value that matches no case returns
        // null. Each response class reads its fields from the same extras bundle.
        switch (data.getIntExtra(SdkConstants.COMMAND_TYPE, 0)) {
            case SdkConstants.PRE_AUTH:
                return new PreAuthMsg.Response(data.getExtras());
            case SdkConstants.SALE:
                return new SaleMsg.Response(data.getExtras());
            case SdkConstants.VOID:
                return new VoidMsg.Response(data.getExtras());
            case SdkConstants.REFUND:
                return new RefundMsg.Response(data.getExtras());
            case SdkConstants.SETTLE:
                return new SettleMsg.Response(data.getExtras());
            case SdkConstants.REPRINT_TRANS:
                return new ReprintTransMsg.Response(data.getExtras());
            case SdkConstants.REPRINT_TOTAL:
                return new ReprintTotalMsg.Response(data.getExtras());
            case SdkConstants.OFFLINE:
                return new OfflineMsg.Response(data.getExtras());
            case SdkConstants.COMM_CONNECT:
                return new CommConnectMsg.Response(data.getExtras());
            case SdkConstants.COMM_DISCONNECT:
                return new CommDisconnectMsg.Response(data.getExtras());
            case SdkConstants.SETTING:
                return new SettingMsg.Response(data.getExtras());
            case SdkConstants.PRINT_BITMAP:
                return new PrintBitmapMsg.Response(data.getExtras());
            case SdkConstants.FILE_DOWNLOAD:
                return new FileDownloadMsg.Response(data.getExtras());
            case SdkConstants.SHOW_PAGE:
                return new ShowPageMsg.Response(data.getExtras());
            case SdkConstants.SCAN_QR_CODE:
                return new ScanQRCodeMsg.Response(data.getExtras());
            case SdkConstants.BAR_CODE:
                return new BarCodeMsg.Response(data.getExtras());
            case SdkConstants.ONLINE_QUERY:
                return new OnlineQueryMsg.Response(data.getExtras());
            default:
                return null;
        }
    }

    @Override
    public final BaseResponse onResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted, so any result that carries data is parsed; another request
        // code or null data returns null, which leaves unrelated activity results to the host.
        if (requestCode == SdkConstants.REQUEST_CODE && data != null) {
            return responseFromIntent(data);
        }

        return null;
    }
}
