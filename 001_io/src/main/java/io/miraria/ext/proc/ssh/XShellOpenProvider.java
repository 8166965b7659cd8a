/*
 * Adds an action to SSH entries with a local client that opens a saved session file of the same
 * name in an external Windows terminal program. check finds the program's executable, first
 * through the local shell's program lookup and then through the registered application path.
 * getAvailable hands that result to the action. The serializable action carries only the entry's
 * display name. When it runs, it asks PowerShell for the Documents folder, picks the highest
 * numeric version folder under the vendor folder, searches that version's session tree for
 * "<name>.xsh" and launches the executable with the file it finds.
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
import java.util.OptionalInt;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class XShellOpenProvider extends InitHubLeafProvider<Path> {

    @Jacksonized
    @SuperBuilder
    public static class XShellOpenAction extends SerializableAction {

        /**
         * Returns empty when PowerShell is unavailable or when the vendor, version or session
         * folder is missing. It throws if the Documents query fails.
         */
        private static Optional<Path> getSessionFile(String sessionName) throws Exception {
            var powershell = LocalShell.getLocalPowershell().orElse(null);
            if (powershell == null) {
                return Optional.empty();
            }

            var out = powershell.command(
                            "[Environment]::GetFolderPath([Environment+SpecialFolder]::MyDocuments)")
                    .readStdoutOrThrow();
            var documents = Path.of(out);
            var netsarang = documents.resolve("NetSarang Computer");
            if (!Files.exists(netsarang)) {
                return Optional.empty();
            }

            Path versionFolder;
            try (var list = Files.list(netsarang)) {
                // Each folder name is mapped to its number, and non-numeric names map to -1 so
                // that max picks the newest version: folders "6", "7" and "Logs" give 7.
                OptionalInt maxVersion = list.mapToInt(path -> {
                            // Folder names that are not numeric versions are ignored
                            try {
                                var val = Integer.parseInt(path.getFileName().toString());
                                return val;
                            } catch (NumberFormatException ex) {
                                return -1;
                            }
                        })
                        .max();
                // An empty vendor folder gives an empty max, and one with only non-numeric folders
                // gives -1; both mean no version was found.
                if (maxVersion.isEmpty() || maxVersion.getAsInt() == -1) {
                    return Optional.empty();
                }

                versionFolder = netsarang.resolve("" + maxVersion.getAsInt());
            }

            var sessions = versionFolder.resolve("Xshell").resolve("Sessions");
            if (!Files.exists(sessions)) {
                return Optional.empty();
            }

            // The walk recurses into subfolders, so sessions grouped in folders are found. The
            // name match ignores case, and the first match in walk order wins.
            try (var walk = Files.walk(sessions)) {
                var file = walk.filter(path -> Files.isRegularFile(path))
                        .filter(path -> path.getFileName()
                                .toString()
                                .equalsIgnoreCase(sessionName + ".xsh"))
                        .findFirst();
                return file;
            }
        }

        /**
         * The entry's display name at creation time, used as the session file name to look up.
         */
        String name;

        @Override
        public void executeImpl() throws Exception {
            // getAvailable returns what check found. When no executable was found, the action does
            // nothing.
            var path = ((XShellOpenProvider) getProvider()).getAvailable();
            if (path == null) {
                return;
            }

            var file = getSessionFile(name);
            if (file.isEmpty()) {
                // The error is raised as an expected one, so the user sees the message instead of
                // a crash report.
                throw ErrorEventFactory.expected(
                        new UnsupportedOperationException("No xshell session file with name " + name + ".xsh was found"));
            }

            try (var sc = LocalShell.getShell().start()) {
                // The executable and the session file are each added as file arguments to a single
                // command in a new local shell.
                sc.executeSimpleCommand(CommandBuilder.of().addFile(path.toString()).addFile(file.get().toString()));
            }
        }
    }


    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshBaseStore> ref) {
        // The entry's display name must equal the session file's name (ignoring case) for the
        // action to succeed later.
        var n = DataStorage.get().getStoreEntryDisplayName(ref.get());
        return XShellOpenAction.builder().name(n).build();
    }

    @Override
    protected Path check() throws Exception {
        return findXshellPath();
    }

    /**
     * Returns null on non-Windows hosts or when neither lookup finds the program. The shell is
     * closed before returning.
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

            // Fallback when the program is not on the shell's search path: the App Paths value
            // under HKEY_LOCAL_MACHINE is read.
            var xshellPath = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            WindowsRegistry.HKEY_LOCAL_MACHINE,
                            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Xshell.exe")
                    .map(Path::of)
                    .orElse(null);
            return xshellPath;
        }
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshBaseStore> store) {
        return AppI18n.observable("openXShell");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshBaseStore> store) {
        return new LabelGraphic.IconGraphic("mdi2o-open-in-app");
    }

    @Override
    public Class<SshBaseStore> getApplicableClass() {
        return SshBaseStore.class;
    }

    /**
     * Only offered when the store's client runs on this machine, because the program is launched
     * locally.
     */
    @Override
    public boolean isApplicable(DataStoreEntryRef<SshBaseStore> o) {
        var store = o.getStore();
        return store.isLocalClient();
    }

    @Override
    public String getId() {
        // Stable identifier for this provider, separate from its displayed name.
        return "openSshXshell";
    }
}
