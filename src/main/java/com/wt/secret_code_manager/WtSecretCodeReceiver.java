/*
 * Receives the secret-code broadcast, rebuilds the dialed code from the data URI host and forwards
 * it to WtSecretCodeManager only if it equals a known code resource. Before forwarding, it records
 * the current top activity in static fields. dismissDialog then polls on a handler every 500 ms
 * and closes the given dialog once a different activity is on top. The state is static, so a later
 * code replaces the recorded activity and dialog of an earlier one.
 */
package com.wt.secret_code_manager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class WtSecretCodeReceiver extends BroadcastReceiver {
	/**
	 * Written by onReceive and read by the handler: the baseline top activity, the manager used to
	 * query it, and the dialog to close.
	 */
	private static ComponentName mComponentName = null;
	private static ActivityManager mActivityManager = null;
	private static AlertDialog mDialog = null;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String input = null;
    	if(intent.getData() != null)
    	{
    		input = intent.getData().getHost();
    	}
    	if(input != null)
    	{
    		// Example: host 1234 becomes *#*#1234#*#*, the long form the code resources are
    		// compared in.
    		input = "*#*#"+input+"#*#*";
    		if((input.equals(context.getResources().getString(R.string.engmode_type)))
		       || (input.equals(context.getResources().getString(R.string.engmode_type_extra1)))
		       || (input.equals(context.getResources().getString(R.string.engmode_type_extra2)))
		       || (input.equals(context.getResources().getString(R.string.stability_mode)))
    		   || (input.equals(context.getResources().getString(R.string.wt_cmcc_version)))
    		   || (input.equals(context.getResources().getString(R.string.wt_production_version)))
    		   || (input.equals(context.getResources().getString(R.string.logkit_code)))
    		   || (input.equals(context.getResources().getString(R.string.reset_code)))
    		   || (input.equals(context.getResources().getString(R.string.user_root)))
    		   || (input.equals(context.getResources().getString(R.string.cta_display)))
    		   || (input.equals(context.getResources().getString(R.string.wt_inner_version)))
    		   || (input.equals(context.getResources().getString(R.string.adb_enable_ics)))		   
    		   ){
    			mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    			// getRunningTasks(1) returns at most the foreground task. Its top activity is the
    			// baseline the handler later compares against.
    			mComponentName = mActivityManager.getRunningTasks(1).get(0).topActivity;
	    		WtSecretCodeManager.handleChars(context, input);
		    }else{
			// Codes not found in the long form are retried in the short form. Host 1234 gives
			// *#1234#, which is matched only against the device-version code.
			String defSt = "*#"+intent.getData().getHost()+"#";
    		if(defSt.equals(context.getResources().getString(R.string.device_version_display))){
    			mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    			mComponentName = mActivityManager.getRunningTasks(1).get(0).topActivity;
	    		WtSecretCodeManager.handleChars(context, defSt);
    		}
		    }
    	}
    }
    
    // Dismisses the dialog once the activity on top has changed, polling every 500 ms.
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Until onReceive has stored an ActivityManager, the message is dropped and polling
			// stops.
			if(mActivityManager != null)
			{
				ComponentName cm = mActivityManager.getRunningTasks(1).get(0).topActivity;
				// When the top activity differs, the dialog is closed and no further check is
				// queued. Otherwise the same check is queued again 500 ms later.
				if (!cm.equals(mComponentName)) {
					mDialog.dismiss();
				} else {
					sendEmptyMessageDelayed(0, 500);
				}
			}
		}
	};
    
    /**
     * removeMessages drops any pending check, so only one poll chain runs. The message is handled
     * later on the handler's looper, so mDialog is already set when handleMessage reads it.
     */
    public void dismissDialog(AlertDialog dialog) {
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessage(0);
		mDialog = dialog;
	}
}
