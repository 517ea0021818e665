/*
 * Handles the download manager's completion broadcast for the update APK and ignores any download
 * whose id differs from the one saved under "download_id" in the "solvinix_updater" preferences. A
 * successful download is passed to ApkInstaller. Before installing, the id moves from
 * "download_id" to "pending_install_download_id", and that key is cleared only once the installer
 * reports it started, so a download whose install did not start stays recorded as pending.
 */
package com.solvinix.client;

import app.update.ApkInstaller;
import app.update.ResourceUtils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.checks.Checks;

/** APK 下载完成广播，过滤仅处理当前升级记录下的下载任务。 */
public final class ApkDownloadReceiver extends BroadcastReceiver {
    public static final int NONE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Checks.areEqual(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            return;
        }
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // A missing extra yields -1, and ids of zero or below are not valid download ids, so both
        // cases end here.
        if (downloadId <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("solvinix_updater", Context.MODE_PRIVATE);
        if (prefs.getLong("download_id", -1) != downloadId) {
            return;
        }
        DownloadManager downloadManager = context.getSystemService(DownloadManager.class);
        if (downloadManager == null) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        boolean success = false;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // getColumnIndex returns -1 when the column is absent, and that case counts as
                    // a failed download instead of reading column -1.
                    int status = statusIndex >= NONE ? cursor.getInt(statusIndex) : DownloadManager.STATUS_FAILED;
                    success = status == DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (Throwable e) {
                // On an error the cursor is closed with the error attached and the error is
                // rethrown, so the plain close below runs only on the normal path.
                ResourceUtils.closeFinally(cursor, e);
                throw e;
            }
        }
        ResourceUtils.closeFinally(cursor, null);
        if (!success) {
            return;
        }
        prefs.edit().remove("download_id").putLong("pending_install_download_id", downloadId)
            .apply();
        boolean started = ApkInstaller.installDownloadedApk(context, downloadManager, downloadId);
        if (started) {
            prefs.edit().remove("pending_install_download_id").apply();
        }
    }
}
