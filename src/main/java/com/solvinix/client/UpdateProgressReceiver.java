/*
 * After the app is replaced by an update, compares the installed version code with the "target"
 * stored in "update_notification_state". Once the target is reached, the state is cleared and a
 * "complete" notification is shown. With no target saved, or with a version still below it,
 * nothing changes.
 */
package com.solvinix.client;

import app.vpn.UpdateNotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.checks.Checks;

public final class UpdateProgressReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Checks.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("update_notification_state", Context.MODE_PRIVATE);
        long target = prefs.getLong("target", 0);
        // A missing key yields 0, so only a positive saved target goes on.
        if (target <= 0) {
            return;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
        // getLongVersionCode exists from API 28 (P); older releases have only the int versionCode.
        long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        if (currentVersion >= target) {
            // commit writes synchronously, so the state is gone before the notification shows; for
            // example, with versionName 1.4 and code 120 against target 120, the summary is "1.4
            // (120)".
            prefs.edit().clear().commit();
            String summary = packageInfo.versionName + " (" + currentVersion + ")";
            UpdateNotifier.showUpdateNotification(context, "complete", summary, 0L, 0L);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the exception leaves as it is, and the
        // RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
