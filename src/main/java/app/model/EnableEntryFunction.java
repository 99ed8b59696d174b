/*
 * Remapping function for a map's compute: marks the existing entry active and keeps it mapped. A
 * null entry stays absent.
 */
package app.model;

import java.util.function.BiFunction;

public final class EnableEntryFunction implements BiFunction {
    @Override
    public final Object apply(Object key, Object value) {
        String holdId = (String) key;
        ActiveEntry model = (ActiveEntry) value;
        if (model != null) {
            model.active = true;
        }
        return model;
    }
}
