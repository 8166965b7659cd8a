/*
 * Base provider for SSH store types. It builds the toggle control for sessions, uses a store's
 * tunnels and X11 forwarding to decide whether a session toggle applies, supplies host address
 * values as search terms, and files the stores under host creation. Every store-based method casts
 * the store to SshBaseStore, so passing any other store type throws a ClassCastException.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class SshStoreProvider implements SingletonSessionStoreProvider, ShellStoreProvider {

    protected BaseRegionBuilder<?, ?> createToggleRegion(BooleanProperty toggle) {
        // On Windows, the toggle gets a settings button that opens the ssh preferences category,
        // with a spacing of 10 between them; on other systems only the switch is shown.
        var comp = OsType.ofLocal() == OsType.WINDOWS
                ? new HorizontalComp(List.of(
                        new ToggleSwitchComp(toggle, null, null),
                        RegionBuilder.hspacer(),
                        new ButtonComp(null, new FontIcon("mdomz-settings"), () -> AppPrefs.get().selectCategory("ssh"))
                                .padding(new Insets(7))))
                        .apply(struc -> struc.setSpacing(10))
                : new ToggleSwitchComp(toggle, null, null);
        return comp;
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        var ssh = (SshBaseStore<?>) store.asNeeded();
        // A session is offered only when the store forwards tunnels or X11.
        return ssh.hasTunnels() || ssh.hasX11Forward();
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        var ssh = (SshBaseStore<?>) store.asNeeded();
        // The toggle stays visible while inactive only for stores with X11 forwarding, not for
        // stores that only have tunnels.
        return ssh.hasX11Forward();
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        return ShellStoreProvider.super.stateDisplay(wrapper);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var ssh = (SshBaseStore<?>) store.asNeeded();
        // Every available address of the host becomes a search term.
        return ssh.getHostAddress().getAvailable();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }
}
