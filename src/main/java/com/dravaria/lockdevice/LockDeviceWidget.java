/*
 * A home-screen widget provider that draws each widget with a saved style image and turns a tap
 * into an immediate screen lock. onUpdate reads each widget's style index from the style
 * preferences, maps it to an image through Styles, and attaches a broadcast back to this same
 * class carrying the click action. onReceive catches that broadcast, gives an optional short
 * vibration, and locks the device only when LockDeviceAdminReceiver is an active device admin,
 * otherwise showing a toast. The style preferences are wiped when the last widget is removed.
 */
package com.dravaria.lockdevice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class LockDeviceWidget extends AppWidgetProvider {

    public final static String STYLE_PREFS_NAME = "lockDeviceStylePreferences";
    public final static String OTHER_PREFS_NAME = "lockDeviceOtherPreferences";
    public final static String VIBRATION_PREF = "VibrationEnabled";
    /**
     * The PendingIntent built in onUpdate and the check in onReceive both use this action, so the
     * two must stay identical for taps to work.
     */
    public final static String WIDGET_CLICK_ACTION = "onWidgetClick";

    /**
     * - Called when the first widget is created.
     */
    @Override
    public void onEnabled(Context context) {
        return;
    }

    /**
     * - Called when the last widget is deleted.
     */
    @Override
    public void onDisabled(Context context) {
        // clear the preferences
        SharedPreferences prefs = context.getSharedPreferences(STYLE_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every widget's saved style at once, so a widget added later starts from the
        // default image.
        editor.clear();
        editor.commit();
    }

    /**
     * - Called when the widgets need to be updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];

            // remote view
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lockdevice_appwidget);

            // update with correct style
            SharedPreferences prefs = context.getSharedPreferences(STYLE_PREFS_NAME, Context.MODE_PRIVATE);
            // Keys look like "id=42" for widget 42; when no style was saved the -1 default falls
            // through to the app-icon image in Styles.
            remoteViews.setImageViewResource(R.id.imageViewWidget, Styles.getDrawableFromIndex(prefs.getInt("id=" + widgetId, -1)));

            // this is the intent that will be fired when clicking on the widget
            Intent intent = new Intent(context, LockDeviceWidget.class);
            intent.setAction(WIDGET_CLICK_ACTION);
            // Every widget gets the same intent and request code 0, so they share one
            // PendingIntent; that is enough because a tap does the same thing whichever widget was
            // touched.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.RelativeLayoutWidget, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * - Called for every broadcast; locks the device when the widget is clicked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling the superclass first keeps the standard widget broadcasts routed to onUpdate,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
        if (intent.getAction().equals(WIDGET_CLICK_ACTION)) {
            vibrateDevice(context);
            // lock the screen
            DevicePolicyManager dmp = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(context, LockDeviceAdminReceiver.class);
            // lockNow is only permitted for an active admin component, so this check handles the
            // usual case before a SecurityException could arise.
            if (dmp.isAdminActive(compName)) {
                // we have administrator rights
                try {
                    dmp.lockNow();
                } catch (SecurityException e) {
                    Toast.makeText(context, "Security exception. Please report this!", Toast.LENGTH_SHORT).show();
                    Log.e("LockDeviceWidget - lockNow : ", e.getMessage());
                }
            } else {
                // we do not have administrator rights
                Toast.makeText(context, "Lock Device is not an enabled device admin.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void vibrateDevice(Context context) {
        // MODE_MULTI_PROCESS makes the vibration setting be re-read if another process changed it;
        // when the setting is absent, vibration defaults to on.
        SharedPreferences prefs = context.getSharedPreferences(OTHER_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // check if user wants vibration
        if (prefs.getBoolean(VIBRATION_PREF, true)) {
            // check if we can vibrate
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // hasVibrator only exists from Honeycomb on, so older versions skip that check and
                // simply try to vibrate.
                if (vibrator != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || vibrator.hasVibrator())) {
                    vibrator.vibrate(20);
                }
            } catch (Exception e) {
                // Any vibration failure is only logged, so the screen lock that follows in
                // onReceive still runs.
                Log.w("LockDeviceWidget - vibrateDevice failed : ", e.getMessage());
            }
        }
    }
}
