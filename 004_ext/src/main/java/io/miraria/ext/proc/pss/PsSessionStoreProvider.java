/*
 * Describes PowerShell remoting session stores backed by WinRmSource to the host UI, covering
 * search terms, summary text, icon, default values and an edit dialog. The dialog seeds JavaFX
 * properties for computer name, gateway and identity from the current store. It binds them back to
 * the store property by building a fresh WinRmSource from their current values. The provider id
 * and its store class match the JSON type name declared on WinRmSource.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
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
import io.miraria.ext.base.store.ShellStoreProvider;
import io.miraria.ext.proc.pss.WinRmSource.WinRmHostConnection;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class PsSessionStoreProvider implements ShellStoreProvider {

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
        // The cast assumes the store is a WinRmSource; for host "srv01" with fixed user "admin"
        // the terms are the formatted host name followed by "admin", and with no fixed user only
        // the host term is added.
        var s = store.<WinRmSource>asNeeded();
        var l = new ArrayList<String>();
        l.add(s.getConnectionMethod().toSummary());
        var user = s.getCredentialUser();
        user.getFixedUsername().ifPresent(l::add);
        return l;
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
        // The dialog assumes the property already holds a WinRmSource, such as one built by
        // defaultStore.
        var store2 = (WinRmSource) store.getValue();
        var gateway = new SimpleObjectProperty<>(store2.getGateway());

        var conn = store2.getConnectionMethod();
        // Only a host-name connection pre-fills this field; for a VmId method it starts as null.
        var computerName = new SimpleObjectProperty<>(
                conn instanceof WinRmHostConnection o ? o.getComputerName() : null);

        var id = new SimpleObjectProperty<>(store2.getIdentity());
        // The identity sub-form edits the same id property that sub attaches below, so its changes
        // are visible to the bind supplier.
        var id2 = new IdentityChoiceBuilder(id, true, true, true, false, false, "credentialUser", "credentialPassword").build();

        return new OptionsBuilder()
                .name("computerName")
                .description("pssComputerNameDescription")
                .addString(computerName)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                entry,
                                gateway,
                                ShellStore.class,
                                r -> true,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .sub(id2, id)
                .bind(
                        () -> {
                            // Rebuilt from the current property values, so the store always ends
                            // up with a WinRmHostConnection, even if it was opened with a VmId
                            // method.
                            return WinRmSource.builder()
                                    .gateway(gateway.get())
                                    .connectionMethod(new WinRmHostConnection(computerName.getValue()))
                                    .identity(id.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper entry) {
        var store = entry.getEntry().getStore().<WinRmSource>asNeeded();
        // Falls back to "?" when no fixed username is set, giving for example "admin@srv01" or
        // "?@srv01".
        return store.getCredentialUser().getFixedUsername().orElse("?")
                + "@" + store.getConnectionMethod().toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:powershell_logo.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // The local machine is the initial gateway and the identity comes from the category;
        // connectionMethod stays null until the dialog supplies a computer name.
        return WinRmSource.builder()
                .gateway(DataStorage.get().local().ref())
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }

    @Override
    public String getId() {
        return "psSession";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WinRmSource.class);
    }
}
