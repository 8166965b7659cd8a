/*
 * Category settings in which null means unset. merge fills each unset field from the parent
 * separately: with its own `dontAllowScripts` true and the parent's `confirmAllModifications`
 * false, the result is true and false. A null parent returns this unchanged.
 */
package io.miraria.app.storage;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
public class DataStoreCategoryConfig {

    Boolean dontAllowScripts;
    Boolean confirmAllModifications;

    public static DataStoreCategoryConfig empty() {
        return builder().build();
    }

    public DataStoreCategoryConfig merge(DataStoreCategoryConfig parent) {
        if (parent == null) {
            return this;
        }

        return new DataStoreCategoryConfig(
                dontAllowScripts != null ? dontAllowScripts : parent.dontAllowScripts,
                confirmAllModifications != null ? confirmAllModifications : parent.confirmAllModifications);
    }
}
