/*
 * Adds an "add cluster" action to kubectl command store entries. Running it opens the store
 * creation dialog in the cluster category, prefilled with a new cluster store that points at this
 * command store.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class K8sAddClusterProvider implements HubLeafProvider<K8sCmdStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<K8sCmdStore> store) {
        return AddClusterAction.builder().ref(store).build();
    }

    /**
     * Returns true, so the action is flagged as a major one for this entry.
     */
    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<K8sCmdStore> store) {
        return AppI18n.observable("addCluster");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<K8sCmdStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<K8sCmdStore> getApplicableClass() {
        return K8sCmdStore.class;
    }

    /**
     * Registers the serialized type name "k8sAddCluster" for this action.
     */
    @SuperBuilder
    @Jacksonized
    @JsonTypeName("k8sAddCluster")
    public static class AddClusterAction extends StoreAction<K8sCmdStore> {

        @Override
        public void executeImpl() {
            // Only cmd is set. Context, namespace and config file start as null, and checkComplete
            // rejects a null contextName, so the dialog must supply it.
            var cluster = K8sClusterStore.builder().cmd(ref).build();
            // The callback ignores the created store.
            StoreCreationDialog.showCreation(cluster, DataStoreCreationCategory.CLUSTER, s -> {}, true);
        }
    }
}
