package com.solvinix.client.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import androidx.test.platform.app.InstrumentationRegistry;
import com.solvinix.client.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Android's part around the app in Robolectric, for the README start and the tests.
 *
 * <p>Robolectric makes the Application from the manifest; {@link #launch()} then starts MainActivity.
 * Robolectric records the services that the app starts or binds without running them; {@link #pump()}
 * does what Android would: it creates each service once (Robolectric.buildService) from the first
 * intent that binds or starts it, gives each bound connection the service's binder, calls
 * onStartCommand for each start, then runs the main looper. Nothing more: no stop, unbind or destroy.
 *
 * <p>Use: {@code Host.launch()}; {@code Host.call(channel, method, arguments)} sends a Dart call and
 * waits for its reply; {@code Host.dart().listenFromDart(channel, sink)} listens to an event channel;
 * {@code Host.await(condition, ms)} pumps until the condition holds. Binds reach the host through the
 * shadow {@link Binds}, named in src/test/resources/robolectric.properties.
 */
public final class Host {
    /** Longer than the app's own 120 s VPN start timeout. */
    public static final long TIMEOUT_MS = 125_000;
    private static MainActivity activity;

    /** Starts MainActivity on a device that already holds the VPN consent, and runs its binds. */
    public static MainActivity launch() {
        ShadowVpnService.setPrepareResult(null);
        // As on Android, unbinding calls no onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump();
        return activity;
    }

    public static DartExecutor dart() {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Sends a Dart-side call and waits (up to TIMEOUT_MS) for its reply; see Reply.done. */
    public static Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart().invokeFromDart(channel, method, arguments, reply);
        await(() -> reply.done, TIMEOUT_MS);
        return reply;
    }

    /** Pumps, letting real and main-looper time pass together, until done holds or timeoutMs passes. */
    public static boolean await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the recorded binds and starts, then the main looper. */
    public static void pump() {
        Binds binds = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        while (!binds.pending.isEmpty()) {
            Map.Entry<Intent, ServiceConnection> bind = binds.pending.remove(0);
            Intent intent = bind.getKey();
            Service service = binds.service(intent);
            IBinder binder = binds.binders.computeIfAbsent(new Intent.FilterComparison(intent), k -> service.onBind(intent));
            bind.getValue().onServiceConnected(intent.getComponent(), binder);
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            binds.service(intent).onStartCommand(intent, 0, ++binds.startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Dart side's view of one reply. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;
        public Object details;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    /**
     * Robolectric's Instrumentation shadow, except that a bind is kept for {@link #pump()} instead of
     * being answered with no binder. A bind whose binder a test set through
     * ShadowApplication.setComponentNameAndServiceForBindService... goes the Robolectric way.
     */
    @Implements(Instrumentation.class)
    public static class Binds extends ShadowInstrumentation {
        final List<Map.Entry<Intent, ServiceConnection>> pending = new ArrayList<>();
        final Map<String, Service> services = new HashMap<>();
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        int startId;

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (getServiceConnectionDataWrapper(intent).binderForBindService != null) {
                return super.bindService(intent, connection, flags);
            }
            pending.add(Map.entry(intent, connection));
            return true;
        }

        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            return bindService(intent, connection, flags);
        }

        Service service(Intent intent) {
            return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
