/*
 * Registers the PowerShell session store type with the application: its id, icon, help link, HOST
 * creation category, search terms and summary text. guiDialog seeds properties for computer name,
 * gateway and identity from the current store. Its bound builder then creates a fresh
 * PsSessionStore from those properties and writes it into the given store property. defaultStore
 * supplies the starting value, with the local machine as gateway and an identity chosen for the
 * category.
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
        // asNeeded is followed by a cast to PsSessionStore; the cast holds because getStoreClasses
        // lists only that class.
        var s = (PsSessionStore) store.asNeeded();
        var list = new ArrayList<String>();
        // Search terms are the connection summary plus the username, but only when the username is
        // fixed.
        list.add(s.getConnectionMethod().toSummary());
        var cred = s.getCredentialUser();
        cred.getFixedUsername().ifPresent(list::add);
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
        var def = (PsSessionStore) store.getValue();
        var sshremote = new SimpleObjectProperty<>(def.getGateway());
        // The field is seeded only from a ComputerName method; a VmId store opens with an empty
        // name field.
        var name = new SimpleObjectProperty<>(
                def.getConnectionMethod() instanceof PsSessionStore.ComputerName e ? e.getComputerName() : null);

        var id = new SimpleObjectProperty<>(def.getIdentity());
        var identity = new IdentityChoiceBuilder(id, true, true, true, false, false, false, "credentialUser", "credentialPassword")
                        .build();

        var container = new OptionsBuilder()
                .name("computerName")
                .description("pssComputerNameDescription")
                .addString(name)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                entry,
                                sshremote,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        sshremote)
                .nonNull()
                .sub(identity, id)
                .bind(
                        () -> {
                            // An existing non-ComputerName method, such as a VmId, is kept only
                            // while the name field is empty. For example, opening a VmId store and
                            // leaving the field blank keeps the VmId, but typing srv01 replaces it
                            // with ComputerName "srv01". A store with no method and an empty field
                            // gets a ComputerName holding null.
                            return PsSessionStore.builder()
                                    .gateway(sshremote.get())
                                    .connectionMethod(name.getValue() == null
                                                    && def.getConnectionMethod() != null
                                                    && !(def.getConnectionMethod() instanceof PsSessionStore.ComputerName)
                                            ? def.getConnectionMethod()
                                            : new PsSessionStore.ComputerName(name.getValue()))
                                    .identity(id.getValue())
                                    .build();
                        },
                        store);
        return container.buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var psSessionStore = (PsSessionStore) wrapper.getEntry().getStore().asNeeded();
        // Produces text such as "admin@srv01", or "?@srv01" when the username is not fixed.
        return psSessionStore.getCredentialUser().getFixedUsername().orElse("?") + "@" + psSessionStore.getConnectionMethod().toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:powershell_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // No connection method is set here, so the dialog's builder supplies one later from the
        // name field.
        return PsSessionStore.builder()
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
        return List.of(PsSessionStore.class);
    }
}
