/*
 * Thread-safe map of entries by key.
 */
package app.model;

import java.util.concurrent.ConcurrentHashMap;

public final class EntryRegistry {
    public final ConcurrentHashMap<String, ActiveEntry> entries;

    public EntryRegistry(int kind) {
        switch (kind) {
            case 1:
                this.entries = new ConcurrentHashMap();
                new ThreadLocal();
                return;
            default:
                this.entries = new ConcurrentHashMap();
                return;
        }
    }

    /**
     * Removes only while the key still maps to this same instance (ActiveEntry keeps identity
     * equality). A newer entry stored under the same name is left in place and false is returned.
     */
    public boolean removeEntry(ActiveEntry requirement) {
        return this.entries.remove(requirement.key, requirement);
    }
}
