/*
 * Builds an editable text combo for a file path on a connection's file system, with earlier paths
 * offered as items. The combo text and the filePath property are kept in step both ways, and each
 * side writes only when the value differs. The whole row is disabled while no connection is chosen
 * or the filter rejects it. An optional button copies a local file to the place given by the sync
 * settings and then points filePath at the copy.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javafx.beans.value.ObservableValue;
import javafx.beans.property.Property;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import lombok.Value;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Chooses a file path on the file system of a connection. Previously used files are offered, and a local file can be
 * copied into the data directory when a sync target is given.
 */
public class ContextualFileReferenceChoiceComp extends RegionBuilder<HBox> {

    @Value(staticConstructor = "of")
    public static class PreviousFileReference {

        FilePath path;

        /**
         * Lets a local Path be given directly; it is turned into a FilePath first.
         */
        public static PreviousFileReference of(Path path) {
            return of(FilePath.of(path));
        }
    }

    private final ObservableValue<? extends DataStoreEntryRef<? extends ShellStore>> fileSystem;
    private final Property<FilePath> filePath;
    private final ContextualFileReferenceSync sync;
    private final List<PreviousFileReference> previousFileReferences;
    private final Predicate<DataStoreEntry> filter;
    private final boolean allowDirectories;

    public ContextualFileReferenceChoiceComp(
            ObservableValue<? extends DataStoreEntryRef<? extends ShellStore>> fileSystem,
            Property<FilePath> filePath,
            ContextualFileReferenceSync sync,
            List<PreviousFileReference> previousFileReferences,
            Predicate<DataStoreEntry> filter,
            boolean allowDirectories) {
        this.fileSystem = fileSystem;
        this.filePath = filePath;
        this.sync = sync;
        this.previousFileReferences = previousFileReferences;
        this.filter = filter;
        this.allowDirectories = allowDirectories;
    }

    @Override
    protected HBox createBase() {
        var combo = new ComboBox<String>();
        combo.setEditable(true);
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.promptTextProperty().bind(PlatformThread.sync(AppI18n.observable(allowDirectories ? "chooseFileOrDirectory" : "chooseFile")));
        for (var previous : previousFileReferences) {
            if (previous.getPath() != null) {
                combo.getItems().add(previous.getPath().toString());
            }
        }
        combo.setValue(filePath.getValue() != null ? filePath.getValue().toString() : null);
        combo.valueProperty().addListener((obs, o, n) -> {
            // Blank or null text clears the path. Other text is stripped and parsed, so "  a.txt "
            // and "a.txt" give the same path, and a result equal to the current one is not written
            // back.
            var parsed = n != null && !n.isBlank() ? FilePath.parse(n.strip()) : null;
            if (!Objects.equals(parsed, filePath.getValue())) {
                filePath.setValue(parsed);
            }
        });
        filePath.addListener((obs, o, n) -> PlatformThread.runLaterIfNeeded(() -> {
            var text = n != null ? n.toString() : null;
            // Comparing with the current text stops the two listeners from setting each other
            // again.
            if (!Objects.equals(text, combo.getValue())) {
                combo.setValue(text);
            }
        }));
        HBox.setHgrow(combo, Priority.ALWAYS);

        var box = new HBox(combo);
        box.getStyleClass().add("contextual-file-reference-choice-comp");
        box.setSpacing(4);
        // Disabled while the reference is null or the filter rejects its entry; a null filter
        // accepts every entry.
        box.disableProperty().bind(PlatformThread.sync(fileSystem).map(ref -> ref == null || !isApplicable(ref)));

        if (sync != null) {
            var syncButton = new Button(null, new FontIcon("mdi2g-git"));
            syncButton.setOnAction(e -> {
                syncFile();
                e.consume();
            });
            // Re-evaluated when filePath changes, and enabled only while the chosen file system is
            // the local one.
            syncButton.disableProperty().bind(filePath.map(p -> !isLocal()));
            box.getChildren().add(syncButton);
        }
        return box;
    }

    private boolean isApplicable(DataStoreEntryRef<? extends ShellStore> ref) {
        return filter == null || filter.test(ref.get());
    }

    private boolean isLocal() {
        var ref = fileSystem.getValue();
        // False when no connection is chosen or there is no DataStorage instance; otherwise the
        // chosen entry is compared with the local entry.
        return ref != null && DataStorage.get() != null && ref.get().equals(DataStorage.get().local());
    }

    private void syncFile() {
        var current = filePath.getValue();
        if (current == null || !isLocal()) {
            return;
        }

        try {
            var source = Path.of(current.toString());
            // Directories and missing files are skipped, so nothing is copied.
            if (!Files.isRegularFile(source)) {
                return;
            }

            // The target is the sync's target location resolved against the file name that its
            // function derives from the source. For example, location dir and name key give
            // dir/key. Any existing file there is replaced.
            var target = sync.getTarget(source);
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            // Pointing filePath at the copy also updates the combo text through the filePath
            // listener.
            filePath.setValue(FilePath.of(target));
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }
}
