/*
 * Drives the secret-code broadcast receiver under Robolectric. Each test turns a code string
 * resource into an android_secret_code URI and delivers it straight to the receiver, then checks
 * what followed: which activity was started, which dialog is showing, or what was logged,
 * broadcast or written. All helpers share the Application set in setUp, whose shadow records
 * started activities and sent broadcasts. Tests on USB settings first swap the UsbManager's binder
 * service for a recording proxy, and only then dial.
 */
package com.wt.secret_code_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WtSecretCodeReceiverTest {
	private static final String SECRET_CODE = "android.provider.Telephony.SECRET_CODE";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test starts with the dialer as the top task; dialogClosesOnceTopActivityChanges
		// later replaces it to watch the dialog close.
		setTopActivity("com.android.dialer", "com.android.dialer.DialtactsActivity");
	}

	private void setTopActivity(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Dials the code held by the string resource: its digits go to the receiver as the URI's host. */
	private void dial(int code) {
		send(Uri.parse("android_secret_code://" + app.getString(code).replaceAll("[*#]", "")));
	}

	private void send(Uri data) {
		Intent intent = new Intent(SECRET_CODE, data);
		// The explicit component means only this receiver gets the broadcast.
		intent.setComponent(new ComponentName(app, WtSecretCodeReceiver.class));
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast and runs whatever the receiver posts, so
		// the asserts that follow see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertStarted(String pkg, String cls) {
		// getNextStartedActivity removes the intent it returns, so each call checks one start; the
		// loop in factoryModeCodesOpenFactoryMode relies on this.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(pkg, cls), started.getComponent());
		// The receiver starts activities from a non-activity context, which requires
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	private AlertDialog assertDialog(int code, String title, String message) {
		dial(code);
		// Yields the most recently created dialog, or null if none was made;
		// unknownOrMissingCodeDoesNothing relies on that null.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(title, shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
		return alert;
	}

	@Test
	public void factoryModeCodesOpenFactoryMode() {
		for (int code : new int[] {R.string.engmode_type, R.string.engmode_type_extra1, R.string.engmode_type_extra2}) {
			dial(code);
			assertStarted("com.mediatek.factorymode", "com.mediatek.factorymode.FactoryModeActivity");
		}
	}

	@Test
	public void stabilityCodeOpensStabilityTest() {
		dial(R.string.stability_mode);
		assertStarted("com.wingtech.stability", "com.wingtech.stability.StabilityActivity");
	}

	@Test
	public void missingActivityEndsInLogLine() {
		// With activity checking on, starting an unresolved intent throws; the receiver must catch
		// this and log instead of starting anything.
		shadowOf(app).checkActivities(true);
		for (int code : new int[] {R.string.engmode_type, R.string.stability_mode, R.string.device_version_display}) {
			ShadowLog.clear();
			dial(code);
			assertNull(shadowOf(app).getNextStartedActivity());
			// The tag has a leading space and must match exactly; the log is cleared each round so
			// entry 0 belongs to the current code.
			assertEquals("no activity to handle showing device info",
					ShadowLog.getLogsForTag(" WtSecretCodeManager").get(0).msg);
		}
	}

	@Test
	public void cmccCodeShowsExternalVersion() {
		assertDialog(R.string.wt_cmcc_version, "Version", "MIUI-CMCC01");
	}

	@Test
	public void productionCodeShowsInternalVersion() {
		assertDialog(R.string.wt_production_version, "Version", "4.2.010.P1.2014811");
	}

	@Test
	public void ctaCodeShowsCtaVersion() {
		assertDialog(R.string.cta_display, "CTA Version", "MIUI-HM2014811");
	}

	@Test
	public void logkitCodeOpensLogkit() {
		dial(R.string.logkit_code);
		assertStarted("com.qualcomm.logkit", "com.qualcomm.logkit.framework.Logkit");
	}

	/** Answers the reset dialog with the button, and checks whether the reset followed. */
	private void answerReset(int button, boolean reset) {
		AlertDialog alert = assertDialog(R.string.reset_code,
				app.getString(R.string.reset_factory), app.getString(R.string.reset_factory_info));
		alert.getButton(button).performClick();
		// Idling runs the button's handler, including any broadcast it sends.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		boolean cleared = false;
		// The list also holds the SECRET_CODE broadcast sent by send, so only the MASTER_CLEAR
		// action counts as a reset.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			cleared |= "android.intent.action.MASTER_CLEAR".equals(sent.getAction());
		}
		assertEquals(reset, cleared);
		// The file exists only once the shared preferences named FactoryResetFlag have been
		// written, which must happen on OK and never on cancel.
		assertEquals(reset, new File(app.getDataDir(), "shared_prefs/FactoryResetFlag.xml").exists());
	}

	@Test
	public void resetOkClearsAndWritesFlag() {
		answerReset(DialogInterface.BUTTON_POSITIVE, true);
	}

	@Test
	public void resetCancelDoesNothing() {
		answerReset(DialogInterface.BUTTON_NEGATIVE, false);
	}

	@Test
	public void innerVersionCodeOpensVersionQuery() {
		dial(R.string.wt_inner_version);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(new ComponentName("com.wt.version_query", "com.wt.version_query.Wt_version_queryActivity"),
				started.getComponent());
		// The Tag extra carries the resource string as stored, with its * and # intact, not the
		// stripped digits.
		assertEquals(app.getString(R.string.wt_inner_version), started.getStringExtra("Tag"));
	}

	/** Replaces UsbManager's service with one that records each function set. */
	private List<String> recordUsbFunctions() {
		final List<String> functions = new ArrayList<>();
		// The proxy records the first argument of every setCurrentFunction call, in call order,
		// and ignores all other methods.
		IUsbManager service = (IUsbManager) Proxy.newProxyInstance(IUsbManager.class.getClassLoader(),
				new Class<?>[] {IUsbManager.class}, (proxy, method, args) -> {
					if (method.getName().equals("setCurrentFunction")) {
						functions.add((String) args[0]);
					}
					return null;
				});
		// mService is replaced by reflection so UsbManager forwards into the proxy; this has to
		// happen before dialing.
		ReflectionHelpers.setField(app.getSystemService(Context.USB_SERVICE), "mService", service);
		return functions;
	}

	private void click(AlertDialog alert, int button, String toast, int diag) {
		View view = alert.findViewById(button);
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// The default of -1 tells a setting that was never written apart from an explicit 0.
		assertEquals(diag, Settings.Global.getInt(app.getContentResolver(), "enable_diag_by_secret_code", -1));
	}

	@Test
	public void usbConfigWithAdbSetsDiagOrMtpAdb() {
		List<String> functions = recordUsbFunctions();
		// Here adb counts as enabled, so the plain MTP button is hidden while the diag and mtp,adb
		// buttons show.
		AlertDialog alert = assertDialog(R.string.adb_enable_ics, "usb config setting", "");
		assertEquals(View.GONE, alert.findViewById(R.id.mtp_button).getVisibility());
		click(alert, R.id.diag_button, "set diag,serial_smd,rmnet_bam,adb success", 1);
		click(alert, R.id.mtp_adb_button, "set mtp,adb success", 0);
		// The recorded functions must match the click order: diag first, then mtp,adb.
		assertEquals(List.of("diag,serial_smd,rmnet_bam,adb", "mtp,adb"), functions);
	}

	@Test
	public void usbConfigWithoutAdbSetsMtp() {
		// The setting is changed before dialing because the button visibility is checked as soon
		// as the dialog shows.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		List<String> functions = recordUsbFunctions();
		AlertDialog alert = assertDialog(R.string.adb_enable_ics, "usb config setting", "");
		assertEquals(View.GONE, alert.findViewById(R.id.mtp_adb_button).getVisibility());
		click(alert, R.id.mtp_button, "set mtp success", 0);
		assertEquals(List.of("mtp"), functions);
	}

	@Test
	public void dialogClosesOnceTopActivityChanges() {
		AlertDialog alert = assertDialog(R.string.cta_display, "CTA Version", "MIUI-HM2014811");
		// A full second with the dialer still on top must leave the dialog open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(alert.isShowing());
		setTopActivity("com.android.launcher", "com.android.launcher.Launcher");
		// The test passes only if the receiver notices the new top activity within 500 ms and
		// dismisses the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(alert.isShowing());
	}

	@Test
	public void deviceInfoCodeOpensDeviceInfo() {
		dial(R.string.device_version_display);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.ENGINEER_MODE_DEVICEINFO", started.getAction());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void unknownOrMissingCodeDoesNothing() {
		// Host 1 matches no code, and null data has no host at all; neither may start an activity
		// or show a dialog.
		send(Uri.parse("android_secret_code://1"));
		send(null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
