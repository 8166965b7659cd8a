/*
 * Adds an action for SSH connections that opens the matching saved session in a locally installed
 * Windows terminal client. check locates the client executable, first on the program search path
 * and then through a machine-wide App Paths registry key. The action later reads that result from
 * the provider's available field when it launches the client. The action is offered only for
 * stores that report being a local client. When run, it gets the user's Documents folder through a
 * local PowerShell, picks the highest-numbered version folder under the client's session
 * directory, and searches its Sessions tree for a .xsh file named after the entry's display name.
 * It then starts the executable with that file.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.OsType;
import io.miraria.app.util.WindowsRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class XshellOpenActionProvider extends InitHubLeafProvider<SshBaseStore> {

    @Override
    protected Object check() throws Exception {
        return findXshellPath();
    }

    /**
     * This returns null on non-Windows systems or when neither lookup finds the program, and the
     * local shell is closed by try-with-resources.
     */
    protected final Path findXshellPath() throws Exception {
        // Only supported on Windows
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var sc = LocalShell.getShell().start(); ) {
            var result = sc.view().findProgram("xshell");
            if (result.isPresent()) {
                return result.get().asLocalPath();
            }

            // -2147483646 is HKEY_LOCAL_MACHINE
            var path = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            -2147483646,
                            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Xshell.exe");
            // A missing registry value gives null, which is treated the same as the program not
            // being installed.
            return path.map(Path::of).orElse(null);
        }
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshBaseStore> store) {
        var name = DataStorage.get().getStoreEntryDisplayName(store.get());
        // Only the display name is kept in the action, because the session is later located by
        // matching file names.
        return XshellOpenAction.builder().name(name).build();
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
    public Class<?> getApplicableClass() {
        return SshBaseStore.class;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<SshBaseStore> o) {
        // Besides the inherited rules, the action applies only to stores whose isLocalClient
        // returns true.
        return super.isApplicable(o) && o.getStore().isLocalClient();
    }

    @Override
    public String getId() {
        return "openSshXshell";
    }

    @Jacksonized
    @SuperBuilder
    public static class XshellOpenAction extends SerializableAction {

        /**
         * Display name of the entry, compared case-insensitively with session file names after
         * ".xsh" is appended.
         */
        String name;

        @Override
        public void executeImpl() throws Exception {
            // Uses the executable path found by check(); if it is null, the action returns without
            // doing anything.
            var exe = (Path) ((XshellOpenActionProvider) getProvider()).available;
            if (exe == null) {
                return;
            }

            var sessionFile = getSessionFile(name);
            if (sessionFile.isEmpty()) {
                // A missing session file is raised as an expected error that names the file being
                // searched for.
                throw ErrorEventFactory.expected(
                        new UnsupportedOperationException("No xshell session file with name " + name + ".xsh was found"));
            }

            try (var sc = LocalShell.getShell().start()) {
                sc.executeSimpleCommand(
                        CommandBuilder.of().addFile(exe.toString()).addFile(sessionFile.get().toString()));
            }
        }

        private Optional<Path> getSessionFile(String name) throws Exception {
            // Without a local PowerShell the Documents folder cannot be resolved, so no session
            // file is returned.
            var powershellPath = LocalShell.getLocalPowershell();
            if (powershellPath.isEmpty()) {
                return Optional.empty();
            }

            var docsPath = Path.of(powershellPath
                    .get()
                    .command("[Environment]::GetFolderPath([Environment+SpecialFolder]::MyDocuments)")
                    .readStdoutOrThrow());
            var sshSessionPath = docsPath.resolve("NetSarang Computer");
            if (!Files.exists(sshSessionPath)) {
                return Optional.empty();
            }

            // Use the highest numbered version folder
            Path subFolder;
            // Folder names are parsed as integers and non-numeric names map to -1. For example,
            // "6", "7" and "Logs" give a maximum of 7, so folder "7" is used. An empty directory,
            // or one with only non-numeric names, yields no session file.
            try (var s = Files.list(sshSessionPath)) {
                var value = s
                        .mapToInt(path -> {
                            try {
                                return Integer.parseInt(path.getFileName().toString());
                            } catch (NumberFormatException ex) {
                                return -1;
                            }
                        })
                        .max();
                if (value.isEmpty() || value.getAsInt() == -1) {
                    return Optional.empty();
                }

                subFolder = sshSessionPath.resolve(value.getAsInt() + "");
            }

            var xshellFolder = subFolder.resolve("Xshell").resolve("Sessions");
            if (!Files.exists(xshellFolder)) {
                return Optional.empty();
            }

            // The walk also descends into nested folders, and the first matching regular file is
            // used; Files.walk does not guarantee any order among files with the same name.
            try (var walk = Files.walk(xshellFolder)) {
                return walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().equalsIgnoreCase(name + ".xsh"))
                        .findFirst();
            }
        }
    }
}
