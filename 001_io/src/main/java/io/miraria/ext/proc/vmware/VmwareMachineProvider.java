/*
 * Plugs the vmwareMachine store kind into the UI layer. It decides when a machine entry is listed,
 * which installation entry it appears under, and what icon and one-line summary it shows. It also
 * builds the edit dialog: current store values are copied into JavaFX properties, option builders
 * edit those properties, and a bound supplier rebuilds a fresh VmwareMachineStore from them into
 * the passed property. Install, name and definition file are carried over unchanged, and the
 * definition file is only displayed.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class VmwareMachineProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var store = w.getEntry().getStore().asNeeded();
        var vm = (VmwareMachineStore) store;
        // An entry is listed when its running flag is exactly TRUE or when the owning
        // installation's state asks for non-running machines; a null running value counts as not
        // running.
        var showVm = Boolean.TRUE.equals(vm.getState().getRunning())
                || vm.getInstall().getStore().getState().isShowNonRunning();
        return showVm;
    }

    @Override
    public String getId() {
        return "vmwareMachine";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Machines are displayed under the installation entry they reference rather than under any
        // other parent.
        var extStore = (VmwareMachineStore) store.getStore().asNeeded();
        return extStore.getInstall().get();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareMachineStore.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        // The dialog edits the store held in property, not the store of the entry argument.
        var store2 = (VmwareMachineStore) property.getValue();
        var custom = new SimpleObjectProperty<>(store2.getCustomIp());
        // Null booleans from the store become false so the toggles start in a defined state.
        var dontUseGateway = new SimpleBooleanProperty(store2.getDontUseGateway() != null
                ? store2.getDontUseGateway()
                : false);
        var port = new SimpleObjectProperty<>(store2.getPort());
        var identity = new SimpleObjectProperty<>(store2.getIdentity());
        var x11 = new SimpleBooleanProperty(store2.getForwardX11() != null ? store2.getForwardX11() : false);
        var additionalOptions = new SimpleStringProperty(store2.getAdditionalOptions());
        // Only the inner retrieval strategy is edited here; the EncryptedValue wrapper is rebuilt
        // in the bind supplier.
        var encryptionPassword =
                new SimpleObjectProperty<>(store2.getEncryptionPassword() != null ? store2.getEncryptionPassword().getValue() : null);
        var useGui = new SimpleBooleanProperty(store2.isUseGui());

        var options = new OptionsBuilder();
        // Secret strategy picker for the encryption password, offering every
        // SecretRetrievalStrategy class plus a none option.
        var choice = OptionsChoiceBuilder.builder()
                .allowNull(false)
                .property(encryptionPassword)
                .customConfiguration(
                        SecretStrategyChoiceConfig.builder().allowNone(true).build())
                .available(SecretRetrievalStrategy.getClasses())
                .build()
                .build();

        options.name("vm")
                .description("vmDescription")
                .addStaticString(store2.getDefinitionFile());

        options.sub(IdentityChoiceBuilder.ssh(identity, true), identity);
        // The callback appends the VMware-specific encryption password picker and GUI toggle to
        // the shared VM options built by addVmOptions.
        addVmOptions(options, port, custom, dontUseGateway, x11, additionalOptions, o -> o.name(
                        "vmwareEncryptionPassword")
                .description("vmwareEncryptionPasswordDescription")
                .sub(choice, encryptionPassword)
                .name("vmwareGui")
                .description("vmwareGuiDescription")
                .addToggle(useGui));

        // The supplier builds a new store from the current property values. When the existing
        // store already had an encryption password, withValue keeps its wrapper and swaps the
        // strategy; otherwise a new EncryptedValue is created from the picked strategy.
        options.bind(
                () -> {
                    return VmwareMachineStore.builder()
                            .install(store2.getInstall())
                            .name(store2.getName())
                            .definitionFile(store2.getDefinitionFile())
                            .encryptionPassword(
                                    store2.getEncryptionPassword() != null ? store2.getEncryptionPassword().withValue(encryptionPassword.getValue()) : EncryptedValue.of(encryptionPassword.getValue()))
                            .useGui(useGui.get())
                            .customIp(custom.getValue())
                            .port(port.getValue())
                            .identity(identity.getValue())
                            .forwardX11(x11.getValue())
                            .additionalOptions(additionalOptions.getValue())
                            .dontUseGateway(dontUseGateway.get())
                            .build()                            ;
                },
                property);

        return options.buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var store = wrapper.getEntry().getStore().asNeeded();
        var vm = (VmwareMachineStore) store;
        var ip = vm.getEffectiveIp();
        if (ip != null) {
            return "IP " + ip;
        }

        return null;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        if (store == null) {
            return null;
        }

        var s = (VmwareMachineStore) store.asNeeded();
        // The icon follows the installation type of the referenced installation; a null store or
        // missing install yields null.
        if (s.getInstall() != null) {
            var iconName = s.getInstall().getStore().getInstallationType().getIconFileName();
            return iconName;
        }

        return null;
    }

}
