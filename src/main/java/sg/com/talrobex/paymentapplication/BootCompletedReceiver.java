/*
 * Handles any broadcast it receives by opening EcrGatewayActivity in a new task. The intent's
 * action is never checked.
 */
package sg.com.talrobex.paymentapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sg.com.talrobex.paymentapplication.ecr.EcrGatewayActivity;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 构造一个 Intent，目标是你的启动 Activity
        Intent activityIntent = new Intent(context, EcrGatewayActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 必须添加，否则在后台无法启动 Activity
        context.startActivity(activityIntent);
    }
}
