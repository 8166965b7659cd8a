/*
 * Adds an action on SSH entries that opens a matching saved session file in a locally installed
 * terminal program on Windows. check locates the program's executable. Action reads the path back
 * through the provider's available value, searches the Documents folder for a session file named
 * after the entry plus ".xsh", and launches the executable with that file. Nothing happens when no
 * executable is known, and a missing session file raises an expected error.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshXShellOpenActionProvider extends InitHubLeafProvider<Path> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshBaseStore<?>> store) {
        // The entry's display name is what the session file search matches against later, ignoring
        // case.
        var name = DataStorage.get().getStoreEntryDisplayName(store.get());
        return Action.builder().name(name).build();
    }

    /**
     * Looks first on the PATH through a local shell, then in the HKEY_LOCAL_MACHINE App Paths key;
     * returns null when not on Windows or when neither lookup finds anything.
     */
    protected Path findXshellPath() throws Exception {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var sc = LocalShell.getShell().start()) {
            var xshell = sc.view().findProgram("xshell");
            if (xshell.isPresent()) {
                return xshell.get().asLocalPath();
            }

            // Read without a value name, and the string is used directly as the executable path.
            var mainKey = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            WindowsRegistry.HKEY_LOCAL_MACHINE,
                            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Xshell.exe");
            var found = (mainKey).map(s -> Path.of(s)).orElse(null);
            return found;
        }
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshBaseStore<?>> store) {
        return AppI18n.observable("openXShell");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshBaseStore<?>> store) {
        return new LabelGraphic.IconGraphic("mdi2o-open-in-app");
    }

    @Override
    public Class<?> getApplicableClass() {
        return SshBaseStore.class;
    }

    @Override
    public String getId() {
        return "openSshXshell";
    }

    @Override
    protected Path check() throws Exception {
        return findXshellPath();
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends SerializableAction {

        /**
         * Display name of the SSH entry, used as the session file name without its ".xsh"
         * extension.
         */
        String name;

        @Override
        public void executeImpl() throws Exception {
            // A null path on the provider means no executable was found, and the action returns
            // without error.
            var path = ((SshXShellOpenActionProvider) getProvider()).available;
            if (path == null) {
                return;
            }

            var xshFile = getSessionFile(name);
            if (xshFile.isEmpty()) {
                throw ErrorEventFactory.expected(
                        new UnsupportedOperationException("No xshell session file with name " + name + ".xsh was found"));
            }

            try (var sc = LocalShell.getShell().start()) {
                // The executable comes first, with the session file as its only argument.
                sc.executeSimpleCommand(CommandBuilder.of()
                    .addFile(path.toString())
                    .addFile(xshFile.get().toString()));
            }
        }

        /**
         * Returns empty when PowerShell is unavailable, the vendor folder under Documents is
         * missing, no numeric version folder exists, or no file matches.
         */
        private Optional<Path> getSessionFile(String fileName) throws Exception {
            var powershell = LocalShell.getLocalPowershell();
            if (powershell.isEmpty()) {
                return Optional.empty();
            }

            // PowerShell resolves the user's Documents folder, which may be redirected away from
            // the profile directory.
            var docOut = powershell.get().command("[Environment]::GetFolderPath([Environment+SpecialFolder]::MyDocuments)").readStdoutOrThrow();
            var docs = Path.of(docOut);
            var xshBase = docs.resolve("NetSarang Computer");
            if (!Files.exists(xshBase)) {
                return Optional.empty();
            }

            // Find xshell version
            Path xshellRoot;
            // Numeric folder names are read as versions, others as -1, and the highest wins:
            // folders "6", "7" and "Backup" give 7, while only non-numeric folders give -1 and so
            // empty.
            try (var stream = Files.list(xshBase)) {
                var version = stream.mapToInt(xShell -> {
                    try {
                        return Integer.parseInt(xShell.getFileName().toString());
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                }).max();
                if (version.isEmpty() || version.getAsInt() == -1) {
                    return Optional.empty();
                }

                xshellRoot = xshBase.resolve(version.getAsInt() + "");
            }

            var sessionsRoot = xshellRoot.resolve("Xshell").resolve("Sessions");
            if (!Files.exists(sessionsRoot)) {
                return Optional.empty();
            }

            // The walk is recursive, so sessions in subfolders are found too; the first match in
            // walk order is used.
            try (var stream = Files.walk(sessionsRoot)) {
                return stream
                        .filter(path -> Files.isRegularFile(path))
                        .filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName + ".xsh"))
                        .findFirst();
            }
        }

    }
}
