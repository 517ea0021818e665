/*
 * Converts between thrown exceptions and Failure values: wrapFailure boxes a non-null throwable so
 * a result slot can hold it, and throwOnFailure rethrows the stored exception only when its
 * argument is a Failure.
 */
package app.update;

import app.checks.Checks;
import app.core.Failure;

public abstract class ThrowableUtil {
    public static final Failure wrapFailure(Throwable t) {
        Checks.checkNotNullParameter(t, "exception");
        return new Failure(t);
    }

    public static final void throwOnFailure(Object result) {
        if (result instanceof Failure) {
            // sneakyThrow throws itself, so this throw only satisfies the compiler.
            throw ThrowableUtil.<RuntimeException>sneakyThrow(((Failure) result).exception);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
