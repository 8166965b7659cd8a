/*
 * Adds a hub action that opens an SSH entry in an external Windows SSH client by launching its
 * executable with a saved session file of the same name. check first looks the executable up
 * through the local shell, then falls back to a registry value under the local machine hive. The
 * action reads the result back as the provider's available value. executeImpl looks for the
 * session file in the highest-numbered version directory under the user's Documents folder and
 * runs the executable with that file.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.LabelGraphic;
import io.miraria.app.util.LocalShell;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class XshellOpenProvider extends InitHubLeafProvider<SshBaseStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshBaseStore> ref) {
        // Only the entry's display name is stored, since the session file is found later by that
        // name.
        return XshellOpenAction.builder()
                .name(DataStorage.get().getStoreEntryDisplayName(ref.get()))
                .build();
    }

    protected Path findXshellPath() throws Exception {
        // A null result marks the action unavailable on non-Windows systems.
        if (OsType.getLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var pc = LocalShell.getShell().start()) {
            var fromPrograms = CommandSupport.findProgram(pc, "xshell");
            if (fromPrograms.isPresent()) {
                return fromPrograms.get().asLocalPath();
            }

            // Fall back to the registered application path of the installation
            var registry = WindowsRegistry.local();
            // When the registry value is missing, null is returned and the action does nothing.
            return registry
                    .readStringValueIfPresent(
                            WindowsRegistry.HKEY_LOCAL_MACHINE,
                            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Xshell.exe")
                    .map(Path::of)
                    .orElse(null);
        }
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshBaseStore> ref) {
        return AppI18n.observable("openXShell");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshBaseStore> store) {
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
    protected Object check() throws Exception {
        // executeImpl casts the provider's available value to Path, so this must return a Path or
        // null.
        return findXshellPath();
    }

    @SuperBuilder
    @Jacksonized
    public static class XshellOpenAction extends SerializableAction {

        String name;

        @Override
        public void executeImpl() throws Exception {
            // A missing executable ends the action silently, without an error.
            var available = (Path) ((XshellOpenProvider) getProvider()).available;
            if (available == null) {
                return;
            }

            var session = getSessionFile(name);
            // A missing session file is reported as an expected error naming the file the action
            // looked for.
            if (session.isEmpty()) {
                throw ErrorEventFactory.expected(
                        new UnsupportedOperationException("No xshell session file with name " + name + ".xsh was found"));
            }

            try (var lp = LocalShell.getShell().start()) {
                lp.executeSimpleCommand(
                        CommandBuilder.of().addFile(available.toString()).addFile(session.get().toString()));
            }
        }

        private Optional<Path> getSessionFile(String session) throws Exception {
            // Without PowerShell the Documents folder cannot be resolved, so no session file is
            // found.
            var shell = LocalShell.getLocalPowershell();
            if (shell.isEmpty()) {
                return Optional.empty();
            }

            var docs = Path.of(shell.get()
                            .command("[Environment]::GetFolderPath([Environment+SpecialFolder]::MyDocuments)")
                            .readStdoutOrThrow())
                    .resolve("NetSarang Computer");
            if (!Files.exists(docs)) {
                return Optional.empty();
            }

            // Use the highest numbered version directory
            Path appDirectory;
            try (var list = Files.list(docs)) {
                // Directory names that are not numbers map to -1; for "6", "7" and "Logs" the
                // maximum is 7, and with only non-numeric names the result is -1, which is treated
                // as no installation.
                var max = list.mapToInt(path -> {
                            try {
                                return Integer.parseInt(path.getFileName().toString());
                            } catch (NumberFormatException n) {
                                return -1;
                            }
                        })
                        .max();
                if (max.isEmpty() || max.getAsInt() == -1) {
                    return Optional.empty();
                }

                appDirectory = docs.resolve(max.getAsInt() + "");
            }

            var save = appDirectory.resolve("Xshell").resolve("Sessions");
            if (!Files.exists(save)) {
                return Optional.empty();
            }

            // The walk is recursive and compares names ignoring case, so "prod" matches "PROD.xsh"
            // in a subfolder; the first match in walk order wins.
            try (var walk = Files.walk(save)) {
                return walk.filter(path -> Files.isRegularFile(path))
                        .filter(path -> path.getFileName().toString().equalsIgnoreCase(session + ".xsh"))
                        .findFirst();
            }
        }
    }
}
