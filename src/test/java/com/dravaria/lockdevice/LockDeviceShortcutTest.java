/*
 * Checks the launcher-shortcut activity. When asked to create a shortcut, it requests device admin
 * if admin is not already active, then finishes with either a shortcut result or a cancellation.
 * When launched with the "onWidgetClick" action, it locks the device. assertShortcut holds the
 * shared expectations for a shortcut result: its name, its icon resource, and a target intent that
 * reopens this same activity with the lock action.
 */
package com.dravaria.lockdevice;

import static com.dravaria.lockdevice.LockDeviceWidgetTest.isLocked;
import static com.dravaria.lockdevice.LockDeviceWidgetTest.setAdminActive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LockDeviceShortcutTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static LockDeviceShortcut start(String action) {
		// setup() runs the full start-up, so by return the activity has either started the admin
		// request or already finished.
		return Robolectric.buildActivity(LockDeviceShortcut.class, new Intent(action)).setup().get();
	}

	private static void assertShortcut(LockDeviceShortcut activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Lock Device", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.dravaria.lockdevice:drawable/ic_launcher", icon.resourceName);
		Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(LockDeviceShortcut.class.getName(), target.getComponent().getClassName());
		assertEquals("onWidgetClick", target.getAction());
	}

	@Test
	public void shortcutIsMadeOnceAdminIsGranted() {
		LockDeviceShortcut activity = start(Intent.ACTION_CREATE_SHORTCUT);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(context.getString(R.string.admin_description),
			request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		// Granting admin through the result alone produces the shortcut; the shadow
		// DevicePolicyManager is never set active in this test.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertShortcut(activity);
	}

	@Test
	public void refusedAdminGivesNoShortcut() {
		LockDeviceShortcut activity = start(Intent.ACTION_CREATE_SHORTCUT);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
			Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// A refusal finishes with RESULT_CANCELED and no result intent at all.
		assertNull(shadowOf(activity).getResultIntent());
	}

	@Test
	public void activeAdminGetsTheShortcutAtOnceAndItLocks() {
		setAdminActive(context);
		assertShortcut(start(Intent.ACTION_CREATE_SHORTCUT));
		assertTrue(start("onWidgetClick").isFinishing());
		// Idling lets any lock work posted by the finishing activity run before the keyguard is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(isLocked(context));
	}
}
