/*
 * Describes how PowerShell session connections appear and are edited in the store catalog. It
 * supplies search terms, a summary line, an icon and a default store for new entries. Its edit
 * dialog keeps one property each for computer name, gateway and identity, seeded from the current
 * store. Whenever any of them changes, it rebuilds a new PowerShellStore into the shared store
 * property.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.comp.base.OptionsComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.SimpleValidator;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class PowerShellStoreProvider implements ShellStoreProvider {
    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PSSESSION;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // The searchable terms are the connection method's summary, plus the username only when
        // the credential user has a fixed one.
        var s = store.<PowerShellStore>asNeeded();
        var list = new ArrayList<String>();
        list.add(s.getConnectionMethod().toSummary());
        s.getCredentialUser().getFixedUsername().ifPresent(list::add);
        return list;
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var validator = new SimpleValidator();

        // The dialog seeds its properties from the store it is given, so the cast expects that
        // property to hold a PowerShellStore.
        var s = (PowerShellStore) store.getValue();
        var gatewayProperty = new SimpleObjectProperty<>(s.getGateway());
        // Only a ComputerNameMethod has a computer name to pre-fill; for any other method the
        // field starts empty and the validator then needs user input.
        var targetName = new SimpleObjectProperty<>(s.getConnectionMethod() instanceof PowerShellStore.ComputerNameMethod computerNameMethod ? computerNameMethod.getComputerName() : null);
        var identityValue = new SimpleObjectProperty<>(s.getIdentity());
        // The identity sub-form writes into identityValue, the same property the bind lambda
        // reads, so identity edits reach the rebuilt store.
        var identity = new IdentityChoiceBuilder(null, identityValue, true, true, true, false, false, "credentialUser", "credentialPassword").build();

        var layout = new OptionsBuilder()
                .name("computerName")
                .description("pssComputerNameDescription")
                .addString(targetName, false)
                .nonNull(validator)
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                entry,
                                gatewayProperty,
                                ShellStore.class,
                                n -> true,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gatewayProperty)
                .nonNull()
                .sub(identity, identityValue)
                .bind(
                        () -> {
                            // Each rebuild creates a fresh store whose connection method is always
                            // a ComputerNameMethod, whatever method the edited store had before.
                            return PowerShellStore.builder()
                                    .gateway(gatewayProperty.get())
                                    .connectionMethod(new PowerShellStore.ComputerNameMethod(targetName.getValue()))
                                    .identity(identityValue.getValue())
                                    .build();
                        },
                        store)
                .buildComp();

        // The validator goes with the layout, so the dialog can check the non-null rule on the
        // computer name.
        return new GuiDialog(layout, validator);
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var s = wrapper.getEntry().getStore().<PowerShellStore>asNeeded();
        // When no fixed username exists, the summary starts with "?", e.g. "?@" followed by the
        // method summary.
        var user = s.getCredentialUser().getFixedUsername().orElse("?");
        return user + "@" + s.getConnectionMethod().toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:powershell_logo.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New entries tunnel through the local machine and take their identity from the target
        // category; no connection method is set here.
        return PowerShellStore.builder()
                .gateway(DataStorage.get().local().ref())
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getId() {
        return "psSession";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(PowerShellStore.class);
    }
}
