/*
 * Maps dialer-style codes to device service actions. Each code is compared against string
 * resources, and a match either starts an activity through an intent or shows a dialog drawn as a
 * system alert window. Entry is through handleChars, which tries the device-version code on a
 * separator-stripped copy of the input and then the other codes on the raw input. Every dialog
 * shown here is handed to the shared static WtSecretCodeReceiver. Its polling closes the dialog
 * once the foreground activity differs from the one the receiver recorded when the code arrived.
 */
package com.wt.secret_code_manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class WtSecretCodeManager {
    /**
     * One shared instance for every dialog below. Its handler, together with the receiver's static
     * fields, holds the state used to close them.
     */
    private static WtSecretCodeReceiver wtSecretCodeReceiver = new WtSecretCodeReceiver();

    private WtSecretCodeManager(){}

    static boolean handleChars(Context context, String input) {
        return handleChars(context, input, false, null);
    }

    // dial no. handling
    static boolean handleChars(Context context, String input, boolean useSystemWindow,
            EditText textField) {
        // stripSeparators drops separator characters such as spaces and dashes. Only the
        // device-version check sees this cleaned copy, while handleWTSecretCode still gets the raw
        // input.
        String dialString = PhoneNumberUtils.stripSeparators(input);

        // Short-circuit order: the device-version code is tried first. The other codes are tried
        // only if it did not match or no activity answered it.
        if (handlePRLVersion(context, dialString) || handleWTSecretCode(context, input)) {
            return true;
        }

        return false;
    }


    /**
     * Tries to handle PRL version, and shows it.
     *
     * @return true if the code was successfully handled.
     */
     private static boolean handlePRLVersion(Context context, String input) {
        // The code to match comes from a string resource, so the comparison is against whatever
        // that resource holds in this build.
        String defSt = context.getResources().getString(R.string.device_version_display);
        if (input.equals(defSt)) {
            try {
                // The activity is chosen by action name, not component. NEW_TASK is required
                // because the receiver passes a broadcast context, which is not an activity.
                Intent intent = new Intent("android.intent.action.ENGINEER_MODE_DEVICEINFO");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.d(" WtSecretCodeManager", "no activity to handle showing device info");
            }
        }
        return false;
    }
    /**
     * Add WingTech SecretCode
     *
     */
    static boolean handleWTSecretCode(Context context, String input) {
        // Empty input matches nothing and returns before any resource lookup.
        int len = input.length();
        if (len == 0) {
            return false;
        }
        // The two version codes show their dialog but still return false, so callers see them as
        // unhandled.
        if(input.equals(context.getResources().getString(R.string.wt_cmcc_version))) {
            showExternalVersion(context);
            return false;
        } else if (input.equals(context.getResources().getString(R.string.wt_production_version))) {
            showInternalVersion(context);
            return false;
        } else if (input.equals(context.getResources().getString(R.string.stability_mode))) {
        	try {
        		Log.d("handleSecretCode", "startswith(*#) endswith(*#)");
	            Intent intent = new Intent(Intent.ACTION_MAIN);
	            // An explicit component means only that one package's activity can open. If it is
	            // absent, the catch returns false.
	            intent.setComponent(new ComponentName("com.wingtech.stability","com.wingtech.stability.StabilityActivity"));
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            Log.i("SECRET_CODE", "Before start Stability Activity");
	            context.startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		Log.d(" WtSecretCodeManager", "no activity to handle showing device info");
        		return false;
        	}
            return true;
        } else if ((input.equals(context.getResources().getString(R.string.engmode_type)))
        		       || (input.equals(context.getResources().getString(R.string.engmode_type_extra1)))
        		       || (input.equals(context.getResources().getString(R.string.engmode_type_extra2)))){
        	// Any of the three engmode resource codes opens the same factory-mode activity.
        	try { 
	            Log.i("FactoryMode", "MMI_ENGMODEL_DISPLAY = 2130968578");
	            Intent mintent = new Intent(Intent.ACTION_MAIN);
	            mintent.setComponent(new ComponentName(
	                                         "com.mediatek.factorymode",
	                                         "com.mediatek.factorymode.FactoryModeActivity"));
	            mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(mintent);
        	}catch (ActivityNotFoundException e) {
        		Log.d(" WtSecretCodeManager", "no activity to handle showing device info");
        		return false;
        	}
        	return true;
        } else if (input.equals(context.getResources().getString(R.string.user_root))){
        	}else if (input.equals(context.getResources().getString(R.string.logkit_code))){
            showLogkit(context);
        	return true;
        } else if(input.equals(context.getResources().getString(R.string.reset_code))) {
        	showReset(context);
        	return true;
        } else if(input.equals(context.getResources().getString(R.string.cta_display))){
        	showCTAVersion(context);
        	return true;
        } else if(input.equals(context.getResources().getString(R.string.wt_inner_version))) {
        	// The matched code goes along as the Tag extra, so the target activity can tell which
        	// code opened it.
        	Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setClassName("com.wt.version_query", "com.wt.version_query.Wt_version_queryActivity");
	        intent.putExtra("Tag", input);
            context.startActivity(intent);
        	return true;
        } else if(input.equals(context.getResources().getString(R.string.adb_enable_ics))){
        	UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        	// Reads whether adb is on, treating an unset value as 1 (on); the result decides which
        	// MTP button is offered.
        	int mStatusCode = Settings.Global.getInt(context.getContentResolver(),
        	         Settings.Global.ADB_ENABLED, 1);
        	LayoutInflater inflater = LayoutInflater.from(context);
        	View view = inflater.inflate(R.layout.usb_config, null);
        	Button diag = view.findViewById(R.id.diag_button);
        	Button mtp = view.findViewById(R.id.mtp_button);
        	Button mtp_adb = view.findViewById(R.id.mtp_adb_button);
        	// Example: with adb on (1), only the mtp,adb button shows, and with 0 only plain mtp
        	// shows. The MTP choice offered thus keeps the current adb state.
        	if(mStatusCode == 1){
        		mtp.setVisibility(View.GONE);
        		mtp_adb.setVisibility(View.VISIBLE);
        	}else{
        		mtp.setVisibility(View.VISIBLE);
        		mtp_adb.setVisibility(View.GONE);
        	}
        	diag.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
        			// Each button switches the USB function list and records whether the diag set
        			// was chosen in the global setting enable_diag_by_secret_code: 1 here, 0 for
        			// both MTP choices.
        			mUsbManager.setCurrentFunction("diag,serial_smd,rmnet_bam,adb", true);
        			Settings.Global.putInt(context.getContentResolver(), "enable_diag_by_secret_code", 1);
        			Toast.makeText(context, "set diag,serial_smd,rmnet_bam,adb success", Toast.LENGTH_SHORT).show();
        		}
        	});
        	mtp.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
        			mUsbManager.setCurrentFunction("mtp", true);
        			Settings.Global.putInt(context.getContentResolver(), "enable_diag_by_secret_code", 0);
        			Toast.makeText(context, "set mtp success", Toast.LENGTH_SHORT).show();
        		}
        	});
        	mtp_adb.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
        			mUsbManager.setCurrentFunction("mtp,adb", true);
        			Settings.Global.putInt(context.getContentResolver(), "enable_diag_by_secret_code", 0);
        			Toast.makeText(context, "set mtp,adb success", Toast.LENGTH_SHORT).show();
        		}
        	});
        	// Clicks on the custom-view buttons leave the dialog open. As it is not cancelable,
        	// only OK (no listener) or the receiver's auto-close ends it.
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("usb config setting");
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			// TYPE_SYSTEM_ALERT lets the dialog appear without an activity window, which the
			// broadcast context lacks. show() needs the system alert window permission for this
			// type.
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.show();
			// The receiver closes this dialog once a different activity comes to the top.
			wtSecretCodeReceiver.dismissDialog(alert);
			return true;
        }
        return false;
    }

    /**
     * Shows a fixed version string, not one read from the system, in a non-cancelable system
     * alert. OK or a change of top activity closes it.
     */
    public static void showInternalVersion(Context context) {
		String version="4.2.010.P1.2014811";
		AlertDialog alert = new AlertDialog.Builder(context)
		.setTitle("Version")
		.setMessage(version)
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(false)
		.create();
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
		wtSecretCodeReceiver.dismissDialog(alert);
	}
    
    /**
     * Opens a log tool activity by explicit component in a new task, as needed from a non-activity
     * context.
     */
    public static void showLogkit(Context context) {
    	Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.qualcomm.logkit","com.qualcomm.logkit.framework.Logkit"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
    
    /**
     * Same pattern as showInternalVersion, with a different fixed string.
     */
    public static void showExternalVersion(Context context) {
		String version="MIUI-CMCC01";
		AlertDialog alert = new AlertDialog.Builder(context)
		.setTitle("Version")
		.setMessage(version)
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(false)
		.create();
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
		wtSecretCodeReceiver.dismissDialog(alert);
	}
    
    /**
     * Confirmation dialog for a factory reset. Unlike the version dialogs, it is cancelable and
     * has a Cancel button.
     */
    public static void showReset(final Context context) {
		AlertDialog alert = new AlertDialog.Builder(context)
		.setTitle(R.string.reset_factory)
		.setMessage(context.getText(R.string.reset_factory_info))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // On OK, broadcasts the MASTER_CLEAR action and then calls
                // createFactoryResetFlagFile. What happens next depends on whatever receives that
                // broadcast.
                context.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
                createFactoryResetFlagFile(context);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
		wtSecretCodeReceiver.dismissDialog(alert);
	}
    
    /**
     * Same pattern as the other version dialogs, titled CTA Version.
     */
    public static void showCTAVersion(Context context) {
		String version="MIUI-HM2014811";
		AlertDialog alert = new AlertDialog.Builder(context)
		.setTitle("CTA Version")
		.setMessage(version)
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(false)
		.create();
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
		wtSecretCodeReceiver.dismissDialog(alert);
	}
    
    private static void createFactoryResetFlagFile(Context context) {
        // A null context skips this step.
        if (context != null) {
            SharedPreferences mPrefs = context.getSharedPreferences("FactoryResetFlag", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.commit();
        }
    }
}
