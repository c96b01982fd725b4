package com.dravaria.lockdevice;

import android.app.admin.DeviceAdminReceiver;

/*
 * Device admin receiver that lets the app lock the device.
 */
public class LockDeviceAdminReceiver extends DeviceAdminReceiver {
}
