/*
 * Coroutine block that returns an Intent for the service class that AppPrefs selects, built on the
 * application context, without suspending. invoke makes a fresh copy bound to the given
 * continuation and runs it at once. The body never reads kind, so every kind yields the same
 * intent.
 */
package app.vpn.dns;

import android.content.Intent;

import app.coroutines.SuspendBlock;
import app.update.AppContextHolder;
import app.update.ThrowableUtil;
import app.vpn.AppPrefs;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine block that yields an intent; kind 2 is the one that starts the selected service.
 */
public final class ResolveIntentContinuation extends SuspendBlock implements Function2<Object, Object, Object> {
    public final int kind;

    public ResolveIntentContinuation(int kind, Continuation continuation) {
        super(2, continuation);
        this.kind = kind;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ThrowableUtil.throwOnFailure(obj);
        return new Intent(AppContextHolder.getContext(), AppPrefs.getServiceClass());
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ResolveIntentContinuation) create((Continuation) obj2, obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        // Only kind carries over; the value argument is dropped.
        return new ResolveIntentContinuation(this.kind, continuation);
    }
}
