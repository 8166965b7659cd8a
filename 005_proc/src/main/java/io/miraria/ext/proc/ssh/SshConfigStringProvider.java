/*
 * Defines the creation dialog and display for a connection whose SSH options are typed in as raw
 * config text. The dialog copies each field of the current store into its own property; the
 * gateway choice drives which system the identity chooser works against. Any edit rebuilds a
 * complete new store from all properties and writes it into the caller's property. Defaults point
 * the gateway at the local machine with an identity taken from the category.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshConfigStringProvider extends AbstractStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CUSTOM;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var st = p.getValue().<SshConfigStringStore>asNeeded();
        // The gateway property seeds gatewayIdentity through the subscription below, which the
        // identity chooser uses to know where identities apply.
        var gateway = new SimpleObjectProperty<>(st.getGateway());
        var gatewayIdentity = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>();
        // JavaFX subscribe runs once at once with the current value and then on each change, so
        // gatewayIdentity is set before the dialog shows.
        gateway.subscribe(r -> {
            var val = r != null ? r.<ShellStore>getStore() : null;
            // A gateway that is a locally tunnelable tunnel store is replaced by the local machine
            // for identity lookup; every other value, null included, is passed through as is.
            if (val instanceof NetworkTunnelStore tunnelStore && tunnelStore.isLocallyTunnelable()) {
                gatewayIdentity.set(DataStorage.get().local().ref());
            } else {
                gatewayIdentity.set(r);
            }
        });
        var content = new SimpleStringProperty(st.getContent());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        // Stored Boolean flags may be null; both toggles treat null as off.
        var dontInteract = new SimpleBooleanProperty(
                st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var jumpServer = new SimpleBooleanProperty(st.getJumpServer() != null ? st.getJumpServer() : false);

        // The jump server and limited system toggles go in an advanced section rather than the
        // main form.
        var advanced = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .longDescription(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .longDescription(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract);

        return new OptionsBuilder()
                .name("sshConfigStringContent")
                .description("sshConfigStringContentDescription")
                .longDescription(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(content, false).apply(structure -> {
                            // The prompt example separates lines with carriage returns.
                            structure
                                    .getTextArea()
                                    .setPromptText(
                                            "User myusername\rHostName localhost\rPort 22\r...\rOption1 Value1\rOption2 Value2\r");
                            structure.getTextArea().setPrefRowCount(7);
                        }),
                        content)
                .nonNull()
                .name("gateway")
                .description("gatewayDescription")
                .longDescription(DocumentationLink.SSH_GATEWAYS)
                .addComp(
                        new StoreChoiceComp(
                                StoreChoiceComp.Mode.HOST,
                                store,
                                gateway,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(gatewayIdentity, identity, false), identity)
                .subAdvanced(advanced)
                .bind(
                        () -> {
                            // The bound store is rebuilt from all five properties on each change,
                            // so a field left out here would be lost on edit.
                            return SshConfigStringStore.builder()
                                    .gateway(gateway.get())
                                    .content(content.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        SshConfigStringStore st = wrapper.getEntry().getStore().asNeeded();
        return st.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores default to the local machine as gateway and an identity derived from the
        // category.
        return SshConfigStringStore.builder()
                .gateway(DataStorage.get().local().ref())
                .identity(IdentityValue.ofCategory(category))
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
