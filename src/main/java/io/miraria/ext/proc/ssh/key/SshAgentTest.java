/*
 * A test button with a result label that asks the SSH agent of the current identity strategy how
 * many identities it holds. On a press, the current strategy is read, the strategy prepares the
 * local shell, and ssh-add -l runs off the JavaFX thread. The count, or the error's message, is
 * then written into the label on the JavaFX thread. onSuccess runs only after a count was
 * produced.
 */
package io.miraria.ext.proc.ssh.key;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

import org.kordamp.ikonli.javafx.FontIcon;

public final class SshAgentTest extends SimpleRegionBuilder {

    private final Runnable onSuccess;
    private final ObservableValue<? extends SshIdentityStrategy> strategy;

    public SshAgentTest(Runnable onSuccess, ObservableValue<? extends SshIdentityStrategy> strategy) {
        this.onSuccess = onSuccess;
        this.strategy = strategy;
    }

    /**
     * No readable output counts as no identities. Otherwise each non-blank line counts as one
     * identity, so three key lines give 3.
     */
    private static String listIdentities(SshIdentityStrategy strategy) throws Exception {
        var sc = LocalShell.getShell();
        strategy.prepareParent(sc);
        var out = sc.command(CommandBuilder.of().add("ssh-add", "-l")).readStdoutIfPossible();
        if (out.isEmpty()) {
            return AppI18n.get("sshAgentNoIdentities");
        }

        var count = out.get().lines().filter(s -> !s.isBlank()).count();
        return AppI18n.get("sshAgentIdentities", count);
    }

    @Override
    protected Region createSimple() {
        var result = new SimpleStringProperty();
        var testButton = new ButtonComp(AppI18n.observable("test"), new FontIcon("mdi2p-play"), () -> {
            var s = strategy.getValue();
            // Without a strategy the press does nothing and the label keeps its text.
            if (s == null) {
                return;
            }

            ThreadHelper.runAsync(() -> {
                Platform.runLater(() -> result.set(AppI18n.get("querying")));
                try {
                    var text = listIdentities(s);
                    Platform.runLater(() -> result.set(text));
                    // This runs on the background thread, not on the JavaFX thread.
                    onSuccess.run();
                } catch (Exception ex) {
                    // An exception without a message shows its class name instead.
                    var message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                    Platform.runLater(() -> result.set(message));
                }
            });
        });

        return new HorizontalComp(List.of(testButton, new LabelComp(result)))
                .spacing(10)
                .apply(h -> h.setAlignment(Pos.CENTER_LEFT))
                .build();
    }
}
