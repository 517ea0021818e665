package app.vpn;

import app.channel.ResultCallback;
import app.continuation.TaskContinuation;
import app.core.UnitValue;
import app.coroutines.SuspendBlock;
import app.functions.BinaryFunction;
import app.scope.TaskScope;
import app.suspend.SuspendState;
import app.update.ThrowableUtil;

/**
 * Coroutine block that runs measureTcpLatency with the stored token and numbers and passes the
 * result to the callback.
 */
public final class ExportStageJob extends SuspendBlock implements BinaryFunction {
    public final int offset;
    public final int size;
    public final ResultCallback callback;
    public final CarrierUpdatePlugin stage;
    public final String token;
    public final int total;

    public ExportStageJob(ResultCallback resultCallback, CarrierUpdatePlugin carrierUpdatePlugin, String str, int i, int i2, int i3, TaskContinuation taskContinuation) {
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
        SuspendState suspendState = SuspendState.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown before any measurement starts.
        ThrowableUtil.throwOnFailure(obj);
        ResultCallback resultCallback = this.callback;
        CarrierUpdatePlugin carrierUpdatePlugin = this.stage;
        String str = this.token;
        int i = this.offset;
        int i2 = this.size;
        int i3 = this.total;
        try {
            resultCallback.success(CarrierUpdatePlugin.measureTcpLatency(carrierUpdatePlugin, str, i, i2, i3));
        } catch (Throwable th) {
            ThrowableUtil.wrapFailure(th);
        }
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh copy tied to the given continuation and runs it at once; the
        // scope argument is not used.
        return ((ExportStageJob) create((TaskContinuation) obj2, (TaskScope) obj)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final TaskContinuation create(TaskContinuation taskContinuation, Object obj) {
        ResultCallback resultCallback = this.callback;
        String str = this.token;
        int i = this.offset;
        // The copy takes over every field, so every run uses the same arguments.
        return new ExportStageJob(resultCallback, this.stage, str, i, this.size, this.total, taskContinuation);
    }
}
