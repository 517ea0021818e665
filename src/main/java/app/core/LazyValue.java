package app.core;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * A value built by its provider on first use, once, and kept.
 */
public final class LazyValue {
    private final Lazy lazy;

    public LazyValue(Function0 provider) {
        this.lazy = LazyKt.lazy(provider);
    }

    public Object getValue() { return lazy.getValue(); }
}
