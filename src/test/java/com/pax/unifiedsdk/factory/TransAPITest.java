/*
 * Checks the sale flow of the ITransAPI from TransAPIFactory under Robolectric. A payment entry
 * activity is first registered with the shadow package manager so that the request can resolve.
 * startTrans must then launch it for result with the SDK's action, category and extras. onResult
 * must turn the answer intent into a SaleMsg.Response carrying the code and its message.
 */
package com.pax.unifiedsdk.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.SaleMsg;
import com.pax.unifiedsdk.sdkconstants.SdkConstants;
import com.pax.unifiedsdk.sdkconstants.SdkRspCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransAPITest {

    /** A sale request starts the payment app's entry activity; its result comes back as a sale response. */
    @Test
    public void saleStartsPaymentAppAndReadsItsResult() {
        // setup() takes the activity through create, start and resume, so it can start activities
        // for result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The payment app "com.pax.payment" as the package manager knows it: entry action, sale category.
        ComponentName entry = new ComponentName("com.pax.payment", "com.pax.payment.EntryActivity");
        IntentFilter filter = new IntentFilter(SdkConstants.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(SdkConstants.CATEGORY_SALE);
        filter.addCategory("com.pax.payment");
        // Both the component and its intent filter must be registered for the shadow package
        // manager to resolve the sale intent to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(entry);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(entry, filter);

        ITransAPI transAPI = TransAPIFactory.createTransAPI();
        SaleMsg.Request request = new SaleMsg.Request();
        // The extra is read back as a long 1250L. Bundle returns the default 0 when the stored
        // type is not long, so the amount must be put as a long.
        request.setAmount(1250);
        request.setPackageName("com.pax.payment");
        assertTrue(transAPI.startTrans(activity, request));

        // Returns null when nothing was started for result, which would then fail on the next
        // line.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SdkConstants.REQUEST_CODE, started.requestCode);
        Intent sent = started.intent;
        assertEquals(SdkConstants.ACTION, sent.getAction());
        assertTrue(sent.hasCategory(SdkConstants.CATEGORY_SALE));
        assertEquals(SdkConstants.SALE, sent.getIntExtra(SdkConstants.COMMAND_TYPE, 0));
        assertEquals(1250L, sent.getLongExtra("request_amount", 0L));
        assertEquals(SdkConstants.SDK_VERSION_VALUE, sent.getIntExtra(SdkConstants.SDK_VERSION, 0));
        assertEquals(activity.getPackageName(), sent.getStringExtra(SdkConstants.APP_PACKAGE));

        // The payment app answers with the command type and a declined result.
        Intent result = new Intent()
                .putExtra(SdkConstants.COMMAND_TYPE, SdkConstants.SALE)
                .putExtra("response_code", SdkRspCode.ERR_TRANS_FAIL);
        // The reply's SALE command type matches the expected SaleMsg.Response, and ERR_TRANS_FAIL
        // must map to the text "Transaction Fail".
        BaseResponse response = transAPI.onResult(SdkConstants.REQUEST_CODE, Activity.RESULT_OK, result);
        assertTrue(response instanceof SaleMsg.Response);
        assertEquals(SdkRspCode.ERR_TRANS_FAIL, response.getRspCode());
        assertEquals("Transaction Fail", response.getRspMsg());
    }
}
