/*
 * Immutable title and subtitle that the model list adapter binds into a header row.
 */
package app.model;

/** Section header row model. */
public final class SectionHeader {
    public final String title;
    public final String subtitle;

    public SectionHeader(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
