/*
 * Registers the tshNode store type, places nodes under their install entry and builds their edit
 * dialog. The dialog shows cluster, proxy and host as fixed text and lets only the identity
 * change. On bind it rebuilds a TshNodeStore from the original fields plus the chosen identity and
 * writes it into the given property.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class TshNodeStoreProvider implements ShellStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TELEPORT;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Nodes are shown under the install entry they reference.
        TshNodeStore s = store.getStore().asNeeded();
        return s.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var s = (TshNodeStore) p.getValue();

        // The identity chooser edits this property, which starts from the current identity and is
        // read back when the dialog binds.
        var id = new SimpleObjectProperty<>(s.getIdentity());
        var identity = new IdentityChoiceBuilder(id, true, true, false, false, false, "tailscaleUsername", "tailscalePassword")
                .build();

        return new OptionsBuilder()
                .nameAndDescription("teleportCluster")
                .addStaticString(s.getCluster())
                .nameAndDescription("teleportProxy")
                .addStaticString(s.getProxy())
                .nameAndDescription("teleportHost")
                .addStaticString(s.getName())
                .sub(identity)
                .bind(() -> {
                    // Cluster, proxy, name and install come from the store captured when the
                    // dialog opened, so only the identity can differ from it.
                    return TshNodeStore.builder()
                            .install(s.getInstall())
                            .cluster(s.getCluster())
                            .proxy(s.getProxy())
                            .name(s.getName())
                            .identity(id.get())
                            .build();
                }, p)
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
