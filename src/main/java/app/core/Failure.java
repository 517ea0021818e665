package app.core;

/**
 * The result of a call that threw: holds the throwable in place of a value.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    // The throwable of a failed result, or null for any other value.
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
