/*
 * Receives Xiaomi push SDK callbacks and, only after a successful "register" command, broadcasts
 * the push token to this app's own receivers; every other callback ignores its message.
 */
package com.zendatec.sweetalk.service;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaoMiPushMessageReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        // Results without a command are ignored.
        if (command == null) {
            return;
        }
        List<String> arguments = message.getCommandArguments();
        // The token is taken as the first command argument; it is null when arguments are missing
        // or empty.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // Result code 0 means success; failed registrations send no broadcast.
            if (message.getResultCode() == 0L) {
                Intent intent = new Intent();
                intent.setAction("PUSH_MSG_TOKEN");
                // The package restriction delivers the broadcast only inside this app, and "from"
                // tells receivers the token came from Xiaomi.
                intent.setPackage(context.getPackageName());
                intent.putExtra("token", cmdArg1);
                intent.putExtra("from","xiaomi");
                context.sendBroadcast(intent);
            }
        }
    }
}
