/*
 * Assembles the vault page as a scrollable options form. The password manager row edits a script
 * held in a local string property, seeded from the current preference. Its save button writes the
 * choice back through setFromExternal and fills a confirmation label. The other sections are the
 * user handler's overview and the authentication module's vault access options. They are followed
 * by a warning label that stays hidden until the prefs report that a restart is required.
 */
package io.miraria.app.core.window;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ScrollComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.AuthModuleProvider;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.pwman.PasswordManagerCommand;
import io.miraria.app.storage.DataStorageUserHandler;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;

/**
 * The vault's page of the hub window: its users, the password manager that roles take their secrets from, and how
 * access to the vault is restricted.
 */
public final class AppVaultPage {

    private AppVaultPage() {}

    public static BaseRegionBuilder<?, ?> create() {
        var prefs = AppPrefs.get();
        // The field is seeded only when the current password manager is a PasswordManagerCommand;
        // any other kind, or none, leaves it null and the field empty.
        var script = new SimpleStringProperty(
                prefs.passwordManager().getValue() instanceof PasswordManagerCommand c ? c.getScript() : null);
        // Empty until the first save, so the label beside the button shows nothing before then.
        var saved = new SimpleStringProperty();
        var passwordManager = new HorizontalComp(List.of(
                        new TextFieldComp(script).hgrow().describe(d -> d.nameKey("vaultPasswordManager")),
                        new ButtonComp(AppI18n.observable("save"), () -> {
                            var value = script.get();
                            // A null or blank script clears the password manager by setting null.
                            // Otherwise the stripped script is wrapped in a new command, e.g. "
                            // get-secret  " is stored as "get-secret".
                            prefs.setFromExternal(
                                    prefs.passwordManager(),
                                    value != null && !value.isBlank()
                                            ? PasswordManagerCommand.builder().script(value.strip()).build()
                                            : null);
                            // The label keeps this text afterwards, because nothing here clears it
                            // when the field is edited again.
                            saved.set(AppI18n.get("vaultPasswordManagerSaved"));
                        }),
                        new LabelComp(saved)))
                .spacing(7)
                .apply(box -> box.setAlignment(Pos.CENTER_LEFT));
        var options = new OptionsBuilder()
                .nameAndDescription("vaultUsers")
                .addComp(DataStorageUserHandler.getInstance().createOverview())
                .nameAndDescription("vaultPasswordManager")
                .addComp(passwordManager)
                .sub(AuthModuleProvider.get().createVaultAccessOptions())
                .addComp(new LabelComp(AppI18n.observable("vaultRestartRequired"))
                        .style("danger")
                        .hide(prefs.getRequiresRestart().not()));
        return new ScrollComp(options.buildComp().prefWidth(650));
    }
}
