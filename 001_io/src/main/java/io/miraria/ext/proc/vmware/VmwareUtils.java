/*
 * Helpers that drive the vmrun tool of a VMware installation over a shell. listVirtualMachines
 * gathers candidate folders from the product's default directory and from the paths of machines
 * reported by "vmrun list". It collects the .vmx files one folder level below them and builds a
 * machine entry per file. readVmxProperties decodes a .vmx file using the encoding declared on its
 * first line, and fillGuestInfo derives the OS name, type and display name from it.
 * createVmrunCommand is the common prefix for the tools-state and guest-IP queries.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileKind;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.secret.SecretNoneStrategy;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VmwareUtils {

    @SneakyThrows
    public static CommandBuilder createVmrunCommand(VmwareMachineStore store, boolean withGuestCredentials) {
        CommandBuilder b = CommandBuilder.of().addFile(shellControl -> store.getInstall()
                .getStore()
                .getVmrun(shellControl));
        if (withGuestCredentials) {
            b.add("-gu").addFile(store.getIdentity().unwrap().getUsername().retrieveUsername());
            b.add("-gp").addFile(store.getPasswordSupplier().get().getSecretValue());
            if (!(store.getEncryptionPassword().getValue() instanceof SecretNoneStrategy)) {
                b.add("-vp").addFile(store.getEncryptionPasswordSupplier().get().getSecretValue());
            }
        }
        return b;
    }

    /**
     * Queries name and version through the given shell, then replaces the state via toBuilder, so
     * showNonRunning survives.
     */
    public static void updateInstallationInfo(ShellControl sc, VmwareInstallationStore store) {
        var name = store.getInstallationType().getDisplayName(sc);
        var version = store.getInstallationType().queryVersion(sc);
        store.setState(store.getState().toBuilder()
                .installationName(name)
                .installationVersion(version)
                .build());
    }

    public static List<DataStoreEntryRef<VmwareMachineStore>> listVirtualMachines(
            ShellControl shellControl, DataStoreEntryRef<VmwareInstallationStore> installationRef) throws Exception {
        // A set, so the default directory and the same folder derived from several running
        // machines are scanned once.
        var virtualMachineDirectories = new HashSet<FilePath>();
        var defaultDir = installationRef.getStore().getInstallationType().getDefaultVmDirectory(shellControl);

        if (shellControl.view().directoryExists(defaultDir)) {
            virtualMachineDirectories.add(defaultDir);
        }

        // Keyed by .vmx path, with true meaning running. Insertion order puts running machines
        // first and stopped ones found on disk after them.
        var runningMachines = new LinkedHashMap<FilePath, Boolean>();
        var vmrun = installationRef.getStore().getVmrun(shellControl);
        var running = shellControl
                .command(CommandBuilder.of().addFile(vmrun).add("list"))
                .readStdoutOrThrow();
        // The first line of the output is a header, the rest are the .vmx files of running machines
        running.lines().skip(1).forEach(s -> {
            FilePath f = FilePath.of(s);
            runningMachines.put(f, true);
            // Takes the grandparent folder of each running .vmx, e.g. /vms/a/a.vmx gives /vms, so
            // sibling machine folders get scanned too. Without one, the machine is still kept as
            // running.
            var parent = f.getParent().getParent().toDirectory();
            if (parent == null) {
                return;
            }
            virtualMachineDirectories.add(parent);
        });

        for (var virtualMachineDirectory : virtualMachineDirectories) {
            List<FileEntry> files;
            try (var stream = shellControl.getShellDialect().listFiles(null, shellControl, virtualMachineDirectory.toString(), true)) {
                files = stream.toList();
            }
            // Only .vmx files exactly one level inside subfolders are found: /vms/b/b.vmx is
            // collected, /vms/b.vmx is not.
            for (var file : files) {
                if (file.getKind() == FileKind.DIRECTORY) {
                    try (var list = shellControl
                            .getShellDialect()
                            .listFiles(null, shellControl, file.getPath().toString(), true)) {
                        for (Iterator<FileEntry> iterator = list.iterator(); iterator.hasNext(); ) {
                            FileEntry entry = iterator.next();
                            if (entry.getKind() == FileKind.FILE
                                    && entry.getPath().toString().endsWith(".vmx")) {
                                // putIfAbsent keeps the true flag of machines already reported as
                                // running.
                                runningMachines.putIfAbsent(entry.getPath(), false);
                            }
                        }
                    }
                }
            }
        }

        // Each machine is built separately; a failure is reported and drops only that machine from
        // the result.
        return runningMachines.entrySet().stream()
                .map(e -> {
                    try {
                        var props = VmwareUtils.readVmxProperties(shellControl, e.getKey());
                        // Uses the displayName property, else the file's base name.
                        var name = props.getOrDefault("displayName", e.getKey().getBaseName().getFileName());
                        // New entries default to SSH port 22, GUI use, no X11 forwarding and no
                        // encryption password.
                        var store = VmwareMachineStore.builder()
                                .install(installationRef)
                                .definitionFile(e.getKey())
                                .encryptionPassword(EncryptedValue.of(new SecretNoneStrategy()))
                                .useGui(true)
                                .customIp(null)
                                .name(name)
                                .port(22)
                                .forwardX11(false)
                                .additionalOptions(null)
                                .build();
                        var entry = DataStoreEntry.createNew(name, store);
                        var state = VmwareMachineStore.State.builder().build();
                        // The empty state lets fillGuestInfo take every value from the .vmx file
                        // before the running flag and label are set.
                        state = VmwareUtils.fillGuestInfo(shellControl, store, state);
                        state = state.toBuilder()
                                .running(e.getValue())
                                .stateString(e.getValue() ? "Running" : "Stopped")
                                .build();
                        entry.setStorePersistentState(state);
                        return Optional.of(entry.ref());
                    } catch (Exception exception) {
                        ErrorEventFactory.fromThrowable(exception).handle();
                        return Optional.empty();
                    }
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @SneakyThrows
    private static Map<String, String> readVmxProperties(ShellControl shellControl, FilePath file) {
        // Raw bytes are needed because the encoding is known only after reading the first line. An
        // empty file makes orElseThrow fail, and @SneakyThrows passes that to the caller.
        var data = shellControl.view().readRawFile(file);
        // The first line may declare the encoding of the rest of the file
        var charsetLine =
                new String(data, StandardCharsets.US_ASCII).lines().findFirst().orElseThrow();
        // The leading dot matches any single character, so a line such as .encoding = "UTF-8"
        // yields the group UTF-8.
        var pattern = Pattern.compile("^.encoding = \"(.+)\"$");
        Matcher matcher = pattern.matcher(charsetLine);
        Charset charset;
        if (!matcher.matches()) {
            charset = StandardCharsets.UTF_8;
        } else {
            try {
                charset = Charset.forName(matcher.group(1));
            } catch (UnsupportedCharsetException e) {
                // An unsupported encoding name is reported as expected and omitted, and decoding
                // falls back to UTF-8.
                ErrorEventFactory.fromThrowable(e).omit().expected().handle();
                charset = StandardCharsets.UTF_8;
            }
        }
        var content = new String(data, charset);
        // Splits each line into key and value at the equals sign.
        var props = PropertiesFormatsParser.parse(content, "=");
        return props;
    }

    public static VmwareMachineStore.State fillGuestInfo(
            ShellControl sc, VmwareMachineStore vm, VmwareMachineStore.State state) {
        var base = readVmxProperties(sc, vm.getDefinitionFile());
        // guestInfo.detailed.data holds single-quoted key='value' pairs; when it is absent, an
        // empty map drives every fallback below.
        var parsed = Optional.ofNullable(base.get("guestInfo.detailed.data"))
                .map(s -> PropertiesFormatsParser.parseLine(s, "=", "'"))
                .orElse(Map.of());
        var name = parsed.get("prettyName");
        if (name != null) {
            // Keeps the text before the first comma, e.g. "Ubuntu 22.04, 64-bit" becomes "Ubuntu
            // 22.04".
            var splitted = name.split(",")[0];
            name = splitted;
        }
        // Fallback order: guestOS, then displayName from the detailed data, then "Unknown".
        if (name == null) {
            name = parsed.get("guestOS");
        }
        if (name == null) {
            name = parsed.get("displayName");
        }
        if (name == null) {
            name = "Unknown";
        }
        var fam = parsed.get("familyName");
        // familyName Windows or Linux maps directly; any other family value is taken as macOS.
        OsType.Any osType = fam != null
                ? (fam.equals("Windows") ? OsType.WINDOWS :
                        (fam.equals("Linux") ? OsType.LINUX : OsType.MACOS))
                : null;
        // Without a family, a name containing "windows" in any case means Windows, and everything
        // else Linux.
        if (osType == null) {
            var containsWin = name.toLowerCase().contains("windows");
            osType = containsWin ? OsType.WINDOWS : OsType.LINUX;
        }
        // The top-level displayName of the .vmx wins over the derived OS name.
        var displayName = base.get("displayName");
        if (displayName == null) {
            displayName = name;
        }
        // Values already present in the state are kept; only nulls are filled from the file.
        state = state.toBuilder()
                .osName(state.getOsName() != null ? state.getOsName() : name)
                .osType(state.getOsType() != null ? state.getOsType() : osType)
                .displayName(state.getDisplayName() != null ? state.getDisplayName() : displayName)
                .build();
        return state;
    }

    @SneakyThrows
    public static String queryToolsState(ShellControl sc, VmwareMachineStore vm) {
        // Runs without guest credentials; a failed command yields null instead of an exception.
        return sc.command(VmwareUtils.createVmrunCommand(vm, false)
                        .add("checkToolsState")
                        .addFile(vm.getDefinitionFile()))
                .readStdoutIfPossible()
                .orElse(null);
    }

    public static String queryGuestIpAddress(ShellControl sc, VmwareMachineStore vm) {
        String newIp;
        try {
            newIp = sc.command(VmwareUtils.createVmrunCommand(vm, false)
                            .add("getGuestIPAddress")
                            .addFile(vm.getDefinitionFile()))
                    .readStdoutOrThrow();
        } catch (Exception ex) {
            // Wraps the failure with a hint and marks it as expected with the networking
            // documentation link before rethrowing.
            var exception = new IllegalStateException(ex.getMessage()
                    + "\n\nEither make sure that open-vm-tools are installed and running or maybe wait a bit until the VM network adapter has properly initialized and has obtained an IP address.");
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(exception)
                    .expected()
                    .documentationLink(DocumentationLink.VMWARE_NETWORKING));
            throw exception;
        }

        // vmrun can print "unknown" without failing, so that output is also treated as an error.
        if ("unknown".equals(newIp)) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to determine guest IP address. Does your open-vm-tools installation support that?"));
        }
        return newIp;
    }
}
