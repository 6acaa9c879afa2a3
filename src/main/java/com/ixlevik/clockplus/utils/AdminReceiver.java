package com.ixlevik.clockplus.utils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device admin that keeps the app from being uninstalled by others. It records in "device_admin"
 * whether it is active, which the settings switch reads.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        AppUtils.setBooleanPref(context, "device_admin", true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        AppUtils.setBooleanPref(context, "device_admin", false);
    }
}
