/*
 * Provides shared behavior for SSH store providers. Methods that receive a store cast it to
 * SshBaseStore and read its flags, so they accept only SSH stores. A session is offered when a
 * store has tunnels or X11 forwarding, and jump servers are labeled "Jump". On Windows the session
 * toggle also gets a button that opens the ssh preference category.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.ToggleSwitchComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SystemState;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class SshStoreProvider implements SingletonSessionStoreProvider, ShellStoreProvider {

    protected Comp<?> createToggleComp(BooleanProperty property) {
        Comp<?> comp = new ToggleSwitchComp(property, null, null);
        // On Windows, a spacer pushes the settings button to the far side of the toggle. The
        // button is padded by 7, grows only vertically, and the row has a spacing of 10.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            comp = new HorizontalComp(List.of(
                            comp,
                            Comp.hspacer(),
                            new ButtonComp(
                                            null,
                                            new FontIcon("mdomz-settings"),
                                            () -> {
                                                AppPrefs.get().selectCategory("ssh");
                                            })
                                    .padding(new Insets(7))
                                    .grow(false, true)))
                    .apply(struc -> struc.get().setSpacing(10));
        }
        return comp;
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        // The cast throws ClassCastException if the store is not an SshBaseStore.
        var sshStore = (SshBaseStore<?>) store.asNeeded();
        return sshStore.hasTunnels() || sshStore.hasX11Forward();
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        var sshStore = (SshBaseStore<?>) store.asNeeded();
        // Only X11-forwarding stores show the toggle while no session is active; stores that only
        // have tunnels do not.
        return sshStore.hasX11Forward();
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return ShellStoreProvider.super.stateDisplay(w);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var sshStore = (SshBaseStore<?>) store.asNeeded();
        // Every available host address of the store becomes a search term.
        return sshStore.getHostAddress().getAvailable();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public List<String> formatAdditionalInformation(StoreSection section, SystemState s) {
        var sshStore =
                (SshBaseStore<?>) section.getWrapper().getStore().getValue().asNeeded();
        // Only jump servers get additional information; all other stores get an empty list.
        if (sshStore.isJumpServer()) {
            return List.of("Jump");
        }

        return List.of();
    }
}
