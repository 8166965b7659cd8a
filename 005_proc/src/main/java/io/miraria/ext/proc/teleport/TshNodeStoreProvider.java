/*
 * Registers the tshNode store type with its icon, help link and edit dialog. A node is displayed
 * under the installation entry it references. The dialog shows cluster, proxy and host as fixed
 * text and lets only the identity change. Binding rebuilds a new TshNodeStore from the original
 * values plus the chosen identity.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public class TshNodeStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TELEPORT;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // Resolves the node's install reference, so the node is displayed beneath its installation
        // entry.
        return entry.getStore().<TshNodeStore>asNeeded().getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        TshNodeStore value = (TshNodeStore) store.getValue();
        // The identity is edited through this property, which starts from the current identity;
        // the bind supplier reads it back with key.get().
        var key = new SimpleObjectProperty<>(value.getIdentity());
        var identityBuilder =
                new IdentityChoiceBuilder(null, key, true, true, false, false, false, "tailscaleUsername", "tailscalePassword")
                        .build();

        return new OptionsBuilder()
                .nameAndDescription("teleportCluster")
                .addStaticString(value.getCluster())
                .nameAndDescription("teleportProxy")
                .addStaticString(value.getProxy())
                .nameAndDescription("teleportHost")
                .addStaticString(value.getName())
                .sub(identityBuilder)
                .bind(
                        () -> {
                            // Each rebuild copies install, cluster, proxy and name from the store
                            // value captured when the dialog opened, so identity is the only field
                            // the dialog can change.
                            return TshNodeStore.builder()
                                    .install(value.getInstall())
                                    .cluster(value.getCluster())
                                    .proxy(value.getProxy())
                                    .name(value.getName())
                                    .identity(key.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:teleport_icon.png";
    }

    @Override
    public String getId() {
        return "tshNode";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TshNodeStore.class);
    }
}
