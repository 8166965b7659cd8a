/*
 * Adds a hub action on SSH config stores that moves identities written inline in each host child
 * out into standalone stored identity entries, then points the children at those entries. The
 * action opens a shell on the config's host, or on the local machine, and refreshes the children.
 * It then collects each inline identity under a name: the key file's file name when the identity
 * uses a key file, otherwise the child's name. Each collected identity is added to storage if not
 * already present. A second pass replaces each matching child's inline identity with a reference
 * to the stored entry, and a notification appears only when at least one identity was new.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.identity.IdentityStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.time.Duration;
import java.util.HashMap;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshConfigIdentityExtractProvider implements HubLeafProvider<SshConfigStore> {
    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshConfigStore> store) {
        return SshConfigIdentityExtractAction.builder().ref(store).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshConfigStore> store) {
        return AppI18n.observable("extractReusableIdentities");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshConfigStore> store) {
        return new LabelGraphic.IconGraphic("mdi2a-account-arrow-left");
    }

    @Override
    public Class<SshConfigStore> getApplicableClass() {
        return SshConfigStore.class;
    }

    @Override
    public String getId() {
        return "extractSshConfigIdentities";
    }

    @SuperBuilder
    @Jacksonized
    public static class SshConfigIdentityExtractAction extends StoreAction<SshConfigStore> {

        @Override
        public void executeImpl() throws Exception {
            // The session is needed so key file paths can be turned into absolute paths on the
            // machine that holds the config; a null host means the local machine.
            DataStoreEntryRef<ShellStore> store = ref.getStore().getHost() != null ? ref.getStore().getHost().asNeeded() : DataStorage.get().local().ref();
            var sc = store.getStore().getOrStartSession();
            // Children are refreshed before both passes below read them.
            DataStorage.get().refreshChildren(ref.get());

            // Keyed by extracted name, so two children whose key files share a file name, or whose
            // names collide, end up as one entry and the later child wins.
            var keys = new HashMap<String, IdentityValue>();
            for (var child : DataStorage.get().getStoreChildren(ref.get())) {
                var childNative = child.getStore().<SshConfigFileHostStore>asNeeded();
                var iv = childNative.getIdentity();
                // A missing identity or the explicit none value leaves nothing to extract.
                if (iv == null || IdentityValue.none().equals(iv)) {
                    continue;
                }

                // Only identities held inline are extracted; any other kind is left as it is.
                if (!iv.isInPlace()) {
                    continue;
                }

                var keyFile = iv.unwrap().getSshIdentity();
                String extractedName;
                if (keyFile instanceof KeyFileStrategy kf) {
                    // For example, a key file resolving to /home/u/.ssh/work_key gives the entry
                    // name work_key.
                    extractedName = kf.getFile().toAbsoluteFilePath(sc).getFileName();
                } else {
                    extractedName = child.getName();
                }

                keys.put(extractedName, iv);
            }

            var shouldShow = false;
            // The second pass finds entries by looking up each child's current identity here, so
            // matching depends on IdentityValue equality.
            var existingMap = new HashMap<IdentityValue, DataStoreEntryRef<IdentityStore>>();
            for (var key : keys.entrySet()) {
                IdentityStore identityStore = key.getValue().unwrap();
                var existing =
                        DataStorage.get().getStoreEntryIfPresent(identityStore, false);
                // Only an identity with no stored entry yet triggers the notification; identities
                // that are already stored are reused without one.
                if (existing.isEmpty()) {
                    shouldShow = true;
                }
                var foundOrAdded = DataStorage.get().addStoreIfNotPresent(key.getKey(), identityStore);
                existingMap.put(key.getValue(), foundOrAdded.ref());
            }

            for (var child : DataStorage.get().getStoreChildren(ref.get())) {
                var childNative = child.getStore().<SshConfigFileHostStore>asNeeded();
                // Children whose identity was not collected, or was dropped by a name collision
                // above, find nothing here and stay unchanged.
                var entry = existingMap.get(childNative.getIdentity());
                if (entry == null) {
                    continue;
                }

                var ref = IdentityValue.Ref.builder().ref(entry).build();
                // Skips the write when the child already holds this exact reference.
                if (ref.equals(childNative.getIdentity())) {
                    continue;
                }

                var newStore = childNative.toBuilder().identity(ref).build();
                DataStorage.get().updateEntryStore(child, newStore);
            }

            if (shouldShow) {
                StoreViewState.get().selectCategoryIntoViewIfNeeded(StoreViewState.get().getAllIdentitiesCategory());
                AppLayoutModel.get()
                        .showQueueEntry(
                                AppLayoutModel.QueueEntry.ofNotification(
                                        "identitiesAdded", "mdi2a-account-arrow-left"),
                                Duration.ofSeconds(15),
                                true);
            }
        }
    }
}
