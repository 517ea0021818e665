package app.update;

import kotlin.io.CloseableKt;

import java.io.Closeable;

public final class ResourceUtils {
    // Closes a resource that may be null; a close failure is added to the pending throwable.
    public static void closeFinally(Closeable resource, Throwable cause) { CloseableKt.closeFinally(resource, cause); }
}
