package io.miraria.app.ext;

import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
public abstract class DataStoreState {

    protected DataStoreState() {}

    protected static <T> T useNewer(T older, T newer) {
        return newer != null ? newer : older;
    }

    public abstract DataStoreState mergeCopy(DataStoreState newer);
}
