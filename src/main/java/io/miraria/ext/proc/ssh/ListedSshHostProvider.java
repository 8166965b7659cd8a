package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.process.SystemState;

import javafx.beans.property.BooleanProperty;

/**
 * The base of the providers of systems reached over SSH that another source lists, for example cloud servers: their
 * SSH options can be configured, and their rows add what their source tells of them.
 */
public abstract class ListedSshHostProvider extends SshBaseStoreProvider {

    public boolean canConfigure() {
        return true;
    }

    protected BaseRegionBuilder<?, ?> createForwardX11Comp(BooleanProperty forward) {
        return buildToggleComp(forward);
    }

    /**
     * What the system's source tells of it beside its state, for example a cloud server's type; the subclasses
     * append theirs to this.
     */
    public StoreEntryInformation buildAdditionalInformation(StoreSection section, SystemState state) {
        return StoreEntryInformation.of();
    }
}
