/*
 * Immutable pairing of a display label, used for search matching, and a value.
 */
package app.ui;

public final class TextItem {
    public final String label;
    public final String value;

    public TextItem(final String label, final String value) {
        this.label = label;
        this.value = value;
    }
}
