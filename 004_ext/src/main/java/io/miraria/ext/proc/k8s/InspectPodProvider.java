/*
 * Adds a read-only action to Kubernetes pod entries that shows the pod's describe output. The
 * provider supplies the label, icon, id and store class, and createAction binds an
 * InspectPodAction to the pod reference. executeImpl resolves a shell on the host of the cluster's
 * command store, builds the cluster's context view on it, and opens the result as a read-only
 * string.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class InspectPodProvider implements HubLeafProvider<K8sPodStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<K8sPodStore> store) {
        return InspectPodAction.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<K8sPodStore> store) {
        return AppI18n.observable("inspectPod");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<K8sPodStore> store) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<K8sPodStore> getApplicableClass() {
        return K8sPodStore.class;
    }

    @Override
    public String getId() {
        return "inspectK8sPod";
    }

    @SuperBuilder
    @Jacksonized
    public static class InspectPodAction extends StoreAction<K8sPodStore> {
        @Override
        public void executeImpl() throws Exception {
            var pod = ref.<K8sPodStore>getStore();
            // The same store chain as the edit action leads to the host shell, and
            // getOrStartSession reuses or starts its session.
            var shell = pod.getCluster()
                    .<K8sClusterStore>getStore()
                    .getCmd()
                    .<K8sCmdStore>getStore()
                    .getHost()
                    .<ShellStore>getStore()
                    .getOrStartSession();
            var view = pod.getCluster().<K8sClusterStore>getStore().commandView(shell);
            // The pod name selects the pod inside the context and namespace held by the cluster
            // store.
            var content = view.describePod(pod.getPodName());
            FileOpener.openReadOnlyString(content);
        }
    }
}
