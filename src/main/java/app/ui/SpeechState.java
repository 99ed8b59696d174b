/*
 * Fixed set of speech interaction states, declared in ordinal order.
 */
package app.ui;

public enum SpeechState {
    READY,
    LISTENING,
    PROCESSING,
    RESULT,
    ERROR;
}
