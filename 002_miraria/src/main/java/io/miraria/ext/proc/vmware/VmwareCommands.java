/*
 * Builds vmrun command lines for a VMware VM and uses vmrun together with remote directory
 * listings to discover the VMs of an installation. listVirtualMachines collects candidate .vmx
 * files from the product's default VM directory, from the VMs reported by `vmrun list`, and from
 * sibling folders of those running VMs. It then reads each file through readVmxProperties and
 * turns it into a new VM entry whose OS details come from applyGuestOsInfo. getToolsState and
 * getGuestIpAddress run vmrun through buildVmrunCommand with the encryption password but without
 * guest credentials, and refreshInstallationState updates the installation's stored product name
 * and version.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileKind;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.OptionalEncryptedValue;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public final class VmwareCommands {

    @SneakyThrows
    public static CommandBuilder buildVmrunCommand(VmwareVmStore vm, boolean plainPassword, boolean encryptionPassword) {
        var builder = CommandBuilder.of().addFile(cc -> {
            return vm.getInstall().getStore().getVmrun(cc);
        });

        // Guest credentials are added only when an identity is set, and the user name only when
        // the identity has one and it resolves to a non-null value.
        if (plainPassword && vm.getIdentity() != null) {
            var id = vm.getIdentity().unwrap();
            var username = id.getUsername();
            if (username.hasUser()) {
                var user = username.retrieveUsername();
                if (user != null) {
                    builder.add("-gu").addLiteral(user);
                }
            }


            var p = id.getPassword();
            // The password is queried only when it expects a query, and -gp is left out unless the
            // query ends in the NORMAL state, so a cancelled prompt yields a command without a
            // guest password.
            if (p != null && p.expectsQuery()) {
                var prompt = vm.getState().getDisplayName() + "'s password";
                var sc = p.query().query(prompt, false);
                if (sc.getState() == SecretQueryState.NORMAL) {
                    builder.add("-gp").addLiteral(sc.getSecret().getSecretValue());
                }
            }
        }

        if (encryptionPassword) {
            var prompt = vm.getState().getDisplayName() + "'s encryption password";
            // The encryption secret is looked up under this VM entry's UUID, with a prompt built
            // from the VM's display name.
            var encPw = SecretManager.retrieve(vm.getEncryptionPassword().getValue(), prompt, vm.getSelfEntry().getUuid(), 50, true);
            if (encPw != null) {
                builder.add("-vp").addLiteral(encPw.getSecretValue());
            } else {
                // When no encryption password is available, a quoted "-" takes its place so that
                // -vp still receives an argument.
                builder.add("-vp").addQuoted("-");
            }
        }

        return builder;
    }

    /**
     * The product name and version are queried on the given shell and written back through
     * toBuilder, so other state fields such as showNonRunning keep their values.
     */
    public static void refreshInstallationState(ShellControl sc, VmwareInstallationStore store) {
        var installationName = store.getInstallationType().getProductName(sc);
        var installationVersion = store.getInstallationType().queryVersion(sc);
        var newState = store.getState().toBuilder()
                .installationName(installationName)
                .installationVersion(installationVersion)
                .build();
        store.setState(newState);
    }

    public static List<DataStoreEntryRef<VmwareVmStore>> listVirtualMachines(
            ShellControl sc, DataStoreEntryRef<VmwareInstallationStore> ref) throws Exception {
        // Using a set means the default directory and parent folders shared by several running VMs
        // are each scanned once.
        var roots = new HashSet<FilePath>();
        var standardDir = ref.getStore().getInstallationType().getDefaultVmDirectory(sc);
        if (sc.view().directoryExists(standardDir)) {
            roots.add(standardDir);
        }

        // Maps each .vmx path to whether it is running. Insertion order is kept, so running VMs
        // come first, followed by discovered files in listing order.
        var all = new LinkedHashMap<FilePath, Boolean>();
        var running = sc.command(CommandBuilder.of().addFile(ref.getStore().getVmrun(sc)).add("list"))
                .readStdoutOrThrow();
        // The first output line is skipped, and each remaining line is taken as the .vmx path of a
        // running VM.
        running.lines().skip(1).forEach(s -> {
            var vm = FilePath.of(s);
            all.put(vm, true);
            // Goes up two levels from the .vmx file, for example /vms/Ubuntu/Ubuntu.vmx gives
            // /vms, so that the other VM folders next to a running VM are also scanned. A null
            // directory skips the root.
            var dir = vm.getParent().getParent().toDirectory();
            if (dir == null) {
                return;
            }

            roots.add(dir);
        });

        for (var root : roots) {
            List<FileEntry> dirsOnly;
            // Only the immediate subdirectories of each root are used. Each subdirectory is then
            // listed again, and the .vmx files directly inside it are collected.
            try (var s =
                    sc.getShellDialect().listFiles(null, sc, root.toString(), true)) {
                dirsOnly = s.toList();
            }
            for (var fileEntry : dirsOnly) {
                if (fileEntry.getKind() != FileKind.DIRECTORY) {
                    continue;
                }

                try (var files = sc.getShellDialect()
                        .listFiles(null, sc, fileEntry.getPath().toString(), true)) {
                    for (FileEntry file : (Iterable<FileEntry>) files::iterator) {
                        if (file.getKind() != FileKind.FILE) {
                            continue;
                        }

                        // Hidden files are skipped.
                        if (file.getPath().getFileName().startsWith(".")) {
                            continue;
                        }

                        if (!file.getPath().toString().endsWith(".vmx")) {
                            continue;
                        }

                        // putIfAbsent keeps the true flag of a VM that was already recorded from
                        // `vmrun list`.
                        all.putIfAbsent(file.getPath(), false);
                    }
                }
            }
        }

        // A candidate whose .vmx file is empty is dropped, and so is one that throws. Exceptions
        // are reported through the error handler instead of aborting the whole listing.
        return all.entrySet().stream()
                .map(f -> {
                    try {
                        var props = readVmxProperties(sc, f.getKey());
                        if (props.isEmpty()) {
                            return Optional.<DataStoreEntryRef<VmwareVmStore>>empty();
                        }

                        // Without a displayName property, the entry is named after the .vmx file's
                        // base name.
                        var name = props.getOrDefault(
                                "displayName", f.getKey().getBaseName().getFileName());
                        // New VM stores start with the GUI enabled, port 22, no custom IP, no
                        // additional options, X11 forwarding off, and an encryption password that
                        // uses the none strategy.
                        var store = VmwareVmStore.builder()
                                .install(ref)
                                .definitionFile(f.getKey())
                                .encryptionPassword(OptionalEncryptedValue.of(
                                        new SecretNoneStrategy(), DataStoreAccessScope.encryption()))
                                .useGui(true)
                                .customIp(null)
                                .name(name)
                                .port(22)
                                .forwardX11(false)
                                .additionalOptions(null)
                                .build();
                        var e = DataStoreEntry.createNew(name, store);

                        // Starting from an empty state lets applyGuestOsInfo fill every OS field.
                        // The running flag and the "Running" or "Stopped" string then come from
                        // the map value.
                        var state = VmwareVmStore.State.builder().build();
                        var updatedState = applyGuestOsInfo(sc, store, state);
                        e.setStorePersistentState(updatedState.toBuilder()
                                .running(f.getValue())
                                .stateString(f.getValue() ? "Running" : "Stopped")
                                .build());

                        return Optional.<DataStoreEntryRef<VmwareVmStore>>of(e.ref());
                    } catch (Exception ex) {
                        ErrorEventFactory.fromThrowable(ex).handle();
                        return Optional.<DataStoreEntryRef<VmwareVmStore>>empty();
                    }
                })
                .flatMap(optionalRef -> optionalRef.stream())
                .toList();
    }

    /**
     * The file is decoded as US-ASCII only to inspect its first line. An empty file returns an
     * empty map, which callers treat as having no VM data.
     */
    @SneakyThrows
    private static Map<String, String> readVmxProperties(ShellControl sc, FilePath file) {
        var rawData = sc.view().readRawFile(file);
        // Peek at beginning
        var asciiString = new String(rawData, StandardCharsets.US_ASCII);
        var firstLine = asciiString.lines().findFirst();
        if (firstLine.isEmpty()) {
            return Map.of();
        }

        // Only the first line is checked for an .encoding declaration
        var dataCharset = StandardCharsets.UTF_8;
        // A first line such as .encoding = "windows-1252" selects that charset for the full
        // decode; otherwise UTF-8 is used.
        var dataCharsetMatcher = Pattern.compile("^.encoding = \"(.+)\"$").matcher(firstLine.get());
        if (dataCharsetMatcher.matches()) {
            try {
                var declaredCharset = Charset.forName(dataCharsetMatcher.group(1));
                dataCharset = declaredCharset;
            } catch (UnsupportedCharsetException ex) {
                // An unsupported charset name is reported as an expected, omitted event, and
                // decoding continues with UTF-8.
                ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
            }
        }

        var dataString = new String(rawData, dataCharset);
        return PropertiesFormatsParser.parse(dataString, "=");
    }

    /**
     * Derives the OS name, OS type and display name from the .vmx file, filling only fields that
     * are null in the given state, so existing values win. The state is returned unchanged when
     * the file yields no properties.
     */
    public static VmwareVmStore.State applyGuestOsInfo(
            ShellControl sc, VmwareVmStore store, VmwareVmStore.State state) {
        var props = readVmxProperties(sc, store.getDefinitionFile());
        if (props.isEmpty()) {
            return state;
        }

        // guestInfo.detailed.data holds its own key='value' pairs, which are parsed with ' as the
        // quote character.
        var detailedMap = Optional.ofNullable(props.get("guestInfo.detailed.data"))
                .map(s -> PropertiesFormatsParser.parseLine(s, "=", "'"))
                .orElse(Map.of());
        var name = detailedMap.get("prettyName");
        // prettyName is cut at its first comma, for example "Ubuntu 22.04, 64-bit" becomes "Ubuntu
        // 22.04". When it is missing, the name falls back to guestOS, then displayName, then
        // "Unknown".
        name = name != null ? name.split(",")[0] : null;
        name = name != null ? name : detailedMap.get("guestOS");
        name = name != null ? name : detailedMap.get("displayName");
        name = name != null ? name : "Unknown";
        var family = detailedMap.get("familyName");
        // A familyName of "Windows" maps to WINDOWS, "Linux" maps to LINUX, and any other value
        // maps to MACOS. Without a familyName, a name containing "windows" in any case gives
        // WINDOWS and anything else gives LINUX, so "Unknown" becomes LINUX.
        OsType.Any familyOs = family == null
                ? null
                : (family.equals("Windows")
                        ? OsType.WINDOWS
                        : family.equals("Linux") ? OsType.LINUX : OsType.MACOS);
        familyOs = familyOs != null
                ? familyOs
                : (name.toLowerCase().contains("windows") ? OsType.WINDOWS : OsType.LINUX);

        // The top-level .vmx displayName is preferred over the guest OS name.
        var displayName = props.get("displayName");
        displayName = displayName != null ? displayName : name;
        return state.toBuilder()
                .osName(state.getOsName() != null ? state.getOsName() : name)
                .osType(state.getOsType() != null ? state.getOsType() : familyOs)
                .displayName(state.getDisplayName() != null ? state.getDisplayName() : displayName)
                .build();
    }

    /**
     * Output is marked sensitive because the command carries -vp. Output containing "Incorrect
     * password" is reworded and rethrown as an expected error. Any other process failure returns
     * null, so callers must handle null.
     */
    @SneakyThrows
    public static String getToolsState(ShellControl shellControl, VmwareVmStore store) throws ProcessOutputException {
        try {
            return shellControl.command(buildVmrunCommand(store, false, true)
                            .add("checkToolsState")
                            .addFile(store.getDefinitionFile()))
                    .sensitive()
                    .readStdoutOrThrow();
        } catch (ProcessOutputException e) {
            if (e.getOutput().contains("Incorrect password")) {
                e.replaceOutput("Incorrect password", "Incorrect or missing encryption password for VM");
                throw ErrorEventFactory.expected(e);
            }
            return null;
        }
    }

    /**
     * Any failure is wrapped in an IllegalStateException carrying a hint, preconfigured as an
     * expected error with the networking documentation link, and then thrown.
     */
    public static String getGuestIpAddress(ShellControl shellControl, VmwareVmStore store) {
        String ip;
        try {
            ip = shellControl.command(buildVmrunCommand(store, false, true)
                            .add("getGuestIPAddress")
                            .addFile(store.getDefinitionFile()))
                    .sensitive()
                    .readStdoutOrThrow();
        } catch (Exception e) {
            var ex = new IllegalStateException(
                    e.getMessage()
                            + "\n\n"
                            + "Either make sure that open-vm-tools are installed and running or maybe wait a bit until the VM network adapter has properly initialized and has obtained an IP address.");
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .expected()
                    .documentationLink(DocumentationLink.VMWARE_NETWORKING));
            throw ex;
        }

        // A literal output of "unknown" is treated as having no address and raises an expected
        // error instead of being returned.
        if ("unknown".equals(ip)) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Unable to determine guest IP address. Is open-vm-tools running properly?"));
        }
        return ip;
    }
}
