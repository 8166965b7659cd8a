/*
 * Says whether access to a stored item is per user or shared through the vault encryption. Merging
 * yields per user when either side is per user, and a null other returns this scope unchanged.
 */
package io.miraria.app.storage;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class DataStoreAccessScope {

    boolean perUser;

    public static DataStoreAccessScope encryption() {
        return new DataStoreAccessScope(false);
    }

    public static DataStoreAccessScope user() {
        return new DataStoreAccessScope(true);
    }

    public DataStoreAccessScope merge(DataStoreAccessScope other) {
        if (other == null) {
            return this;
        }

        return perUser || other.perUser ? user() : encryption();
    }
}
