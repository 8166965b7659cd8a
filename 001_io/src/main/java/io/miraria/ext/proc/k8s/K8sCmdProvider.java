/*
 * Adds the "k8sCmd" store type, which wraps a kubectl command on a shell host, to the hub. Its row
 * shows reachable state as a status indicator and the reported Kubernetes version as its
 * information line. In the hub it sits under its host shell entry and is a group for the cluster
 * entries it lists. It uses the same icon file as the cluster type.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class K8sCmdProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "k8sCmd";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sCmdStore.class);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state is cast to K8sCmdStore.State. Reachable true maps to SUCCESS, false to
        // FAILURE, and null to OTHER.
        var map = BindingsHelper.map(wrapper.getPersistentState(), s -> {
            var state = ((K8sCmdStore.State) s);
            if (state.getReachable() != null) {
                return state.getReachable() ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE;
            } else {
                return SystemStateComp.State.OTHER;
            }
        });
        return new SystemStateComp(map);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A fixed name, so command entries share the cluster icon.
        return "proc:k8sCluster_icon.svg";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var cmd = store.getStore().<K8sCmdStore>asNeeded();
        // The parent is the shell entry that kubectl runs on, taken from the store's host
        // reference.
        return cmd.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), s -> {
            var state = ((K8sCmdStore.State) s);
            // A missing version yields a null information line. Otherwise the raw version string
            // is shown.
            if (state.getK8sVersion() == null) {
                return null;
            }
            return state.getK8sVersion();
        });
    }
}
