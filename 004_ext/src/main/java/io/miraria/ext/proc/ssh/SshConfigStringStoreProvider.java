/*
 * Provides the creation and edit dialog, summary, icon and default for stores built from inline
 * SSH config text. The dialog copies each field of the current store into its own property. It
 * then lays out the text area, a read-only label for the chosen host, the gateway chooser, the
 * identity choice and the advanced toggles. On each edit it builds a new store from all of those
 * properties. The default store uses the local entry as gateway and the category's identity, and
 * has no content.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshConfigStringStoreProvider extends SshStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CUSTOM;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var config = (SshConfigStringStore) p.getValue();

        var gate = new SimpleObjectProperty<>(config.getGateway());
        var content = new SimpleStringProperty(config.getContent());
        var identity = new SimpleObjectProperty<>(config.getIdentity());
        // A null Boolean becomes false, so the toggle starts off.
        var dontInteractWithSystem =
                new SimpleBooleanProperty(config.getDontInteractWithSystem() != null && config.getDontInteractWithSystem());
        var jumpServer = new SimpleBooleanProperty(config.getJumpServer() != null && config.getJumpServer());

        // These toggles are built separately and attached through subAdvanced further down.
        var advanced = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractWithSystem);

        // Depends only on p and reads the content of the current store. It shows the first entry's
        // name when the text has more than one entry. It gives null for a single entry, a parse
        // failure or a missing store, and null hides the row below.
        StringBinding selected = Bindings.createStringBinding(
                () -> {
                    var current = (SshConfigStringStore) p.getValue();
                    if (current == null) {
                        return null;
                    }

                    try {
                        var parsed = SshConfig.parse(current.getContent());
                        if (parsed.getConfigEntries().size() > 1) {
                            var first = parsed.getConfigEntries().getFirst();
                            return first.getName();
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        return null;
                    }
                },
                p);

        var sec = new OptionsBuilder()
                .name("sshConfigStringContent")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_CUSTOM)
                .addComp(
                        new IntegratedTextAreaComp(
                                        content,
                                        false,
                                        "config",
                                        new ReadOnlyStringWrapper(null))
                                .apply(struc -> {
                                    struc.getTextArea()
                                            .setPromptText(
                                                    "User myusername\rHostName localhost\rPort 22\r...\rOption1 Value1\rOption2 Value2\r");
                                    // Seven rows are shown by default.
                                    struc.getTextArea().setPrefRowCount(7);
                                }),
                        content)
                .nonNull()
                .nameAndDescription("sshConfigStringSelected")
                .documentationLink(DocumentationLink.SSH_CUSTOM_ORDER)
                .addStaticString(selected)
                .hide(selected.isNull())
                .name("gateway")
                .description("gatewayDescription")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.HOST,
                                store,
                                gate,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gate)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(identity, false), identity)
                .subAdvanced(advanced)
                .bind(
                        () -> {
                            // Each change builds a complete new store; both toggles are always
                            // written as non-null Booleans here.
                            return SshConfigStringStore.builder()
                                    .gateway(gate.get())
                                    .content(content.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteractWithSystem.get())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        p)
                .buildDialog();
        return sec;
    }

    @Override
    public String summaryString(StoreEntryWrapper wr) {
        // The summary text comes entirely from the store's toSummary.
        SshConfigStringStore s = wr.getEntry().getStore().asNeeded();
        return s.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // Content stays null, so checkComplete and the dialog's nonNull check fail until text is
        // entered.
        return SshConfigStringStore.builder()
                .gateway(DataStorage.get().local().ref())
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }

    @Override
    public String getId() {
        return "sshConfigString";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigStringStore.class);
    }
}
