/*
 * Wraps the vmrun tool and the .vmx definition files of a VMware installation. It builds vmrun
 * command lines, discovers VMs, reads guest details from .vmx files and queries tools state and
 * guest IP. findVmEntries merges vmrun's list of running VMs with a directory scan for stopped
 * ones. It then creates one store entry per .vmx file and seeds that entry's state through
 * applyGuestInfo, which reads the file through readVmxConfig. Every command and file read goes
 * through the given ShellControl, so it acts on that control's host.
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

    /**
     * The vmrun path is resolved lazily, through the control the command later runs on. Only
     * interactive commands carry guest credentials: -gu with the identity's username and -gp with
     * the password. They also get -vp with the encryption password unless its strategy is
     * SecretNoneStrategy.
     */
    public static CommandBuilder buildVmrunCommand(VmwareVmStore store, boolean interactive) throws Exception {
        var b = CommandBuilder.of().addFile(control -> {
            return store.getInstall().getStore().getVmrun(control);
        });
        if (interactive) {
            b.add("-gu")
                    .addFile(store.getIdentity()
                            .unwrap()
                            .getUsername()
                            .retrieveUsername())
                    .add("-gp")
                    .addFile(store.getPasswordSupplier().get().getSecretValue());
            if (!(store.getEncryptionPassword().getValue() instanceof SecretNoneStrategy)) {
                b.add("-vp").addFile(store.getEncryptionPasswordSupplier().get().getSecretValue());
            }
        }
        return b;
    }

    /**
     * Queries the installation name and version on the host and stores them in a copy of the
     * current state. All other state fields stay as they were.
     */
    public static void updateInstallationState(ShellControl control, VmwareInstall install) {
        var displayName = install.getInstallationType().queryInstallationName(control);
        var version = install.getInstallationType().queryVersion(control);
        install.setState(((VmwareInstall.VmwareInstallationState) install.getState()).toBuilder()
                .installationName(displayName)
                .installationVersion(version)
                .build());
    }

    public static List<DataStoreEntryRef<VmwareVmStore>> findVmEntries(
            ShellControl control, DataStoreEntryRef<VmwareInstall> ref) throws Exception {
        // The candidate directories form a set, so a base directory that is both the default
        // location and the parent of a running VM is scanned only once.
        var baseDirectories = new HashSet<FilePath>();
        var vmPath = ref.getStore().getInstallationType().getDefaultVmDirectory(control);
        if (control.view().directoryExists(vmPath)) {
            baseDirectories.add(vmPath);
        }

        // Maps each .vmx path to whether that VM is running. Insertion order is kept, so running
        // VMs reported by vmrun come first in the result.
        var found = new LinkedHashMap<FilePath, Boolean>();
        var file = ref.getStore()
                .getVmrun(control);
        var out = control.command(CommandBuilder.of().addFile(file).add("list")).readStdoutOrThrow();
        // The first output line is skipped. Each remaining line is taken as the .vmx path of a
        // running VM, and its grandparent becomes a base directory; for example, /vms/web/web.vmx
        // adds /vms.
        out.lines().skip(1).forEach(line -> {
            var path = FilePath.of(line);
            found.put(path, true);
            var base =
                    path.getParent().getParent().toDirectory();
            if (base == null) {
                return;
            }

            baseDirectories.add(base);
        });

        // Each subdirectory of a base directory is searched for files ending in .vmx. putIfAbsent
        // records them as stopped but keeps a running flag already set from vmrun.
        for (var dir : baseDirectories) {
            List<FileEntry> entries;
            try (var stream = control.getShellDialect().listFiles(null, control, dir.toString(), true)) {
                entries = stream.toList();
            }
            for (FileEntry fileEntry : entries) {
                FileEntry vmDirectory = fileEntry;
                if (vmDirectory.getKind() != FileKind.DIRECTORY) {
                    continue;
                }

                try (var stream = control.getShellDialect()
                        .listFiles(null, control, vmDirectory.getPath().toString(), true)) {
                    for (FileEntry vmFileInDir : stream.toList()) {
                        if (vmFileInDir.getKind() != FileKind.FILE
                                || !vmFileInDir.getPath().toString().endsWith(".vmx")) {
                            continue;
                        }
                        found.putIfAbsent(vmFileInDir.getPath(), false);
                    }
                }
            }
        }

        // A VM that fails while being read is reported and dropped, and the remaining VMs are
        // still returned.
        return found.entrySet().stream()
                .map(e -> {
                    try {
                        var config = readVmxConfig(control, e.getKey());
                        // The name comes from the displayName key of the .vmx file, falling back
                        // to the file's base name.
                        var name = config.getOrDefault(
                                "displayName", e.getKey().getBaseName().getFileName());
                        var store = VmwareVmStore.builder()
                                .install(ref)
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
                        var initialState = VmwareVmStore.VmwareVmState.builder().build();
                        var guestState = applyGuestInfo(control, store, initialState);
                        // The running flag and state string come from discovery: "Running" for VMs
                        // listed by vmrun and "Stopped" for VMs found only on disk.
                        var binding = guestState
                                .toBuilder()
                                .running(e.getValue())
                                .stateString(e.getValue() ? "Running" : "Stopped")
                                .build();
                        entry.setStorePersistentState(binding);
                        return Optional.of(entry.ref());
                    } catch (Exception ex) {
                        ErrorEventFactory.fromThrowable(ex).handle();
                        return Optional.<DataStoreEntryRef<VmwareVmStore>>empty();
                    }
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @SneakyThrows
    private static Map<String, String> readVmxConfig(ShellControl control, FilePath entry) {
        // The first line is decoded as US-ASCII to look for an encoding declaration before the
        // whole file is decoded. An empty file makes orElseThrow fail, and SneakyThrows rethrows
        // checked exceptions without declaring them.
        var bytes = control.view().readRawFile(entry);
        var header = new String(bytes, StandardCharsets.US_ASCII)
                .lines()
                .findFirst()
                .orElseThrow();
        Charset charset;
        // Any single character may come before "encoding", and the quoted value names the charset
        // for the whole file. Without a match, or when the JVM does not support the named charset,
        // UTF-8 is used; the unsupported case is reported as an omitted error.
        var pattern = Pattern.compile("^.encoding = \"(.+)\"$");
        var matcher = pattern.matcher(header);
        if (!matcher.matches()) {
            charset = StandardCharsets.UTF_8;
        } else {
            try {
                charset = Charset.forName(matcher.group(1));
            } catch (UnsupportedCharsetException ignored) {
                ErrorEventFactory.fromThrowable(ignored).omit().handle();
                charset = StandardCharsets.UTF_8;
            }
        }
        var content = new String(bytes, charset);
        return PropertiesFormatsParser.parse(content, "=");
    }

    public static VmwareVmStore.VmwareVmState applyGuestInfo(
            ShellControl control, VmwareVmStore store, VmwareVmStore.VmwareVmState initialState) {
        // The guestInfo.detailed.data value is parsed as one line of key=value pairs quoted with
        // single quotes. A missing key gives an empty map.
        var vmxConfig = readVmxConfig(control, store.getDefinitionFile());
        var infoMap = Optional.ofNullable(vmxConfig.get("guestInfo.detailed.data"))
                .map(s -> PropertiesFormatsParser.parseLine(s, "=", "'"))
                .orElse(Map.of());
        var prettyName = infoMap.get("prettyName");
        if (prettyName != null) {
            // Only the part of prettyName before its first comma is kept, so "A, B" becomes "A".
            prettyName = prettyName.split(",")[0];
        }
        // The OS name falls back from prettyName to guestOS, then to the info map's displayName,
        // then to "Unknown".
        var detected = (prettyName != null ? prettyName : infoMap.get("guestOS"));
        if (detected == null) {
            detected = infoMap.get("displayName");
        }
        if (detected == null) {
            detected = "Unknown";
        }
        var family = infoMap.get("familyName");
        // A familyName of "Windows" maps to WINDOWS and "Linux" maps to LINUX; any other value
        // that is present maps to MACOS. Without a family, a detected name containing "windows" in
        // any case means WINDOWS, and anything else means LINUX.
        OsType.Any familyType = family == null
                ? null
                : family.equals("Windows")
                        ? OsType.WINDOWS
                        : family.equals("Linux") ? OsType.LINUX : OsType.MACOS;
        if (familyType == null) {
            familyType = detected.toLowerCase().contains("windows") ? OsType.WINDOWS : OsType.LINUX;
        }

        var displayName = vmxConfig.get("displayName");
        if (displayName == null) {
            displayName = detected;
        }
        // Values already set in the given state win, and detected values only fill fields that are
        // null.
        return initialState
                .toBuilder()
                .osName(initialState.getOsName() != null ? initialState.getOsName() : detected)
                .osType(initialState.getOsType() != null ? initialState.getOsType() : familyType)
                .displayName(initialState.getDisplayName() != null ? initialState.getDisplayName() : displayName)
                .build();
    }

    @SneakyThrows
    public static String queryToolsState(ShellControl control, VmwareVmStore store) {
        // The command is non-interactive, so it passes no guest credentials. When no output can be
        // read, the method returns null.
        var cmd = buildVmrunCommand(store, false).add("checkToolsState").addFile(store.getDefinitionFile());
        var out = control.command(cmd).readStdoutIfPossible();
        return out.orElse(null);
    }

    public static String getGuestIpAddress(ShellControl control, VmwareVmStore store) {
        String out;
        try {
            // Any failure of the command is rethrown as an expected error whose message adds a
            // hint about the guest tools and the network adapter.
            var cmd = buildVmrunCommand(store, false).add("getGuestIPAddress").addFile(store.getDefinitionFile());
            out = control.command(cmd).readStdoutOrThrow();
        } catch (Exception e) {
            throw ErrorEventFactory.expected(new IllegalStateException(e.getMessage()
                    + "\n\nEither make sure that open-vm-tools are installed and running or maybe wait a bit until the VM network adapter has properly initialized and has obtained an IP address."));
        }
        // An output of "unknown" from vmrun is also treated as a failure.
        if ("unknown".equals(out)) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to determine guest IP address. Does your open-vm-tools installation support that?"));
        }
        return out;
    }
}
