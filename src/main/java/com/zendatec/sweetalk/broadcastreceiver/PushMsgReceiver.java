/*
 * Handles the kick broadcast by ignoring every other action. On a match it logs out through
 * SessionManager using the application context, then opens AlreadySignInOnOtherDeviceDialog with
 * the localized message as the "message" extra.
 */
package com.zendatec.sweetalk.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.SessionManager;
import com.zendatec.sweetalk.login.AlreadySignInOnOtherDeviceDialog;

public class PushMsgReceiver extends BroadcastReceiver{
	private Context context=null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context=context;
		if(intent.getAction().equals("com.zendatec.sweetalk.PUSH_MSG_KICK_ACTION")){
			SessionManager session = new SessionManager(this.context.getApplicationContext());
		    session.logout(this.context.getApplicationContext());
			String content = context.getResources().getString(R.string.already_login_in_other_device);
			Intent dialogIntent = new Intent(this.context, AlreadySignInOnOtherDeviceDialog.class);  
	        dialogIntent .putExtra("message", content);  
	        // A receiver's context is not an Activity, so starting an activity from it needs
	        // FLAG_ACTIVITY_NEW_TASK or the call throws.
	        dialogIntent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        this.context.startActivity(dialogIntent );
		}
	}

}
