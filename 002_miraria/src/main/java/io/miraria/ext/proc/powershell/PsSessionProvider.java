/*
 * Connects PowerShell remote sessions to the store hub. It builds the creation dialog, the default
 * store, search terms, badges and summary text, all by reading a PsSessionStore. The dialog edits
 * local JavaFX properties copied from the current store (gateway, computer name, identity). Its
 * bind lambda builds a new store from them and writes it into the shared store property.
 * Summaries, badges and search terms each pair the credential's fixed username, when there is one,
 * with the connection method's summary.
 */
package io.miraria.ext.proc.powershell;

import io.miraria.app.hub.creation.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.entry.StoreEntryWrapper;
import io.miraria.app.hub.list.StoreViewState;
import io.miraria.app.hub.section.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.store.DataStore;
import io.miraria.app.store.DataStoreCreationCategory;
import io.miraria.app.store.ShellStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.ShellStoreProvider;
import io.miraria.ext.proc.DataStoreChooser;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public class PsSessionProvider implements ShellStoreProvider {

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
        // Search terms are the connection summary, for example a host name or VM id, plus the
        // fixed username only when the identity has one. With no fixed username the list holds
        // only the connection summary.
        var s = store.<PsSessionStore>asNeeded();
        var terms = new ArrayList<String>();
        terms.add(s.getConnectionMethod().toSummary());
        s.getCredentialUser().getFixedUsername().ifPresent(terms::add);
        return terms;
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
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The store property must already hold a PsSessionStore, because this cast fails on any
        // other store type. Every field below starts from that store's values.
        var s = (PsSessionStore) store.getValue();
        var gateway = new SimpleObjectProperty<>(s.getGateway());
        // Only a ComputerName method fills this field. Another method is kept by bind while this
        // field stays empty.
        var computerName = new SimpleObjectProperty<>(
                s.getConnectionMethod() instanceof PsSessionStore.ComputerName c
                        ? c.getComputerName()
                        : null);
        // The identity tab writes into this property, and the bind lambda reads it back when it
        // builds the new store.
        var identity = new SimpleObjectProperty<>(s.getIdentity());
        var identityTab = new IdentityChoiceBuilder(
                        identity,
                        model.getSyncable(),
                        true,
                        true,
                        true,
                        false,
                        false,
                        "credentialUser",
                        "credentialPassword")
                .build();
        return new OptionsBuilder()
                .name("computerName")
                .description("pssComputerNameDescription")
                .addString(computerName)
                .nonNull()
                .sub(identityTab, identity)
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                gateway,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        gateway)
                .bind(
                        () -> {
                            // If the field is empty and the old store had no method at all, this
                            // builds ComputerName(null), which ComputerName.checkComplete then
                            // rejects. Typing a name while the old method is a VmId replaces it
                            // with a ComputerName.
                            return PsSessionStore.builder()
                                    .gateway(gateway.get())
                                    .connectionMethod(computerName.getValue() == null
                                                    && s.getConnectionMethod() != null
                                                    && !(s.getConnectionMethod()
                                                            instanceof PsSessionStore.ComputerName)
                                            ? s.getConnectionMethod()
                                            : new PsSessionStore.ComputerName(
                                                    computerName.getValue()))
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // A missing fixed username becomes null here, so the auth badge gets no user name. The
        // connection-type badge always shows the method summary.
        var store = section.getEntry().<PsSessionStore>getStore();
        return StoreEntryInformation.of(
                StoreEntryBadge.ofAuth(
                        store.getCredentialUser().getFixedUsername().orElse(null)),
                StoreEntryBadge.ofConnectionType(
                        store.getConnectionMethod().toSummary()));
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        var store = w.getEntry().getStore().<PsSessionStore>asNeeded();
        // With no fixed username the user part becomes "?". For example, VmId "vm1" with no fixed
        // username gives "?@vm1".
        return store.getCredentialUser().getFixedUsername().orElse("?") + "@"
                + store.getConnectionMethod().toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:powershell_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The connection method is left unset, so checkComplete fails until the user fills it in.
        // The gateway default is picked only from ShellStore entries in the given category.
        return PsSessionStore.builder()
                .identity(IdentityValue.ofCategory(category))
                .gateway(DataStoreChooser.chooseDefault(category, s -> s instanceof ShellStore))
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
