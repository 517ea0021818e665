/*
 * Reads a download's status from DownloadManager, picks an existing non-empty APK file, and starts
 * the system installer on a content Uri for it. installDownloadedApk runs one linear pass: a first
 * cursor read decides whether the download succeeded, the install-permission gate may divert to
 * settings, the stored preference path is tried before a second cursor read, and only then is the
 * FileProvider Uri built. Every path that does not start the installer returns false; a launch
 * that throws is logged and also yields false.
 */
package app.update;

import app.checks.Checks;
import app.core.Failure;
import app.strings.Texts;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Launches the system installer for a completed download.
 *
 * The APK is taken from the path stored under {@code apk_path} in the updater
 * preferences, or else from the local file:// Uri of the DownloadManager row.
 * It is shared through FileProvider and opened with the system's install
 * activity and FLAG_GRANT_READ_URI_PERMISSION. If the app may not install
 * packages yet, the unknown-sources settings screen is opened instead.
 */
public abstract class ApkInstaller {
    /**
     * @param downloadId the value returned by {@code DownloadManager.enqueue}.
     * @return true if the install intent was successfully launched.
     */
    public static boolean installDownloadedApk(Context context, DownloadManager manager, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        if (cursor != null) {
            boolean hasRow;
            // Starts as STATUS_FAILED so a missing row or a missing status column both lead to the
            // false return below.
            int status = DownloadManager.STATUS_FAILED;
            try {
                // hasRow is assigned inside the try but read after it; the catch always rethrows,
                // so it is definitely assigned when the status check runs.
                hasRow = cursor.moveToFirst();
                if (hasRow) {
                    int columnIndex = cursor.getColumnIndex("status");
                    if (columnIndex >= 0) {
                        status = cursor.getInt(columnIndex);
                    }
                }
            } catch (Throwable throwable) {
                // The cursor and the pending throwable go to closeFinally, then the original
                // throwable is rethrown, so callers see the read failure itself.
                ResourceUtils.closeFinally(cursor, throwable);
                throw throwable;
            }
            ResourceUtils.closeFinally(cursor, null);

            // Any status but STATUS_SUCCESSFUL, e.g. STATUS_RUNNING or STATUS_PAUSED, returns
            // false before settings or the installer are touched.
            if (!hasRow || status != DownloadManager.STATUS_SUCCESSFUL) {
                return false;
            }

            // canRequestPackageInstalls exists only from API 26, hence the version check. Without
            // the grant the user is sent to this package's settings screen and false is returned;
            // nothing is retried here, so a later call is needed once the grant is given.
            if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
                Uri settingsUri = Uri.parse("package:" + context.getPackageName());
                Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settingsUri);
                // NEW_TASK is needed because context need not be an Activity.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
                return false;
            }

            SharedPreferences updatePrefs = context.getSharedPreferences("solvinix_updater", Context.MODE_PRIVATE);
            String storedPath = updatePrefs.getString("apk_path", null);
            File apkFile = null;
            // A blank stored path counts as no path, and a zero-length or missing file falls
            // through to the DownloadManager lookup.
            if (storedPath != null && !Texts.isBlank(storedPath)) {
                File candidate = new File(storedPath);
                if (candidate.exists() && candidate.length() > 0L) {
                    apkFile = candidate;
                }
            }

            if (apkFile == null) {
                // A fresh query is made because the first cursor has already been handed to
                // closeFinally.
                Cursor fallbackCursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (fallbackCursor != null) {
                    try {
                        if (fallbackCursor.moveToFirst()) {
                            int localUriColumn = fallbackCursor.getColumnIndex("local_uri");
                            if (localUriColumn >= 0) {
                                String localUriString = fallbackCursor.getString(localUriColumn);
                                if (localUriString != null) {
                                    Uri localUri = Uri.parse(localUriString);
                                    // Only file Uris give a usable path; a local_uri with any
                                    // other scheme, or none, leaves apkFile null and the method
                                    // returns false.
                                    if (Checks.areEqual(localUri.getScheme(), "file")) {
                                        String localPath = localUri.getPath();
                                        if (localPath != null) {
                                            File localFile = new File(localPath);
                                            apkFile = localFile;
                                            // Same rule as for the stored path: the file must
                                            // exist and be non-empty.
                                            if (!localFile.exists() || localFile.length() <= 0L) {
                                                apkFile = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        ResourceUtils.closeFinally(fallbackCursor, throwable);
                        throw throwable;
                    }
                }
                ResourceUtils.closeFinally(fallbackCursor, null);
            }

            if (apkFile == null) {
                return false;
            }

            // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
            // covers apkFile, and that is not caught here.
            String authority = context.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(context, authority, apkFile);
            Intent install = new Intent("android.intent.action.INSTALL_PACKAGE");
            install.setDataAndType(uri, "application/vnd.android.package-archive");

            ContentResolver contentResolver = context.getContentResolver();
            // The same Uri is also set as ClipData so FLAG_GRANT_READ_URI_PERMISSION reaches it
            // through the clip as well as through the data field.
            ClipData clipData = ClipData.newUri(contentResolver, "VL VPN update", uri);
            install.setClipData(clipData);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Holds either Boolean.TRUE or a Failure wrapping what startActivity threw.
            Object result;
            try {
                context.startActivity(install);
                result = Boolean.TRUE;
            } catch (Throwable throwable) {
                // Any throwable, e.g. ActivityNotFoundException when nothing handles the install
                // action, is wrapped instead of propagating.
                result = ThrowableUtil.wrapFailure(throwable);
            }

            // A non-null failure is logged with the download id and replaced by false, so the cast
            // below only ever sees a Boolean.
            Throwable failure = Failure.exceptionOrNull(result);
            if (failure != null) {
                Log.w("SOLVINIX/ApkDownload", "failed to launch installer for download [" + downloadId + "]", failure);
                result = Boolean.FALSE;
            }

            return (Boolean) result;
        } else {
            ResourceUtils.closeFinally(cursor, null);
            return false;
        }
    }
}
