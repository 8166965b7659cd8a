/*
 * Holds one process-wide observable copy of the vault user list and builds the user management UI
 * from it. VaultUserHandler pushes its list here through refreshUsers, which runs the update on
 * the FX thread and blocks the caller until it is done. The overview swaps between an add button
 * and the user list depending on whether the copy is empty. The group strategy options pair a
 * strategy chooser with a test component.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.BaseRegionBuilder;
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

@Getter
public final class VaultUserState {

    private static final VaultUserState instance = new VaultUserState();
    private final ObservableList<User> userList = FXCollections.observableArrayList();

    public static VaultUserState getInstance() {
        return instance;
    }

    /**
     * With requiresRestart, a pending restart is flagged, and the vault authentication preference
     * is set to USER if it has no value yet.
     */
    final void refreshUsers(boolean requiresRestart) {
        PlatformThread.runLaterIfNeededBlocking(() -> {
            VaultUserHandler u = VaultUserHandler.current();
            userList.setAll(u.getUsers());
            if (requiresRestart) {
                AppPrefs.get().getRequiresRestart().set(true);
                if (AppPrefs.get().vaultAuthentication().getValue() == null) {
                    AppPrefs.get().setFromExternal(AppPrefs.get().vaultAuthentication(), VaultAuthentication.USER);
                }
            }
        });
    }

    public final BaseRegionBuilder<?, ?> createUserOverview() {
        var map = new LinkedHashMap<BaseRegionBuilder<?, ?>, ObservableValue<Boolean>>();
        // Exactly one entry is shown at a time: the add button while the list is empty, the user
        // list otherwise.
        map.put(new AddUserButtonBuilder(), Bindings.isEmpty(userList));
        map.put(new UserListComp(), Bindings.isNotEmpty(userList));

        return new MultiContentComp(false, map, false);
    }

    /**
     * Requires the team license. The chooser accepts null, and the option hides itself while no
     * strategy is selected.
     */
    public final OptionsBuilder createGroupStrategyOptions(ObjectProperty<DataStorageGroupStrategy> property) {
        return new OptionsBuilder()
                .nameAndDescription("groupSecretStrategy")
                .documentationLink(DocumentationLink.GROUP_VAULTS)
                .licenseRequirement("team")
                .addComp(
                        OptionsChoiceBuilder.builder()
                                .property(property)
                                .allowNull(true)
                                .available(DataStorageGroupStrategy.getClasses())
                                .build()
                                .build()
                                .buildComp()
                                .maxWidth(600),
                        property)
                .nonNull()
                .addComp(new SecretTestComp(property))
                .hide(property.isNull());
    }
}
