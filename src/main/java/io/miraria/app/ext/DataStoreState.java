/*
 * Base for cached store state. mergeCopy takes the newer state by default, and useNewer is the
 * per-field rule that subclasses use when they merge.
 */
package io.miraria.app.ext;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
public abstract class DataStoreState {

    protected static <T> T useNewer(T older, T newer) {
        // For example, useNewer("a", null) gives "a" and useNewer("a", "b") gives "b".
        return newer != null ? newer : older;
    }

    public DataStoreState mergeCopy(DataStoreState newer) {
        return newer;
    }

    @SuppressWarnings("unchecked")
    public <DS extends DataStoreState> DS asNeeded() {
        return (DS) this;
    }
}
