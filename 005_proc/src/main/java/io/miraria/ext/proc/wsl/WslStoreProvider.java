/*
 * Provider for single WSL distribution stores: search matches the distribution name, the entry is
 * displayed under the WslCmdStore that listed it, and the edit dialog lets only the identity
 * change.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class WslStoreProvider implements ShellStoreProvider {

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var p = store.<WslDistributionStore>asNeeded();
        return List.of(p.getDistribution());
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var p = store.getStore().<WslDistributionStore>asNeeded();
        // The host is the WslCmdStore entry that created this distribution in listChildren.
        return p.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        // Assumes the property holds a WslDistributionStore; the cast throws otherwise.
        var dd = (WslDistributionStore) property.getValue();
        // The identity choice edits this separate property, not the store itself.
        var identity = new SimpleObjectProperty<>(dd.getIdentity());
        var b = new OptionsBuilder()
                .sub(
                        IdentityChoiceBuilder.container(identity),
                        identity
                )
                .bind(
                        () -> {
                            // Each bind rebuilds the store with host and distribution copied
                            // unchanged from the dialog's starting value, so only the chosen
                            // identity differs.
                            return WslDistributionStore.builder()
                                    .host(dd.getHost())
                                    .distribution(dd.getDistribution())
                                    .identity(identity.get())
                                    .build();
                        },
                        property);
        return b.buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:wsl_icon.svg";
    }

    @Override
    public String getId() {
        return "wsl";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WslDistributionStore.class);
    }
}
