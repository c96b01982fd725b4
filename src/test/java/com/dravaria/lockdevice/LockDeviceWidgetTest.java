/*
 * Tests the home-screen widget provider through a shadow AppWidgetManager and direct onReceive
 * calls. Updates draw each widget's saved style or a default icon, a tap locks the device when
 * admin is active and only warns without it, and disabling the last widget wipes the style
 * preferences. Its static helpers are shared with the other tests for marking the admin receiver
 * active, reading the keyguard lock state and finding which resource an ImageView's drawable came
 * from.
 */
package com.dravaria.lockdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class LockDeviceWidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	static void setAdminActive(Context context) {
		shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
			.setActiveAdmin(new ComponentName(context, LockDeviceAdminReceiver.class));
	}

	static boolean isLocked(Context context) {
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	static int drawableOf(ImageView view) {
		// Gives the resource id the drawable was created from, so tests can compare it against
		// R.drawable constants.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void updateShowsSavedStyleAndTapLocksWithAdmin() {
		context.getSharedPreferences("lockDeviceStylePreferences", 0).edit().putInt("id=1", 9).commit();
		// Creating widgets runs the provider's update for them; the first id is 1, so it picks up
		// the style seeded under "id=1" and shows top_left_black, while the second has no saved
		// style and shows the app icon.
		int[] ids = widgets.createWidgets(LockDeviceWidget.class, R.layout.lockdevice_appwidget, 2);
		assertEquals(1, ids[0]);
		assertEquals(R.drawable.widget_img_top_left_black,
			drawableOf((ImageView) widgets.getViewFor(ids[0]).findViewById(R.id.imageViewWidget)));
		assertEquals(R.drawable.widget_img_app_icon,
			drawableOf((ImageView) widgets.getViewFor(ids[1]).findViewById(R.id.imageViewWidget)));

		setAdminActive(context);
		widgets.getViewFor(ids[1]).findViewById(R.id.RelativeLayoutWidget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(isLocked(context));
		// No vibration preference was seeded, so vibration is on by default and the tap vibrates
		// for 20 ms.
		assertEquals(20, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void tapWithoutAdminOnlyWarnsAndVibratesWhenEnabled() {
		context.getSharedPreferences("lockDeviceOtherPreferences", 0).edit().putBoolean("VibrationEnabled", false).commit();
		// Sends the click action straight to onReceive with no admin set, so only the warning
		// toast should result.
		new LockDeviceWidget().onReceive(context, new Intent(context, LockDeviceWidget.class).setAction("onWidgetClick"));
		assertEquals("Lock Device is not an enabled device admin.", ShadowToast.getTextOfLatestToast());
		assertFalse(isLocked(context));
		assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void lastWidgetRemovedClearsStylesButKeepsVibration() {
		context.getSharedPreferences("lockDeviceStylePreferences", 0).edit().putInt("id=1", 3).commit();
		context.getSharedPreferences("lockDeviceOtherPreferences", 0).edit().putBoolean("VibrationEnabled", false).commit();
		new LockDeviceWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(context.getSharedPreferences("lockDeviceStylePreferences", 0).getAll().isEmpty());
		// The default of true means this passes only if the stored false survived the disable.
		assertFalse(context.getSharedPreferences("lockDeviceOtherPreferences", 0).getBoolean("VibrationEnabled", true));
	}
}
