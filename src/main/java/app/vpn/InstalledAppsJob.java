/*
 * Coroutine block that answers one MethodChannel call with the list of installed apps. It asks the
 * package manager for all packages, including uninstalled ones still retained, with their
 * requested permissions, drops this app, and keeps those requesting INTERNET plus the platform
 * package "android". Each kept package becomes an AppItem of package name, label and system flag;
 * the list is sorted, encoded with CarrierUpdatePlugin.encoder and sent through success, while any
 * throwable is reported as an INSTALLED_PACKAGES_FAILED error.
 */
package app.vpn;

import app.checks.Checks;
import app.collections.ArrayUtils;
import app.coroutines.SuspendBlock;
import app.sorting.IndexedComparator;
import app.update.AppContextHolder;
import app.update.ThrowableUtil;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InstalledAppsJob extends SuspendBlock implements Function2<Object, Object, Object> {
    /**
     * Passed on to every copy made in create, so each run answers the same pending call.
     */
    public final MethodChannel.Result callback;

    public InstalledAppsJob(MethodChannel.Result resultCallback, Continuation taskContinuation) {
        super(2, taskContinuation);
        this.callback = resultCallback;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ThrowableUtil.throwOnFailure(obj);
        MethodChannel.Result resultCallback = this.callback;
        try {
            List<PackageInfo> installedPackages;
            // GET_PERMISSIONS fills requestedPermissions, which the filter below needs; without it
            // that array would be null and only "android" would pass.
            int flags = PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES;
            // API 33 added the PackageInfoFlags overload; the int overload serves older releases.
            if (Build.VERSION.SDK_INT >= 33) {
                installedPackages = AppContextHolder.getPackageManager().getInstalledPackages(PackageManager.PackageInfoFlags.of(flags));
            } else {
                installedPackages = AppContextHolder.getPackageManager().getInstalledPackages(flags);
            }
            Checks.checkNotNull(installedPackages);
            ArrayList arrayList = new ArrayList();
            for (PackageInfo info : installedPackages) {
                // The app's own package is left out of the list.
                if (!Checks.areEqual(info.packageName, AppContextHolder.getContext().getPackageName())) {
                    // only apps that request network access, plus the system package
                    String[] strArr = info.requestedPermissions;
                    if (strArr != null && ArrayUtils.contains(strArr, "android.permission.INTERNET") || Checks.areEqual(info.packageName, "android")) {
                        String str = info.packageName;
                        Checks.checkNotNullValue(str, "packageName");
                        ApplicationInfo applicationInfo = info.applicationInfo;
                        // With no applicationInfo the label becomes the text "null", since
                        // String.valueOf turns a null reference into that string.
                        String str2 = String.valueOf(applicationInfo != null ? applicationInfo.loadLabel(AppContextHolder.getPackageManager()) : null);
                        ApplicationInfo applicationInfo2 = info.applicationInfo;
                        // The system flag is false when applicationInfo is missing.
                        arrayList.add(new CarrierUpdatePlugin.AppItem(str, str2, applicationInfo2 != null && (applicationInfo2.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
                    }
                }
            }
            // Sorting only matters for two or more items; smaller lists go out as built.
            if (arrayList.size() > 1) {
                IndexedComparator indexedComparator = new IndexedComparator(3);
                if (arrayList.size() > 1) {
                    Collections.sort(arrayList, indexedComparator);
                }
            }
            resultCallback.success(CarrierUpdatePlugin.encoder.encode(arrayList));
        } catch (Throwable th) {
            // Any failure is wrapped and answered as an error.
            ThrowableUtil.wrapFailure(th);
            // The error carries the throwable's message, which may be null.
            resultCallback.error("INSTALLED_PACKAGES_FAILED", th.getMessage(), null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh job for the given scope and runs it straight away with Unit as
        // the resume value.
        return ((InstalledAppsJob) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation taskContinuation, Object obj) {
        return new InstalledAppsJob(this.callback, taskContinuation);
    }
}
