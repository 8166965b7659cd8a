/*
 * Supplies the creation and edit dialog for Teleport node stores, together with their help link,
 * icon and provider id. Cluster, proxy and host are shown as fixed strings, and only the identity
 * can be edited. The bound supplier rebuilds the node from the original store's fields plus the
 * chosen identity.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public class TshNodeStoreProvider implements ShellStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TELEPORT;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The install reference is returned as the display parent; asNeeded lets the store be
        // treated as a node store here.
        TshNodeStore storex = store.getStore().asNeeded();
        return storex.getInstall();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The cast assumes the property already holds a node store, and its values are read once,
        // when the dialog is built.
        TshNodeStore c = ((TshNodeStore) store.getValue());
        // Seeded with the current identity; the choice builder writes the user's selection back
        // into this property.
        var idProp = new SimpleObjectProperty<>(c.getIdentity());
        var id = new IdentityChoiceBuilder(
                        idProp,
                        model.getSyncable(),
                        true,
                        true,
                        false,
                        false,
                        false,
                        "tailscaleUsername",
                        "tailscalePassword")
                .build();

        // The three static rows are not editable, so the only input is the identity section added
        // with sub.
        var content = new OptionsBuilder()
                .nameAndDescription("teleportCluster")
                .addStaticString(c.getCluster())
                .nameAndDescription("teleportProxy")
                .addStaticString(c.getProxy())
                .nameAndDescription("teleportHost")
                .addStaticString(c.getName())
                .sub(id)
                .bind(
                        () -> {
                            // Each rebuild copies install, cluster, proxy and name from the
                            // original store c, so only the identity can change between the old
                            // store and the new one.
                            return TshNodeStore.builder()
                                    .install(c.getInstall())
                                    .cluster(c.getCluster())
                                    .proxy(c.getProxy())
                                    .name(c.getName())
                                    .identity(idProp.get())
                                    .build();
                        },
                        store)
                .buildDialog();
        return content;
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
