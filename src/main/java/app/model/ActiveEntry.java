/*
 * Named entry with a fixed required flag and an active flag that other threads may flip.
 */
package app.model;

public final class ActiveEntry {
    public volatile boolean active;
    public final String key;
    public final boolean required;

    public ActiveEntry(String name, boolean required) {
        this.key = name;
        this.required = required;
    }
}
