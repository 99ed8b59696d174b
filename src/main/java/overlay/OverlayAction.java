package overlay;

/** What an action chip of the dictation bubble (or the bubble's accessibility action) does. */
public enum OverlayAction {
    /** Ends the recording; the transcript is then inserted. */
    STOP,
    /** Drops the dictation. */
    CANCEL,
    /** Opens the app's settings. */
    OPEN_SETTINGS
}
