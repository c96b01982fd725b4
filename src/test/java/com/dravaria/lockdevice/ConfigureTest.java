/*
 * Drives the widget configuration screen through Robolectric and checks its effects: the
 * device-admin request that gates the Completed button, the style picker writing to
 * SharedPreferences and to the live widget, the vibration toggle and returned widget id, and the
 * donate link. Each test opens the activity with the configure action, carrying a widget id
 * created through a shadow AppWidgetManager, and borrows the admin and drawable helpers from
 * LockDeviceWidgetTest.
 */
package com.dravaria.lockdevice;

import static com.dravaria.lockdevice.LockDeviceWidgetTest.drawableOf;
import static com.dravaria.lockdevice.LockDeviceWidgetTest.setAdminActive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	/**
	 * JUnit builds a new instance for each test, so each test gets its own freshly created widget;
	 * Robolectric also resets SharedPreferences between tests, so values seeded in one test never
	 * reach another.
	 */
	private final int widgetId = widgets.createWidget(LockDeviceWidget.class, R.layout.lockdevice_appwidget);

	private Configure open() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup() takes the activity through create, start and resume, so its views and initial
		// button states are ready to inspect on return.
		return Robolectric.buildActivity(Configure.class, intent).setup().get();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// performClick runs the listener at once; idling the main looper then flushes anything the
		// listener posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adminIsAskedForBeforeCompletedAndCanBeRemoved() {
		Configure configure = open();
		assertFalse(configure.findViewById(R.id.btnCompleted).isEnabled());
		click(configure, R.id.btnEnableAdmin);
		AlertDialog description = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		description.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(configure).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(context.getString(R.string.admin_description),
			request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		assertEquals(15, request.requestCode);

		// A cancelled admin request must leave Completed disabled; only RESULT_OK enables it.
		shadowOf(configure).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(configure.findViewById(R.id.btnCompleted).isEnabled());
		shadowOf(configure).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(configure.findViewById(R.id.btnCompleted).isEnabled());
		assertTrue(configure.findViewById(R.id.btnDisableAdmin).isEnabled());

		// Returning RESULT_OK does not register the admin with the shadow DevicePolicyManager, so
		// it is marked active here to give Disable something to remove.
		setAdminActive(context);
		click(configure, R.id.btnDisableAdmin);
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		assertFalse(dpm.isAdminActive(new ComponentName(context, LockDeviceAdminReceiver.class)));
		assertFalse(configure.findViewById(R.id.btnCompleted).isEnabled());
	}

	@Test
	public void pickedStyleIsSavedPreviewedAndPushedToTheWidget() {
		Configure configure = open();
		click(configure, R.id.btnStyle);
		ShadowAlertDialog styles = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		assertEquals(14, styles.getItems().length);
		styles.clickOnItem(12);
		// The style index is stored under "id=" plus the widget id, the same key form that
		// LockDeviceWidgetTest seeds as "id=1".
		assertEquals(12, context.getSharedPreferences("lockDeviceStylePreferences", 0).getInt("id=" + widgetId, -1));
		assertEquals(R.drawable.widget_img_bottom_right_black, drawableOf((ImageView) configure.findViewById(R.id.imageViewStyle)));
		assertEquals(R.drawable.widget_img_bottom_right_black,
			drawableOf((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.imageViewWidget)));
	}

	@Test
	public void completedSavesVibrationAndReturnsTheWidgetId() {
		context.getSharedPreferences("lockDeviceOtherPreferences", 0).edit().putBoolean("VibrationEnabled", false).commit();
		// Admin is made active before opening so that Completed starts enabled, since the first
		// test shows it is disabled otherwise.
		setAdminActive(context);
		Configure configure = open();
		ToggleButton vibration = configure.findViewById(R.id.btnVibration);
		// The stored false is read when the screen opens, so one click turns vibration on and
		// Completed then saves true.
		assertFalse(vibration.isChecked());
		click(configure, R.id.btnVibration);
		click(configure, R.id.btnCompleted);
		assertTrue(context.getSharedPreferences("lockDeviceOtherPreferences", 0).getBoolean("VibrationEnabled", false));
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The first widget id is 1, as LockDeviceWidgetTest asserts, so the default of 0 cannot
		// match by accident.
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void donateOpensTheDonateScreen() {
		Configure configure = open();
		click(configure, R.id.btnDonate);
		assertEquals(DonateActivity.class.getName(), shadowOf(configure).getNextStartedActivity().getComponent().getClassName());
	}
}
