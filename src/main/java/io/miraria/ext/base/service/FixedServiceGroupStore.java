/*
 * Immutable store, serialised as fixedServiceGroup, that only refers to the creator store owning a
 * group of services. It is complete when that parent is set and complete itself, and the parent is
 * its only dependency.
 */
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("fixedServiceGroup")
@Builder(toBuilder = true)
@Jacksonized
@Value
public class FixedServiceGroupStore implements DataStore {

    DataStoreEntryRef<? extends FixedServiceCreatorStore> parent;

    @Override
    public void checkComplete() throws Throwable {
        if (parent == null) {
            throw new ValidationException("Parent is not set");
        }
        parent.checkComplete();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return parent != null ? List.of(parent) : List.of();
    }
}
