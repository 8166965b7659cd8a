/*
 * Registers VMware virtual machines as store entries and supplies their list behaviour and edit
 * dialog. Each method casts the entry's store to VmwareVmStore. Visibility and icon come from the
 * linked installation, and the summary comes from the VM's effective IP. The dialog copies the
 * store's fields into JavaFX properties and lays them out through the inherited buildOptions. It
 * then binds a builder that assembles a new VmwareVmStore from those properties back into the
 * given store property.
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

public final class VmwareProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    /**
     * A VM is listed when it is running, or when the installation's state allows non-running VMs;
     * Boolean.TRUE.equals treats a null running flag as not running.
     */
    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var s = w.getEntry().getStore().asNeeded();
        var vm = (VmwareVmStore) s;
        return Boolean.TRUE.equals(vm.getState().getRunning())
                || vm.getInstall()
                        .getStore()
                        .getState()
                        .isShowNonRunning();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var sc = (VmwareVmStore) store.getStore().asNeeded();
        return sc.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var vm = (VmwareVmStore) store.getValue();
        var customIp = new SimpleObjectProperty<>(vm.getCustomIp());
        // A null dontUseGateway or forwardX11 opens as an unchecked toggle, so the rebuilt store
        // gets false instead of null.
        var dontUseGateway = new SimpleBooleanProperty(vm.getDontUseGateway() != null ? vm.getDontUseGateway() : false);
        var port = new SimpleObjectProperty<>(vm.getPort());
        var identity = new SimpleObjectProperty<>(vm.getIdentity());
        var forwardX11 = new SimpleBooleanProperty(vm.getForwardX11() != null ? vm.getForwardX11() : false);
        var additionalOptions = new SimpleStringProperty(vm.getAdditionalOptions());
        // The property holds only the retrieval strategy unwrapped from its EncryptedValue; the
        // wrapper is rebuilt when the dialog is bound.
        var encryptionPassword = new SimpleObjectProperty<>(
                vm.getEncryptionPassword() != null ? vm.getEncryptionPassword().getValue() : null);
        var useGui = new SimpleBooleanProperty(vm.isUseGui());

        var encryptionPasswordChoice = OptionsChoiceBuilder.builder()
                .allowNull(false)
                .property(encryptionPassword)
                .customConfiguration(
                        SecretStrategyChoiceConfig.builder().allowNone(true).build())
                .available(SecretRetrievalStrategy.getSubclasses())
                .build()
                .build();

        var options = new OptionsBuilder()
                .name("vm")
                .description("vmDescription")
                .addStaticString(vm.getDefinitionFile())
                .sub(IdentityChoiceBuilder.ssh(identity, true), identity);
        // The callback appends the two VMware-only rows, the encryption password choice and the
        // GUI toggle, to the rows built by the base class.
        buildOptions(options, port, customIp, dontUseGateway, forwardX11, additionalOptions, o -> {
            o.name("vmwareEncryptionPassword")
                    .description("vmwareEncryptionPasswordDescription")
                    .sub(encryptionPasswordChoice, encryptionPassword)
                    .name("vmwareGui")
                    .description("vmwareGuiDescription")
                    .addToggle(useGui);
        });
        options.bind(
                () -> {
                    // install, name and definitionFile are copied unchanged from the edited store,
                    // so the dialog cannot point the VM at another installation or file.
                    return VmwareVmStore.builder()
                            .install(vm.getInstall())
                            .name(vm.getName())
                            .definitionFile(vm.getDefinitionFile())
                            .encryptionPassword(
                                    vm.getEncryptionPassword() != null
                                            ? vm.getEncryptionPassword().withValue(encryptionPassword.getValue())
                                            : EncryptedValue.of(encryptionPassword.getValue()))
                            .useGui(useGui.get())
                            .customIp(customIp.getValue())
                            .port(port.getValue())
                            .identity(identity.getValue())
                            .forwardX11(forwardX11.getValue())
                            .additionalOptions(additionalOptions.getValue())
                            .dontUseGateway(dontUseGateway.get())
                            .build();
                },
                store);
        var args = options.buildDialog();
        return args;
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var vm = (VmwareVmStore) wrapper.getEntry().getStore().asNeeded();
        var ip = vm.getEffectiveIp();
        return ip != null ? "IP " + ip : null;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store or a VM without an installation has no icon; otherwise the icon follows the
        // installation type.
        if (store == null) {
            return null;
        }

        var machine = (VmwareVmStore) store.asNeeded();
        if (machine.getInstall() == null) {
            return null;
        }

        var sc = machine.getInstall().getStore().getInstallationType();
        return sc.getIconFileName();
    }

    @Override
    public String getId() {
        return "vmwareMachine";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareVmStore.class);
    }
}
