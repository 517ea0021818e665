/*
 * Builds a Kotlin Lazy for a LazyThreadSafetyMode by switching on its ordinal: 0 (SYNCHRONIZED)
 * uses LazyKt.lazy's default locking form, 1 the PUBLICATION form, and 2 an unsynchronized
 * UnsafeLazyImpl. The initializer runs only on first access; a null mode fails the parameter
 * check.
 */
package app.update;

import app.checks.Checks;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.UnsafeLazyImpl;
import kotlin.jvm.functions.Function0;

public abstract class ModeFactory {
    public static Lazy create(LazyThreadSafetyMode mode, Function0 initializer) {
        Checks.checkNotNullParameter(mode, "mode");
        switch (mode.ordinal()) {
            case 0:
                return LazyKt.lazy(initializer);
            case 1:
                return LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, initializer);
            case 2:
                return new UnsafeLazyImpl(initializer);
            default:
                // Reached only if the enum gains constants beyond the three handled above.
                throw new NoWhenBranchMatchedException();
        }
    }
}
