/*
 * Shows a modal dialog for editing a Webtop docker compose text and the directory it goes to, then
 * deploys it on a background thread. show seeds the text from the given compose text or, when none
 * is given, from the container config. Both edits live in properties that the form built by
 * createSimple binds to, and the deploy action reads them. A shared deploying flag drives the
 * cancel button, the deploy button's label and spinner, and a guard against a second deploy. A
 * status property, fed by the deploy step, is shown in the button bar.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.LoadingIconComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.BooleanScope;
import io.miraria.core.FilePath;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.docker.DockerContextStore;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.layout.Region;

public final class WebtopConfigDialog extends SimpleRegionBuilder {

    public static void show(
            DataStoreEntryRef<ShellStore> shellRef,
            DataStoreEntryRef<DockerContextStore> dockerRef,
            WebtopContainerConfig config,
            WebtopInitConfig initConfig,
            String composeText,
            FilePath path) {
        // A non-null composeText wins over the generated one, which is how a reopened dialog keeps
        // earlier edits instead of rebuilding the text from config.
        var composeFile =
                new SimpleStringProperty(composeText != null ? composeText : config.toComposeConfig());
        SimpleObjectProperty<FilePath> directory = new SimpleObjectProperty<>(path);

        var dialog =
                ModalOverlay.of("webtopContainerConfigTitle", new WebtopConfigDialog(shellRef, directory, composeFile)
                        .prefWidth(600));
        dialog.setRequireCloseButtonForClose(true);

        var deploying = new SimpleBooleanProperty();
        var status = new SimpleObjectProperty<String>();
        // The queue entry reopens the dialog by calling show again with the current text and
        // directory, so hiding the dialog and coming back keeps what the user typed or picked.
        dialog.hideable(new AppLayoutModel.QueueEntry(
                AppI18n.observable("webtopContainerConfigTitle"), new LabelGraphic.IconGraphic("mdal-desktop_mac"), () -> {
                    show(shellRef, dockerRef, config, initConfig, composeFile.get(), directory.get());
                    return true;
                }));
        // Status holds the keys that WebtopContainerConfig.deploy sets for each step and is
        // rendered through AppI18n; deploy resets it to null when it ends.
        dialog.addButtonBarComp(new LabelComp(AppI18n.observable(status)));
        dialog.addButtonBarComp(RegionBuilder.hspacer());
        // Cancel is disabled while a deploy runs; PlatformThread.sync is needed because deploying
        // is flipped on the background thread started below.
        dialog.addButton(
                ModalButton.cancel().augment(button -> button.disableProperty().bind(PlatformThread.sync(deploying))));
        dialog.addButton(new ModalButton(
                        "deploy",
                        () -> {
                            // A click while a deploy is still running is ignored.
                            if (deploying.get()) {
                                return;
                            }

                            // The values are captured here so edits made during the deploy don't
                            // change what is being deployed; a missing directory or text silently
                            // does nothing.
                            var d = directory.get();
                            if (d == null) {
                                return;
                            }

                            var c = composeFile.get();
                            if (c == null) {
                                return;
                            }

                            // The deploy runs off the UI thread inside a scope over deploying,
                            // which the guard, the cancel button and the button visuals all
                            // follow. The dialog closes only on success; on failure the error is
                            // reported and the dialog stays open so the text can be corrected.
                            ThreadHelper.runFailableAsync(() -> {
                                try (var ignored = new BooleanScope(deploying).start()) {
                                    WebtopContainerConfig.deploy(shellRef, dockerRef, d, c, status, initConfig);
                                    dialog.close();
                                } catch (Exception ex) {
                                    ErrorEventFactory.fromThrowable(ex).handle();
                                }
                            });
                        },
                        false,
                        true)
                .augment(button -> {
                    // While deploying, the text is cleared and a loading icon is shown instead;
                    // the text binding also depends on the active language so the label is
                    // re-translated when it changes.
                    button.textProperty()
                            .bind(Bindings.createStringBinding(
                                    () -> {
                                        return !deploying.get() ? AppI18n.get("deploy") : null;
                                    },
                                    PlatformThread.sync(deploying),
                                    AppI18n.activeLanguage()));
                    button.graphicProperty()
                            .bind(Bindings.createObjectBinding(
                                    () -> {
                                        return deploying.get()
                                                ? new LoadingIconComp(deploying, AppFontSizes::base)
                                                        .style("busy-loading-icon")
                                                        .build()
                                                : null;
                                    },
                                    PlatformThread.sync(deploying)));
                }));

        dialog.show();
    }

    private final DataStoreEntryRef<ShellStore> shellRef;
    private final Property<FilePath> directory;
    private final SimpleStringProperty composeFile;

    private WebtopConfigDialog(
            DataStoreEntryRef<ShellStore> shellRef, Property<FilePath> directory, SimpleStringProperty composeFile) {
        this.shellRef = shellRef;
        this.directory = directory;
        this.composeFile = composeFile;
    }

    /**
     * Builds a two-field form: a YAML text area bound to composeFile and a file chooser bound to
     * directory. The chooser's filter accepts only the entry behind shellRef, so the directory is
     * picked on the same shell that deploy later writes to.
     */
    @Override
    protected Region createSimple() {
        return new OptionsBuilder()
                .nameAndDescription("webtopConfigComposeFile")
                .addComp(new IntegratedTextAreaComp(composeFile, false, "docker-compose", new ReadOnlyObjectWrapper("yaml"), true), composeFile)
                .nonNull()
                .nameAndDescription("webtopConfigComposeDirectory")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new ReadOnlyObjectWrapper<>(shellRef), directory, null, List.of(), e -> shellRef.get() != null && shellRef.get().equals(e), true),
                        directory)
                .nonNull()
                .build();
    }
}
