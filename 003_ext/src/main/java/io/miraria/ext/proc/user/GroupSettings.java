/*
 * Holds one shared observable copy of the user list, filled from the user storage handler, and
 * builds the settings views from it. createContent shows the add button while the list is empty
 * and the user list once it has entries, so the view swaps whenever refreshUsers replaces the
 * contents. buildGroupStrategyOptions lays out the group secret strategy chooser, followed by a
 * test control that is hidden while no strategy is chosen.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.MultiContentComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.storage.DataStorageGroupStrategy;
import io.miraria.app.util.DocumentationLink;

import java.util.LinkedHashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

public final class GroupSettings {

    private static final GroupSettings instance = new GroupSettings();

    public static GroupSettings getInstance() {
        return instance;
    }

    @Getter
    private final ObservableList<UserEntry> userList = FXCollections.observableArrayList();

    /**
     * Replaces the list contents on the JavaFX thread and blocks the caller until that is done.
     * When externalChange is true, the app is flagged as needing a restart, and a null
     * authentication preference is set to USER.
     */
    final void refreshUsers(boolean externalChange) {
        PlatformThread.runLaterIfNeededBlocking(() -> {
            userList.setAll(UserStorageHandler.getHandler().getUsers());

            if (externalChange) {
                AppPrefs.get().getRequiresRestart().set(true);

                if (AppPrefs.get().vaultAuthentication().getValue() == null) {
                    AppPrefs.get()
                            .setFromExternal(
                                    AppPrefs.get().vaultAuthentication(), VaultAuthentication.USER);
                }
            }
        });
    }

    public Comp<?> createContent() {
        var map = new LinkedHashMap<Comp<?>, ObservableValue<Boolean>>();
        // The two bindings are exact opposites, so exactly one of the two components is visible at
        // any time.
        map.put(new AddUserComp(), Bindings.isEmpty(userList));
        map.put(new UserListComp(), Bindings.isNotEmpty(userList));
        return new MultiContentComp(false, map, false);
    }

    public OptionsBuilder buildGroupStrategyOptions(ObjectProperty<DataStorageGroupStrategy> p) {
        return new OptionsBuilder()
                .nameAndDescription("groupSecretStrategy")
                .documentationLink(DocumentationLink.GROUP_VAULTS)
                .licenseRequirement("team")
                .addComp(
                        OptionsChoiceBuilder.builder()
                                .property(p)
                                .allowNull(true)
                                .available(DataStorageGroupStrategy.getClasses())
                                .build()
                                .build()
                                .buildComp()
                                .maxWidth(600),
                        p)
                .nonNull()
                .addComp(new StrategyTestComp(p))
                .hide(p.isNull());
    }
}
