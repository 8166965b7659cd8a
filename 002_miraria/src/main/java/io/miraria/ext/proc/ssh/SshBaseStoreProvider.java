/*
 * Shared provider logic for SSH stores: the session toggle is offered only for stores with tunnels
 * or X11 forwarding, and search terms come from the host address. Each store-taking method casts
 * to SshBaseStore, so it expects only such stores.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class SshBaseStoreProvider implements SingletonSessionStoreProvider, ShellStoreProvider {

    /**
     * On Windows the toggle gets a spacer and a settings button that opens the "ssh" preferences
     * category; on other systems it is the bare toggle.
     */
    protected BaseRegionBuilder<?, ?> buildToggleComp(BooleanProperty boolVal) {
        return OsType.ofLocal() == OsType.WINDOWS ? new HorizontalComp(List.of(
            new ToggleSwitchComp(boolVal, null, null),
            RegionBuilder.hspacer(),
            new ButtonComp(null, new FontIcon("mdomz-settings"), () -> AppPrefs.get().selectCategory("ssh"))
                .padding(new Insets(7))
        )).apply(s -> s.setSpacing(10)) : new ToggleSwitchComp(boolVal, null, null);
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        var ssh = (SshBaseStore<?>) store.asNeeded();
        return ssh.hasTunnels() || ssh.hasX11Forward();
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        // While inactive, the toggle stays visible only for X11 forwarding, not for tunnels alone.
        var ssh = (SshBaseStore<?>) store.asNeeded();
        return ssh.hasX11Forward();
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Search terms are the values returned by the host address's getAvailable().
        var ssh = (SshBaseStore<?>) store.asNeeded();
        return ssh.getHostAddress().getAvailable();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }
}
