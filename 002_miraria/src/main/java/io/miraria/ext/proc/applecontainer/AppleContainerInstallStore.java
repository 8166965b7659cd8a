/*
 * Represents an Apple container installation reached through a host shell store, with that
 * installation's containers and machines as its fixed children. listChildren checks that the CLI
 * is available, refreshes the stored version, and then has the command view build child entries
 * that refer back to this install. The state keeps the detected version and a showNonRunning flag
 * that enableShowAll switches on.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.Validators;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("appleContainerInstall")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class AppleContainerInstallStore
        implements FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<AppleContainerInstallStore.AppleContainerInstallState> {

    private final DataStoreEntryRef<ShellStore> host;

    public AppleContainerInstallStore(DataStoreEntryRef<ShellStore> host) {
        this.host = host;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The checks run in order: host is non-null, host holds a ShellStore, and the host entry
        // is itself complete.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    /**
     * getVersion also starts the container system. A version that is not detected is stored as
     * null and replaces any earlier value, while toBuilder keeps the other state fields.
     */
    private void updateState() throws Exception {
        var sc = getHost().getStore().getOrStartSession();
        var version = new AppleContainerCommandView(sc).getVersion();
        setState(getState().toBuilder()
                .version(version.orElse(null))
                .build());
    }

    @Override
    public void enableShowAll() {
        setState(getState().toBuilder().showNonRunning(true).build());
    }

    @SuppressWarnings("removal")
    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sc = getHost().getStore().getOrStartSession();
        var view = new AppleContainerCommandView(sc);
        // The support check comes first because updateState and listStores both issue container
        // commands on the same session.
        CommandSupport.isSupported(() -> view.isSupported(), "Apple container CLI client", host.get());

        updateState();

        // getSelfEntry().ref() gives every child entry a reference back to this install's entry.
        return view.listStores(getSelfEntry().ref());
    }

    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static final class AppleContainerInstallState extends DataStoreState {

        /**
         * Null until updateState finds a version, and reset to null whenever detection fails.
         */
        private final String version;
        /**
         * Only switched on in this store, by enableShowAll.
         */
        private final boolean showNonRunning;
    }
}
