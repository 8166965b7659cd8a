/*
 * Store state that adds a version string to the common state fields.
 */
package io.miraria.app.store;

import io.miraria.app.ext.DataStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VersionStoreState extends DataStoreState {

    private final String version;

    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        if (!(newer instanceof VersionStoreState v)) {
            return this;
        }

        // Only another VersionStoreState is merged, otherwise this state is returned unchanged;
        // toBuilder copies every field and replaces just the version chosen by useNewer.
        return toBuilder().version(useNewer(version, v.getVersion())).build();
    }
}
