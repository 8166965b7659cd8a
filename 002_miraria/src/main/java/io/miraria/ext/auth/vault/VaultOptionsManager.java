/*
 * Builds the settings page where the vault access type is chosen. A singleton holds
 * handlerProperty, which AccessManager.setHandler refreshes through syncHandler. Bindings on that
 * property derive the page's translated title and description. A choice pane offers one entry per
 * DataStorageAccessType and starts on the current type. The pane is disabled while any vault users
 * or roles exist.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.ChoicePaneComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.DataStorageAccessType;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;

import java.util.Arrays;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;

import lombok.Getter;

public final class VaultOptionsManager {

    private static final VaultOptionsManager instance = new VaultOptionsManager();

    @Getter
    private final ObservableBooleanValue vaultsPresent = Bindings.createBooleanBinding(
            () -> {
                // Recomputed whenever either observable list changes, so adding the first user or
                // role flips it to true.
                return !VaultUserStore.getInstance().getUsers().isEmpty()
                        || !RoleListState.getInstance().getRoles().isEmpty();
            },
            VaultUserStore.getInstance().getUsers(),
            RoleListState.getInstance().getRoles());

    private final Property<DataStorageAccessHandler> handlerProperty = new SimpleObjectProperty<>();

    public static VaultOptionsManager getInstance() {
        return instance;
    }

    void syncHandler() {
        // Package-private, because it is meant to be called from AccessManager.setHandler after
        // each delegate change.
        handlerProperty.setValue(AccessManager.getCurrent().getHandler());
    }

    public OptionsBuilder createAccessOptions() {
        var name = PlatformThread.sync(Bindings.createObjectBinding(
                () -> {
                    var h = handlerProperty.getValue();
                    if (h == null) {
                        // Before init has set a delegate there is no handler, so the title stays
                        // null.
                        return null;
                    }

                    // An unrestricted handler gives "vaultTypeNameDefault", a restricted ROLE
                    // handler gives "vaultTypeNameTeam", and any other restricted handler gives
                    // "vaultTypeNamePersonal". The binding re-evaluates when the handler or the
                    // active language changes.
                    return AppI18n.get("vaultTypeName" + (!h.isAccessRestricted() ? "Default" : (h.getType() == DataStorageAccessType.ROLE ? "Team" : "Personal")));
                },
                handlerProperty,
                AppI18n.activeLanguage()));
        var description = PlatformThread.sync(Bindings.createObjectBinding(
                () -> {
                    var h = handlerProperty.getValue();
                    if (h == null) {
                        return null;
                    }

                    // Uses the same key choice as the title, with the "vaultTypeContent" prefix.
                    return AppI18n.get("vaultTypeContent" + (!h.isAccessRestricted() ? "Default" : (h.getType() == DataStorageAccessType.ROLE ? "Team" : "Personal")));
                },
                handlerProperty,
                AppI18n.activeLanguage()));

        // Read once, when the page is built, so later type changes do not move the preselected
        // entry or the "Empty" key variants below.
        var selected = DataStorageAccessHandler.getInstance().getType();

        var selectedClass = new SimpleObjectProperty<ChoicePaneComp.Entry>();
        var entries = Arrays.stream(DataStorageAccessType.values()).map(type -> {
            // Has one case for each of the three enum constants, so a new constant needs its own
            // case here.
            var content = switch (type) {
                case VAULT -> RegionBuilder.empty();
                case USER -> new UserListBuilder();
                case ROLE -> new RoleListComp();
            };

            var builder = new OptionsBuilder();
            if (type != DataStorageAccessType.VAULT) {
                builder.nameAndDescription(Bindings.createStringBinding(
                                () -> {
                                    // Entries other than the current type get the "Empty" variant
                                    // of their management key.
                                    var notActive = !type.equals(selected);
                                    return type == DataStorageAccessType.ROLE
                                            ? (notActive ? "roleManagementEmpty" : "roleManagement")
                                            : (notActive ? "userManagementEmpty" : "userManagement");
                                }))
                        .addComp(content);
            }

            builder.nameAndDescription("teamVaults")
                    .addComp(RegionBuilder.empty())
                    .licenseRequirement("team")
                    .hide(LicenseProvider.get().getFeature("team").isSupported() || type != DataStorageAccessType.ROLE)
                    .nameAndDescription("syncVault")
                    .addComp(new ButtonComp(AppI18n.observable("enableGitSync"), () -> {
                        AppPrefs.get().selectCategory("vaultSync");
                    }))
                    .hide(type == DataStorageAccessType.VAULT
                            || DataStorageSyncHandler.getInstance().supportsSync())
                    .maxWidth(600);

            return new ChoicePaneComp.Entry(type.toTranslatedString(), builder.buildComp());
        }).toList();
        // The index lookup works because the stream keeps entries in values() order.
        selectedClass.set(entries.get(Arrays.asList(DataStorageAccessType.values()).indexOf(selected)));
        var choicePane = new ChoicePaneComp(entries, selectedClass);
        choicePane.setTransformer(box -> {
            // Switching the access type is blocked while vaultsPresent is true, that is, once any
            // user or role exists.
            box.disableProperty().bind(PlatformThread.sync(vaultsPresent));
            box.setMaxWidth(600);
            return box;
        });
        return new OptionsBuilder()
                .name(name)
                .description(description)
                .documentationLink(DocumentationLink.TEAM_VAULTS)
                .addComp(RegionBuilder.empty())
                .nameAndDescription("vaultAuthentication")
                .addComp(choicePane, selectedClass);
    }
}
