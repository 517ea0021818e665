package app.relay;

/**
 * Receives each value that an observer hands on.
 */
public interface ValueRelay {
    void post(Object value);
}
