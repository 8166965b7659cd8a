/*
 * Builds a row with a text field bound to the key of a password manager entry. When showTest is
 * set, it also adds a test button and a label that reports whether the configured manager returned
 * a password for that key. The manager is read from the preferences once when the field is built,
 * for its prompt text, and again on each press of the button.
 */
package io.miraria.app.pwman;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.util.ThreadHelper;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

/**
 * The key of an entry of the password manager, with a button that asks the manager whether it answers for it.
 */
public final class PasswordManagerTestComp extends SimpleRegionBuilder {

    private final Property<String> key;
    private final boolean showTest;
    private final boolean grow;
    private final boolean disabled;

    public PasswordManagerTestComp(Property<String> key, boolean showTest, boolean grow, boolean disabled) {
        this.key = key;
        this.showTest = showTest;
        this.grow = grow;
        this.disabled = disabled;
    }

    @Override
    protected Region createSimple() {
        // Text of the status label, empty until the first test; it is only set through
        // Platform.runLater.
        var result = new SimpleStringProperty();
        var field = new TextFieldComp(key).disable(disabled);
        if (grow) {
            field.hgrow();
        }
        field.apply(f -> {
            var pm = AppPrefs.get().passwordManager().getValue();
            f.setPromptText(pm != null ? pm.getKeyPlaceholder() : AppI18n.get("passwordManagerNotSet"));
        });
        var list = new ArrayList<io.miraria.app.comp.BaseRegionBuilder<?, ?>>();
        list.add(field);
        if (showTest) {
            list.add(new ButtonComp(AppI18n.observable("test"), () -> {
                        var pm = AppPrefs.get().passwordManager().getValue();
                        var k = key.getValue();
                        // With no manager set or no key, a press does nothing and the label keeps
                        // its last text.
                        if (pm == null || k == null) {
                            return;
                        }
                        // The query can start a shell command, so it runs off the UI thread, and
                        // only the label update is posted back to it.
                        ThreadHelper.runAsync(() -> {
                            var creds = pm.retrieveCredentials(k);
                            // A result that has a username but no password is reported as missing.
                            var found = creds != null && creds.getPassword() != null;
                            Platform.runLater(() -> result.set(
                                    AppI18n.get(found ? "passwordManagerEntryFound" : "passwordManagerEntryMissing")));
                        });
                    })
                    .disable(disabled));
            list.add(new LabelComp(result));
        }
        return new HorizontalComp(list)
                .spacing(7)
                .apply(box -> box.setAlignment(Pos.CENTER_LEFT))
                .build();
    }
}
