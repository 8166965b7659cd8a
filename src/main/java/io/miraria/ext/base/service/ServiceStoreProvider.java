package io.miraria.ext.base.service;

import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.Hyperlinks;
import io.miraria.core.FailableRunnable;

import java.util.List;

/**
 * The services of a connection, for example the published ports of a container: the session toggle tunnels a
 * service's port to this machine where it needs that, and launching one opens its address.
 */
public final class ServiceStoreProvider implements SingletonSessionStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.TUNNEL;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            if (!(entry.getStore() instanceof AbstractServiceStore service)) {
                return;
            }

            service.startSessionIfNeeded();
            Hyperlinks.open(service.getOpenTargetUrl());
        };
    }

    @Override
    public String getId() {
        return "service";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CustomServiceStore.class, MappedServiceStore.class, FixedServiceStore.class, FixedServiceGroupStore.class);
    }
}
