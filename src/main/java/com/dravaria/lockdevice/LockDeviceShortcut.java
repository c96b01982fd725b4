/*
 * Serves two roles, chosen by the launching intent's action. With WIDGET_CLICK_ACTION it forwards
 * the click as a broadcast to LockDeviceWidget and finishes without showing anything. Otherwise it
 * makes sure the app is device admin, prompting through the system screen if needed, and then
 * returns a shortcut description via setResult. That shortcut targets this same activity with
 * WIDGET_CLICK_ACTION, so its taps take the first path.
 */
package com.dravaria.lockdevice;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class LockDeviceShortcut extends Activity {
	/**
	 * Request code for the admin prompt; onActivityResult ignores any other code.
	 */
	private static final int ADMIN_INTENT = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check how we were launched
		final Intent sourceIntent = getIntent();
		String action = sourceIntent.getAction();
		
		// The null check comes first, since an intent without an action gives null here.
		if(action != null && action.equals(LockDeviceWidget.WIDGET_CLICK_ACTION)) {
			// launched from the shortcut: forward the click to the widget receiver
			Intent clickIntent = new Intent(this, LockDeviceWidget.class);
			clickIntent.setAction(LockDeviceWidget.WIDGET_CLICK_ACTION);
			sendBroadcast(clickIntent);
			finish();
		} else {
			DevicePolicyManager dmp = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName compName = new ComponentName(this, LockDeviceAdminReceiver.class);
			
			// Without admin the shortcut is only built after the prompt succeeds, in
			// onActivityResult.
			if(!dmp.isAdminActive(compName)) {
				// prompt for admin
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description));
				startActivityForResult(intent, ADMIN_INTENT);
			} else {
				// create the shortcut
				createShortcut();
				
				// finish activity
				finish();
			}
		}
	}
	
	/**
	 * The result carries the target intent, name and icon; it has to be set before finish so the
	 * caller receives it.
	 */
	private void createShortcut() {
		Intent shortcutIntent = new Intent(this, LockDeviceShortcut.class);
		shortcutIntent.setAction(LockDeviceWidget.WIDGET_CLICK_ACTION);
		
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_launcher);
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		setResult(RESULT_OK, intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On failure it finishes without setting a result, so the caller gets RESULT_CANCELED.
		if(requestCode == ADMIN_INTENT) {
			if(resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), "Registered as admin :)",
					Toast.LENGTH_SHORT).show();
				
				// create shortcut
				createShortcut();
				
				// finish activity
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Failed to register as admin :(",
					Toast.LENGTH_SHORT).show();
			
				// finish activity
				finish();
			}
		}
	}
}
