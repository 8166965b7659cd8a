/*
 * Adds an action to Kubernetes pod entries that loads the pod's YAML through a kubectl context
 * view, opens it as an editable file, and applies the edited text back once the user confirms. The
 * provider supplies the label, icon, id and applicable store class. createAction builds an
 * EditPodAction bound to the pod's entry reference. Its executeImpl first resolves a shell session
 * by walking from the pod to its cluster, the cluster's command store and that store's host.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;

import java.util.UUID;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class EditPodProvider implements HubLeafProvider<K8sPodStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<K8sPodStore> store) {
        return EditPodAction.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<K8sPodStore> store) {
        return AppI18n.observable("editPod");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<K8sPodStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-progress-wrench");
    }

    @Override
    public Class<K8sPodStore> getApplicableClass() {
        return K8sPodStore.class;
    }

    @Override
    public String getId() {
        return "editK8sPod";
    }

    @SuperBuilder
    @Jacksonized
    public static class EditPodAction extends StoreAction<K8sPodStore> {

        /**
         * Reports true because the action applies changed YAML to the cluster.
         */
        @Override
        public boolean isMutation() {
            return true;
        }

        @Override
        public void executeImpl() throws Exception {
            var pod = ref.getStore().<K8sPodStore>asNeeded();
            // The shell comes from the host of the cluster's command store; getOrStartSession
            // reuses a running session or opens one, so later view calls run on that host.
            var shell = pod.getCluster()
                    .<K8sClusterStore>getStore()
                    .getCmd()
                    .<K8sCmdStore>getStore()
                    .getHost()
                    .<ShellStore>getStore()
                    .getOrStartSession();
            var view = pod.getCluster().<K8sClusterStore>getStore().commandView(shell);
            // The initial YAML is read once, before the editor opens, so the file shows the pod's
            // state at that moment.
            var initial = view.getPodYaml(pod.getPodName());
            // The file name is the entry's display name plus ".yml", and a fresh random UUID is
            // passed for each run. The callback receives the edited text.
            FileOpener.openString(ref.get().getName() + ".yml", UUID.randomUUID(), initial, edited -> {
                // Declining the dialog returns without touching the cluster, so the edit is
                // discarded.
                var confirm = AppDialog.confirm("k8sEditPod");
                if (!confirm) {
                    return;
                }

                // A failed apply is handed to the error event handler inside the callback rather
                // than thrown from it.
                try {
                    view.applyPodYaml(edited);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            });
        }
    }
}
