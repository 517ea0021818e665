package core;

/**
 * Kind of a service event. The binder sends it as its ordinal; an Alert carries
 * {"alert": ServiceAlert name, "message": text}.
 */
public enum EventType {
    Alert
}
