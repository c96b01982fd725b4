/*
 * Exercises the donation screen, whose bought tiers persist across activity instances within a
 * test. The first test buys the low tier, checks the thanks dialog and panel switch, then reopens
 * the screen to see the tier stay owned and a repeat donation held behind a confirmation. The
 * second covers a cancelled purchase, a result whose payload does not match, and a retry of that
 * tier.
 */
package com.dravaria.lockdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {
	private static DonateActivity open() {
		return Robolectric.buildActivity(DonateActivity.class).setup().get();
	}

	private static boolean shows(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String latestAlert() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Returns null when no dialog has been shown yet, which the cancel case relies on.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Clicks a tier and returns the request the store's purchase screen was started with. */
	private static ShadowActivity.IntentForResult donate(DonateActivity activity, int button) {
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives null when the click started no purchase screen, as happens when a confirmation
		// dialog is shown first.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void boughtTierIsThankedAndStaysOwned() {
		DonateActivity activity = open();
		assertTrue(shows(activity, R.id.free));
		assertFalse(shows(activity, R.id.donated) || shows(activity, R.id.loading));
		Button low = activity.findViewById(R.id.btnInAppDonateLow);
		assertEquals("Donate 1$ CAD", low.getText().toString());
		assertTrue(low.isEnabled() && activity.findViewById(R.id.btnInAppDonateHigh).isEnabled());

		ShadowActivity.IntentForResult request = donate(activity, R.id.btnInAppDonateLow);
		assertEquals(17017, request.requestCode);
		assertTrue(shows(activity, R.id.loading));
		assertFalse(low.isEnabled() || activity.findViewById(R.id.btnInAppDonateMed).isEnabled());
		// The start intent is handed back as the result data, so the result carries the same SKU
		// and payload extras that the purchase screen was started with.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
		assertEquals("Thanks a lot for donating! I sincerely appreciate it :)", latestAlert());
		assertFalse(low.isEnabled());
		assertTrue(shows(activity, R.id.donated) && !shows(activity, R.id.loading));

		// A second activity reads the owned low tier back, so its button stays disabled while the
		// other tiers remain enabled.
		DonateActivity later = open();
		assertFalse(later.findViewById(R.id.btnInAppDonateLow).isEnabled());
		assertTrue(later.findViewById(R.id.btnInAppDonateMed).isEnabled());
		assertTrue(shows(later, R.id.donated));
		donate(later, R.id.btnInAppDonateMed);
		assertEquals("Already donated! Are you sure you want to donate again?!", latestAlert());
		assertNull(shadowOf(later).getNextStartedActivityForResult());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(17017, shadowOf(later).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void failedPurchasesClearTheWaitScreen() {
		DonateActivity activity = open();
		ShadowActivity.IntentForResult request = donate(activity, R.id.btnInAppDonateHigh);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertNull(latestAlert());
		assertTrue(shows(activity, R.id.free) && !shows(activity, R.id.loading));

		request = donate(activity, R.id.btnInAppDonateHigh);
		// Copies the request but replaces its payload, so the returned purchase no longer matches
		// what was sent.
		Intent forged = new Intent(request.intent).putExtra("developerPayload", "forged");
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, forged);
		assertEquals("Error purchasing. Authenticity verification failed.", latestAlert());
		assertTrue(activity.findViewById(R.id.btnInAppDonateHigh).isEnabled());

		// IabHelper.handleActivityResult stores any RESULT_OK SKU before its listener sees it, so
		// the rejected purchase still counts as owned and this retry is refused.
		donate(activity, R.id.btnInAppDonateHigh);
		assertTrue(latestAlert().startsWith("Sorry, you already have done this donation."));
		assertTrue(shows(activity, R.id.free) && !shows(activity, R.id.loading));
	}
}
