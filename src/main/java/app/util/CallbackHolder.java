package app.util;

/** Carries the object that a main-thread task works on (MainThreadTask 15: the keyboard service). */
public final class CallbackHolder {
    public final Object target;

    public CallbackHolder(Object target) {
        this.target = target;
    }
}
