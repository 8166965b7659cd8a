/*
 * Registers the "k8sCmd" store type, a kubectl command bound to a shell host. Entries are nested
 * under their host, reuse the cluster icon, require the kubectl webtop app only on the local
 * machine and show the kubectl version as a badge.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.webtop.WebtopApp;

import java.util.List;

public final class K8sCmdProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "k8sCmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sCmdStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:k8sCluster_icon.svg";
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        var k8sCmdStore = store.getStore().<K8sCmdStore>asNeeded();
        return k8sCmdStore.getHost();
    }

    @Override
    public WebtopApp getRequiredWebtopApp(DataStoreEntry entry) {
        var store = entry.getStore().<K8sCmdStore>asNeeded();
        // Compares the host's entry with the local-machine entry; any other host gets null instead
        // of an app.
        if (DataStorage.get().local().equals(store.getHost().get())) {
            return WebtopApp.KUBECTL;
        } else {
            return null;
        }
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = section.getEntry().getStore().<K8sCmdStore>asNeeded();
        var state = store.getState();
        // The version comes from state that K8sCmdStore.listChildren fills in after querying
        // kubectl.
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.getK8sVersion()));
    }
}
