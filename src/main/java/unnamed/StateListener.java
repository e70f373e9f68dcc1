package unnamed;

/**
 * Told of a state change; SdkContext passes Boolean.TRUE when the app goes to the background and
 * Boolean.FALSE when it returns to the foreground.
 */
public interface StateListener {
    void onStateChanged(Object state);
}
