package app.vpn;

import app.coroutines.SuspendBlock;
import app.update.ThrowableUtil;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine block that runs CarrierUpdatePlugin.measureTcpLatency for one MethodChannel call and
 * replies with its result. The constructor captures the reply callback, the plugin and the token,
 * offset, size and total arguments; create copies them into a new job bound to a new continuation.
 * invokeSuspend makes the call and sends either success with the returned value or a
 * TCP_LATENCY_FAILED error carrying the throwable's message.
 */
public final class TcpLatencyJob extends SuspendBlock implements Function2<Object, Object, Object> {
    public final int offset;
    public final int size;
    public final MethodChannel.Result callback;
    public final CarrierUpdatePlugin stage;
    public final String token;
    public final int total;

    /**
     * Arguments are stored in order: str as token, i as offset, i2 as size, i3 as total;
     * measureTcpLatency receives them in that same order.
     */
    public TcpLatencyJob(MethodChannel.Result resultCallback, CarrierUpdatePlugin carrierUpdatePlugin, String str, int i, int i2, int i3, Continuation taskContinuation) {
        super(2, taskContinuation);
        this.callback = resultCallback;
        this.stage = carrierUpdatePlugin;
        this.token = str;
        this.offset = i;
        this.size = i2;
        this.total = i3;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ThrowableUtil.throwOnFailure(obj);
        MethodChannel.Result resultCallback = this.callback;
        CarrierUpdatePlugin carrierUpdatePlugin = this.stage;
        String str = this.token;
        int i = this.offset;
        int i2 = this.size;
        int i3 = this.total;
        try {
            // Any throwable from the measurement, or from success itself, is caught below and
            // reported as an error.
            resultCallback.success(carrierUpdatePlugin.measureTcpLatency(str, i, i2, i3));
        } catch (Throwable th) {
            ThrowableUtil.wrapFailure(th);
            resultCallback.error("TCP_LATENCY_FAILED", th.getMessage(), null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invocation starts from a fresh copy bound to the new continuation.
        return ((TcpLatencyJob) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation taskContinuation, Object obj) {
        MethodChannel.Result resultCallback = this.callback;
        String str = this.token;
        int i = this.offset;
        return new TcpLatencyJob(resultCallback, this.stage, str, i, this.size, this.total, taskContinuation);
    }
}
