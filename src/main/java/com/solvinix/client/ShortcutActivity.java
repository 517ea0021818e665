/*
 * Serves as an entry point that either builds a launcher shortcut or toggles the core service.
 * Launched with ACTION_CREATE_SHORTCUT, it returns a result intent for a shortcut that reopens
 * this activity with ACTION_MAIN. Any other launch resolves a service intent, binds to it and
 * waits for a status. The listener broadcasts SERVICE_CLOSE when the service reports Started or
 * launches a resolved intent when it reports Stopped, then finishes. The connection uses this
 * activity as both context and listener and is unbound in onDestroy.
 */
package com.solvinix.client;

import app.update.AppContextHolder;
import app.update.PermissionChecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import app.vpn.ShortcutHelper;
import app.vpn.dns.CoreServiceConnection;
import app.vpn.dns.ResolveIntentContinuation;
import app.vpn.dns.ServiceEventListener;
import app.vpn.dns.StartCoreContinuation;

import app.checks.Checks;

import app.status.ServiceStatus;
import core.EventType;

import shortcuts.ShortcutExtras;

import concurrent.BlockingRunner;

public final class ShortcutActivity extends Activity implements ServiceEventListener {

    /**
     * Held as a field so the connection bound in toggleCoreService is the same one unbound in
     * onDestroy.
     */
    public final CoreServiceConnection serviceConnection = new CoreServiceConnection(this, this, false);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Checks.areEqual(getIntent().getAction(), Intent.ACTION_CREATE_SHORTCUT)) {
            Intent shortcut = new Intent(this, ShortcutActivity.class);
            shortcut.setAction(Intent.ACTION_MAIN);
            createShortcut(new Intent[]{ shortcut });
        } else {
            toggleCoreService();
        }
        // Sends the task to the back at once, so the activity does not stay in front while the
        // bind or the result completes.
        moveTaskToBack(true);
    }

    @Override
    public final void onDestroy() {
        serviceConnection.unbind();
        super.onDestroy();
    }

    private void toggleCoreService() {
        // Blocks the calling thread until StartCoreContinuation yields the intent, since the bind
        // below needs it.
        Intent svc = (Intent) BlockingRunner.runBlocking((scope, completion) -> new StartCoreContinuation(serviceConnection).run(completion));
        serviceConnection.context.bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d("ServiceConnection", "request connect");

        // ShortcutManager exists from API 25, so older devices skip the usage report.
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager sm = getSystemService(ShortcutManager.class);
            if (sm != null) {
                ShortcutHelper.reportToggleUsed(sm);
            }
        }
    }

    private void createShortcut(Intent[] intents) {
        IconCompat icon = IconCompat.createWithResource(getResources(), getPackageName(), R.drawable.ic_menu);
        String title = getString(R.string.toggle_core_service);
        // Both checks throw before anything is built, so an empty label or an empty intent array
        // never reaches the launcher.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        if (intents.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }

        Intent resultIntent = null;
        // On API 26 and later the result intent comes from ShortcutManager; below that it stays
        // null and a plain Intent is used.
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager sm = getSystemService(ShortcutManager.class);
            ShortcutHelper.noOp();
            ShortcutInfo.Builder infoB = ShortcutHelper.createBuilder(this, "toggle");
            infoB.setShortLabel(title).setIntents(intents);
            ShortcutHelper.setIcon(infoB, icon.toIcon(this));
            if (!TextUtils.isEmpty(null)) {
                ShortcutHelper.clearLongLabel(infoB);
            }
            if (!TextUtils.isEmpty(null)) {
                ShortcutHelper.clearDisabledMessage(infoB);
            }
            ShortcutHelper.resetRank(infoB);
            // API 29 has setLongLived; earlier releases record the same false flag in the
            // persistable extras under "extraLongLived".
            if (Build.VERSION.SDK_INT >= 29) {
                infoB.setLongLived(false);
            } else {
                PersistableBundle persistableExtras = new PersistableBundle();
                persistableExtras.putBoolean("extraLongLived", false);
                ShortcutHelper.setExtras(infoB, persistableExtras);
            }
            if (Build.VERSION.SDK_INT >= 33) {
                ShortcutExtras.apply(infoB);
            }
            resultIntent = sm.createShortcutResultIntent(infoB.build());
        }

        if (resultIntent == null) resultIntent = new Intent();

        // The last intent in the array is the one launched, and these legacy extras are added on
        // every API level, on top of what ShortcutManager put in.
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intents[intents.length - 1])
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, title.toString());

        // A resource icon stores its name as "pkg:type/name". For example "pkg:drawable/icon"
        // splits into package "pkg", type "drawable" and name "icon". That name is looked up
        // again, and mInt1 is updated if the id differs.
        // Only bitmap, resource and adaptive bitmap icons fit the legacy extras. Any other type
        // throws.
        icon.addToShortcutIntent(resultIntent, null, this);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public final void onStatusChanged(ServiceStatus status) {
        switch (status) {
            case Started:
                // setPackage limits the broadcast to receivers in this app's own package.
                AppContextHolder.getContext().sendBroadcast(new Intent("com.solvinix.app.SERVICE_CLOSE").setPackage(AppContextHolder.getContext().getPackageName()));
                break;
            case Stopped:
                // Blocks until the continuation resolves the intent that is launched next.
                Intent svc = (Intent) BlockingRunner.runBlocking(new ResolveIntentContinuation(2, null));
                PermissionChecker.launchIntent(AppContextHolder.getContext(), svc);
                break;
            default:
                break;
        }
        // Runs for every status, including ones that match neither case, so the first status
        // received ends the activity.
        finish();
    }

    @Override
    public final void onEvent(EventType type, String jsonObject) {
    }

}
