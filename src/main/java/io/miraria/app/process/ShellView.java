/*
 * Runs file, directory, environment and identity queries on a shell by asking its current dialect
 * for each command and reading the output. The user, home directory, root flag and architecture
 * are computed on first use and kept in fields until clearCache. Named predicates and program
 * lookups are kept in maps that are read and written under this object's lock. Results depend on
 * the dialect and session at the time of the call, and clearCache drops whatever was learned
 * before it.
 */
package io.miraria.app.process;

import io.miraria.core.FailableSupplier;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * File and environment operations on the system of a shell, done through commands in its dialect.
 * Values that do not change during a session, such as the user, are cached.
 */
public class ShellView {

    protected final ShellControl shellControl;
    /**
     * getCachedPredicate results by key; a key that is absent has not been computed yet.
     */
    private final Map<String, Boolean> cachedPredicates = new HashMap<>();
    /**
     * findProgram results by name, including empty results, so a program that was not found is not
     * looked up again.
     */
    private final Map<String, Optional<FilePath>> cachedPrograms = new HashMap<>();
    private String user;
    private FilePath userHome;
    private Boolean root;
    private String arch;

    public ShellView(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    protected ShellDialect getDialect() {
        return shellControl.getShellDialect();
    }

    public void checkSupported() {
        var dialect = getDialect();
        // While no dialect is known there is nothing to check, and the call returns normally.
        if (dialect != null) {
            dialect.getDumbMode().throwIfUnsupported();
        }
    }

    public synchronized boolean getCachedPredicate(String key, FailableSupplier<Boolean> supplier) throws Exception {
        var cached = cachedPredicates.get(key);
        // Stored values are never null, so null here only means the key has not been computed.
        if (cached != null) {
            return cached;
        }

        // A null from the supplier counts as false and is cached as false. The supplier runs while
        // this object's lock is held, so other cache calls wait until it returns.
        var value = Boolean.TRUE.equals(supplier.get());
        cachedPredicates.put(key, value);
        return value;
    }

    public synchronized void setCachedPredicate(String key, boolean value) {
        cachedPredicates.put(key, value);
    }

    public synchronized void clearCache() {
        cachedPredicates.clear();
        cachedPrograms.clear();
        user = null;
        userHome = null;
        root = null;
        arch = null;
    }

    public String user() throws Exception {
        if (user == null) {
            // The output is stripped, so a trailing newline is not part of the cached user name.
            user = getDialect().printUsernameCommand(shellControl).readStdoutOrThrow().strip();
        }
        return user;
    }

    public FilePath userHome() throws Exception {
        if (userHome == null) {
            // Windows keeps the home directory in USERPROFILE and other systems in HOME; a missing
            // or blank value throws IllegalStateException.
            var variable = shellControl.getOsType() == OsType.WINDOWS ? "USERPROFILE" : "HOME";
            userHome = FilePath.of(getEnvironmentVariableOrThrow(variable));
        }
        return userHome;
    }

    public boolean isRoot() throws Exception {
        if (shellControl.getOsType() == OsType.WINDOWS) {
            // On Windows the result is always false and no command runs.
            return false;
        }

        if (root == null) {
            // id -u prints 0 only for root, so "0\n" gives true and "1000\n" gives false.
            root = shellControl.command("id -u").readStdoutOrThrow().strip().equals("0");
        }
        return root;
    }

    /**
     * The processor architecture of the system, as x86_64 or arm64 where it is one of those two,
     * otherwise as the system reports it.
     */
    public String getRecognizedArch() throws Exception {
        if (arch == null) {
            var raw = shellControl.getOsType() == OsType.WINDOWS
                    ? getEnvironmentVariableOrThrow("PROCESSOR_ARCHITECTURE")
                    : shellControl.command("uname -m").readStdoutOrThrow();
            // The match uses the stripped, lowercased text, but the default returns the stripped
            // text in its original case: "AMD64" gives x86_64, while "riscv64" stays riscv64.
            arch = switch (raw.strip().toLowerCase(Locale.ROOT)) {
                case "x86_64", "amd64", "x64" -> "x86_64";
                case "aarch64", "arm64", "armv8" -> "arm64";
                default -> raw.strip();
            };
        }
        return arch;
    }

    public OptionalInt uid() throws Exception {
        return queryId("-u");
    }

    public OptionalInt gid() throws Exception {
        return queryId("-g");
    }

    /**
     * Not cached, so every uid or gid call runs id again; on Windows nothing runs and the result
     * is empty.
     */
    private OptionalInt queryId(String option) throws Exception {
        if (shellControl.getOsType() == OsType.WINDOWS) {
            return OptionalInt.empty();
        }

        var out = shellControl.command("id " + option).readStdoutIfPossible();
        // Output that cannot be read gives empty, and output that is not an integer after
        // stripping also gives empty instead of an exception.
        if (out.isEmpty()) {
            return OptionalInt.empty();
        }

        try {
            return OptionalInt.of(Integer.parseInt(out.get().strip()));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    public FilePath pwd() throws Exception {
        // The raw output goes to FilePath.parse, whereas the other paths here are built with
        // FilePath.of.
        return FilePath.parse(shellControl
                .command(getDialect().getPrintWorkingDirectoryCommand())
                .readStdoutOrThrow());
    }

    public void cd(String directory) throws Exception {
        shellControl.command(getDialect().getCdCommand(directory)).execute();
    }

    public void cd(FilePath directory) throws Exception {
        cd(directory.toString());
    }

    public Optional<String> getEnvironmentVariable(String name) throws Exception {
        var out = shellControl
                .command(getDialect().getPrintEnvironmentVariableCommand(name))
                .readStdoutIfPossible();
        // Blank output counts as unset, so a variable set to an empty string looks the same as a
        // missing one.
        return out.map(String::strip).filter(s -> !s.isEmpty());
    }

    public String getEnvironmentVariableOrThrow(String name) throws Exception {
        return getEnvironmentVariable(name)
                .orElseThrow(() -> new IllegalStateException("Environment variable " + name + " is not set"));
    }

    public void setEnvironmentVariable(String name, String value) throws Exception {
        // The command is written straight to the shell's input as a line, so it acts on the
        // running session and no output is read.
        shellControl.writeLine(getDialect().getSetEnvironmentVariableCommand(name, value));
    }

    public void setSensitiveEnvironmentVariable(String name, String value) throws Exception {
        shellControl.writeLine(getDialect().getSetEnvironmentVariableCommand(name, value), false);
    }

    public Optional<FilePath> findProgram(String name) throws Exception {
        // The lock covers only the cache reads and writes, not the command, so two threads may run
        // the same lookup at once; the last result stored wins.
        synchronized (this) {
            var cached = cachedPrograms.get(name);
            if (cached != null) {
                return cached;
            }
        }

        var out = shellControl
                .command(getDialect().whichCommand(shellControl, name))
                .readStdoutIfPossible();
        // Only the first non-blank output line becomes the path, so for two listed paths the first
        // one is used; unreadable output caches an empty result.
        var found = out.flatMap(s -> s.lines().map(String::strip).filter(l -> !l.isEmpty()).findFirst())
                .map(FilePath::of);
        synchronized (this) {
            cachedPrograms.put(name, found);
        }
        return found;
    }

    public boolean isInPath(String name) throws Exception {
        return findProgram(name).isPresent();
    }

    public boolean isInPath(String name, boolean cache) throws Exception {
        // With cache false the entry is dropped so the lookup runs again, and its fresh result is
        // cached.
        if (!cache) {
            synchronized (this) {
                cachedPrograms.remove(name);
            }
        }
        return findProgram(name).isPresent();
    }

    public boolean fileExists(FilePath file) throws Exception {
        // Both existence checks return the outcome of the dialect's test command rather than
        // parsing any output.
        return getDialect().createFileExistsCommand(shellControl, file.toString()).executeAndCheck();
    }

    public boolean directoryExists(FilePath directory) throws Exception {
        return getDialect().directoryExists(shellControl, directory.toString()).executeAndCheck();
    }

    public void mkdir(FilePath directory) throws Exception {
        shellControl.command(getDialect().getMkdirsCommand(directory.toString())).execute();
    }

    public void moveFile(FilePath source, FilePath target) throws Exception {
        getDialect()
                .getFileMoveCommand(shellControl, source.toString(), target.toString())
                .execute();
    }

    public void deleteFile(FilePath file) throws Exception {
        getDialect().getFileDeleteCommand(shellControl, file.toString()).execute();
    }

    public byte[] readRawFile(FilePath file) throws Exception {
        return getDialect().getFileReadCommand(shellControl, file.toString()).readRawBytesOrThrow();
    }

    public String readTextFile(FilePath file) throws Exception {
        return getDialect().getFileReadCommand(shellControl, file.toString()).readStdoutOrThrow();
    }

    public void writeTextFile(FilePath file, String content) throws Exception {
        getDialect()
                .createTextFileWriteCommand(shellControl, content, file.toString())
                .execute();
    }

    /**
     * Writes the text to the given file, replacing what it held, and returns that file.
     */
    public FilePath writeTextFileDeterministic(FilePath file, String content) throws Exception {
        // The given file is returned unchanged, so a caller can chain on the same path.
        writeTextFile(file, content);
        return file;
    }

    public void writeScriptFile(FilePath file, String content) throws Exception {
        getDialect()
                .createScriptTextFileWriteCommand(shellControl, content, file.toString())
                .execute();
    }

    public void writeRawFile(FilePath file, byte[] data) throws Exception {
        // The array length is passed as the size the stream write command expects.
        writeStreamFile(file, new ByteArrayInputStream(data), data.length);
    }

    public void writeStreamFile(FilePath file, InputStream in, long size) throws Exception {
        // Try-with-resources closes the command's stdin after the copy, even when the copy throws.
        try (var out = getDialect()
                .createStreamFileWriteCommand(shellControl, file.toString(), size)
                .startExternalStdin()) {
            in.transferTo(out);
        }
    }
}
