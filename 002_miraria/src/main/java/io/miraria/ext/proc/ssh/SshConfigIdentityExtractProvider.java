/*
 * Adds a hub action on SSH config stores that turns the inline identities of their child host
 * entries into standalone identity stores, then points the children at those stores. The action
 * works in three passes. First it refreshes the children and collects each child's in-place
 * identity with a suggested name. Next it adds one identity store per collected value unless one
 * is already present. Last it rewrites each child whose identity maps to a stored entry so that
 * the child holds a reference instead. The map from original identity value to stored reference
 * links the last two passes.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
import io.miraria.ext.base.identity.IdentityStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshConfigIdentityExtractProvider implements HubLeafProvider<SshConnectionStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshConnectionStore> ref) {
        return SshConfigIdentityExtractAction.builder().ref(ref).build();
    }

    @Override
    public String getId() {
        return "extractSshConfigIdentities";
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public Class<SshConnectionStore> getApplicableClass() {
        return SshConnectionStore.class;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshConnectionStore> store) {
        return AppI18n.observable("extractReusableIdentities");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshConnectionStore> store) {
        return new LabelGraphic.IconGraphic("mdi2a-account-arrow-left");
    }

    @SuperBuilder
    @Jacksonized
    public static class SshConfigIdentityExtractAction extends StoreAction<SshConnectionStore> {

        @Override
        public void executeImpl() throws Exception {
            // Without a host the config lives on the local machine, so the local shell store is
            // used to resolve key file paths.
            DataStoreEntryRef<ShellStore> host = ref.getStore().getHost() != null
                    ? ref.getStore().getHost().asNeeded()
                    : DataStorage.get().local().ref();
            // The session is opened up front because key file paths below are turned into absolute
            // paths against this shell.
            var sc = host.getStore().getOrStartSession();
            // Refreshing first means the loop works on the current list of host entries.
            DataStorage.get().refreshChildren(ref.get());
            var namesAndIds = new ArrayList<Map.Entry<String, IdentityValue>>();
            for (var c : DataStorage.get().getStoreChildren(ref.get())) {
                WebtopMobileConnect store = c.getStore().asNeeded();
                var identity = store.getIdentity();
                if (identity == null) {
                    continue;
                }

                if (IdentityValue.none().equals(identity)) {
                    continue;
                }

                // Missing, none and not-in-place identities are all skipped, so only inline
                // identities are extracted.
                if (!identity.isInPlace()) {
                    continue;
                }

                var strat = identity.unwrap().getSshIdentity();
                var defaultName = c.getName();
                // A key file identity is named after its file, e.g. a child named web using a key
                // file work_key gets the name work_key; other strategies keep the child's name.
                if (strat instanceof KeyFileStrategy keyFileStrategy) {
                    defaultName =
                            keyFileStrategy.getFile().toAbsoluteFilePath(sc).getFileName();
                }

                namesAndIds.add(new AbstractMap.SimpleEntry<>(defaultName, identity));
            }

            var shownInfoPopup = false;
            // Add each extracted identity as its own store unless it already exists
            var identityToNewRef = new HashMap<IdentityValue, DataStoreEntryRef<IdentityStore>>();
            for (var pair : namesAndIds) {
                var identity = pair.getValue().unwrap();
                // The lookup happens before adding only to learn whether something new will be
                // created, which decides the notification at the end.
                var found = DataStorage.get().getStoreEntryIfPresent(identity, false);
                if (found.isEmpty()) {
                    shownInfoPopup = true;
                }

                // Children with equal identities resolve to the same stored entry, so each
                // distinct identity is stored once.
                var newEntry = DataStorage.get().addStoreIfNotPresent(pair.getKey(), identity);
                // Keyed by the value as the children hold it, so the next loop can find each
                // child's entry from its current identity.
                identityToNewRef.put(pair.getValue(), newEntry.ref());
            }

            // Point the children to the stored identities
            for (var c : DataStorage.get().getStoreChildren(ref.get())) {
                WebtopMobileConnect store = c.getStore().asNeeded();
                // Children whose identity was not extracted have no mapping and are left
                // unchanged.
                var newRef = identityToNewRef.get(store.getIdentity());
                if (newRef == null) {
                    continue;
                }

                var newRefId = IdentityValue.Ref.builder().ref(newRef).build();
                // The store is not rewritten when the child already holds this exact reference.
                if (newRefId.equals(store.getIdentity())) {
                    continue;
                }

                var s = store.toBuilder().identity(newRefId).build();
                DataStorage.get().updateEntryStore(c, s);
            }

            // The all-identities category and a 15 second notification appear only when at least
            // one identity was not in storage before this run.
            if (shownInfoPopup) {
                StoreViewState.get()
                        .selectCategoryIntoViewIfNeeded(StoreViewState.get().getAllIdentitiesCategory());
                AppLayoutModel.get()
                        .showQueueEntry(
                                AppLayoutModel.QueueEntry.ofNotification("identitiesAdded", "mdi2a-account-arrow-left"),
                                Duration.ofSeconds(15),
                                true);
            }
        }
    }
}
