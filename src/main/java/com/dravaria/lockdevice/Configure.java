/*
 * Configures one home-screen widget: it reads the widget id from the launching intent, lets the
 * user register or remove the app as device administrator, pick a widget style and toggle
 * vibration. Admin status drives which buttons are enabled through setLayoutAdmin, which runs at
 * start, after removal and when the system admin prompt returns to onActivityResult. A chosen
 * style is saved per widget id and pushed to the widget at once, while the vibration setting is
 * only saved when Completed is pressed. The activity answers RESULT_CANCELED unless Completed is
 * pressed, and Completed is enabled only while admin is active.
 */
package com.dravaria.lockdevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;
import android.widget.ToggleButton;

public class Configure extends Activity implements View.OnClickListener {
	/**
	 * Request code handed to startActivityForResult in promptDeviceAdmin; onActivityResult reacts
	 * only to this code.
	 */
	private static final int ADMIN_INTENT = 15;

	private ComponentName mCompName;
	private DevicePolicyManager mDPM;
	/**
	 * Stays -1 when the intent has no extras; with extras but no id it becomes
	 * INVALID_APPWIDGET_ID.
	 */
	private int mAppWidgetId = -1;
	
	private ImageView mImagePreview = null;
	private Button mBtnEnableAdmin = null;
	private Button mBtnDisableAdmin = null;
	private Button mBtnCompleted = null;
	private ToggleButton mBtnVibration = null;
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockdevice_appwidget_config);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The widget id keys the saved style and is sent back in the OK result, so both depend on
		// this read.
		if(extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
				AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		mCompName = new ComponentName(this, LockDeviceAdminReceiver.class);
		
		mImagePreview = (ImageView)this.findViewById(R.id.imageViewStyle);
		mBtnEnableAdmin = (Button)this.findViewById(R.id.btnEnableAdmin);
		mBtnDisableAdmin = (Button)this.findViewById(R.id.btnDisableAdmin);
		Button btnDonate = (Button)this.findViewById(R.id.btnDonate);
		Button btnStyle = (Button)this.findViewById(R.id.btnStyle);
		mBtnVibration = (ToggleButton)this.findViewById(R.id.btnVibration);
		mBtnCompleted = (Button)this.findViewById(R.id.btnCompleted);
		
		mBtnEnableAdmin.setOnClickListener(this);
		mBtnDisableAdmin.setOnClickListener(this);
		btnDonate.setOnClickListener(this);
		btnStyle.setOnClickListener(this);
		mBtnVibration.setOnClickListener(this);
		mBtnCompleted.setOnClickListener(this);
		
		// Same file and key that Completed writes; the default true means vibration shows as on
		// until a value has been saved.
		SharedPreferences otherPrefs = getSharedPreferences(LockDeviceWidget.OTHER_PREFS_NAME, 
			Context.MODE_MULTI_PROCESS);
		boolean vibEnabled = otherPrefs.getBoolean(LockDeviceWidget.VIBRATION_PREF, true);
		mBtnVibration.setChecked(vibEnabled);
		
		// set buttons based on admin status
		setLayoutAdmin(mDPM.isAdminActive(mCompName));
        
		// cancel button to back
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		// The vibration toggle changes its own checked state on click and matches no case here;
		// its state is only read when Completed is pressed.
		switch(v.getId()) {
		case R.id.btnEnableAdmin:
			// show description
            // prompt for device administration
			AlertDialog.Builder builderAdmin = new AlertDialog.Builder(this);
			// The system admin screen opens only after OK on this explanation dialog; dismissing
			// the dialog changes nothing.
			builderAdmin.setMessage(R.string.admin_description)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						promptDeviceAdmin();
					}
				});
			Dialog dAdmin = builderAdmin.create();
            dAdmin.show();
			break;
		case R.id.btnDisableAdmin:
			// remove from admins
			mDPM.removeActiveAdmin(mCompName);
			Toast.makeText(getApplicationContext(),
				"Admin registration removed", Toast.LENGTH_SHORT).show();

			// Also disables Completed, so the widget cannot be confirmed without admin rights.
			setLayoutAdmin(false);
			break;
		case R.id.btnStyle:
			// choose style
			AlertDialog.Builder builderStyle = new AlertDialog.Builder(this);
			// The tapped row index of style_array is passed on as is; setWidgetStyle maps it to a
			// drawable through Styles.
			builderStyle.setTitle(R.string.pick_style)
				.setItems(R.array.style_array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setWidgetStyle(which);
					}
				});
			Dialog dStyle = builderStyle.create();
            dStyle.show();
			break;
		case R.id.btnCompleted:
			// save shared pref & finish activity
			SharedPreferences otherPrefs = getApplicationContext().getSharedPreferences(
				LockDeviceWidget.OTHER_PREFS_NAME, 
				Context.MODE_MULTI_PROCESS);
			Editor editorOther = otherPrefs.edit();
			// Vibration is saved only on this path, so leaving any other way drops toggle changes.
			editorOther.putBoolean(LockDeviceWidget.VIBRATION_PREF, mBtnVibration.isChecked());
			boolean success = editorOther.commit();
			// A failed commit is only logged; the activity still returns OK.
			if(!success) {
				// we have a problem!
				Log.e("LDW - Configure", "onClick - failed to commit other shared prefs :/");
			}
			// return ok
			Intent resultValue = new Intent();
			// Returning the same id with RESULT_OK tells the widget host that this widget is
			// configured.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
			break;
		case R.id.btnDonate:
			// show donation activity
			Intent donateIntent = new Intent(this, DonateActivity.class);
			startActivity(donateIntent);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ADMIN_INTENT) {
			if(resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), "Registered as admin :)",
					Toast.LENGTH_SHORT).show();
				setLayoutAdmin(true);
			} else {
				Toast.makeText(getApplicationContext(), "Failed to register as admin :(",
					Toast.LENGTH_SHORT).show();
				// disable buttons
				setLayoutAdmin(false);
			}
		}
	}
	
	/**
	 * Opens the system admin screen for LockDeviceAdminReceiver; its answer arrives in
	 * onActivityResult under ADMIN_INTENT.
	 */
	private void promptDeviceAdmin() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mCompName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description));
		startActivityForResult(intent, ADMIN_INTENT);
	}
	
	/**
	 * Enable and disable are always opposite, and Completed follows the admin state.
	 */
	private void setLayoutAdmin(boolean isAdmin) {
		if(isAdmin) {
			mBtnEnableAdmin.setEnabled(false);
			mBtnDisableAdmin.setEnabled(true);
			mBtnCompleted.setEnabled(true);
		} else {
			mBtnEnableAdmin.setEnabled(true);
			mBtnDisableAdmin.setEnabled(false);
			mBtnCompleted.setEnabled(false);
		}
	}
	
	/**
	 * Saves right away, before Completed, so a later cancel keeps the style. The key joins "id="
	 * and the widget id, e.g. widget 42 gives "id=42".
	 */
	private void setWidgetStyle(int which) {
		int drawable = Styles.getDrawableFromIndex(which);
		
		// save in shared pref
		SharedPreferences stylePrefs = getApplicationContext().getSharedPreferences(
			LockDeviceWidget.STYLE_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = stylePrefs.edit();
		editor.putInt("id=" + mAppWidgetId, which);
		editor.commit();
		
		// set image preview
		mImagePreview.setImageResource(drawable);
		
		// set drawable on remote view
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.lockdevice_appwidget);
		views.setImageViewResource(R.id.imageViewWidget, drawable);
		
		// setup onclick for the widget to fire our event
		Intent intent = new Intent(getApplicationContext(), LockDeviceWidget.class); 
		// Taps broadcast WIDGET_CLICK_ACTION to LockDeviceWidget.
		intent.setAction(LockDeviceWidget.WIDGET_CLICK_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		views.setOnClickPendingIntent(R.id.RelativeLayoutWidget, pendingIntent);
		
		// refresh view
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
	}
}
