/*
 * Implements the PowerShell side of the shell dialect contract. Each method either returns
 * PowerShell source text or wraps such text in a CommandControl obtained from the given
 * ShellControl, which the caller then runs. Paths and values are quoted through literalArgument
 * and fileArgument (single quotes, inner quotes doubled) or quoteArgument (double quotes, inner
 * quotes backtick-escaped). Many checks throw inside a try with an empty catch, so no error text
 * reaches the output; the outcome is read later through the $? test that getPrintExitCodeCommand
 * prints. The launch-command object, the terminal scripts and the stream writers choose between
 * powershell.exe, a System32 path and pwsh, and listFiles shares the static date format across
 * threads under a lock.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellLaunchCommand;
import io.miraria.core.FilePath;
import io.miraria.app.util.HttpProxy;
import io.miraria.core.OsType;
import io.miraria.core.StreamCharset;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.Data;

@Data
public class PowerShellDialect implements ShellDialect {

    /**
     * SimpleDateFormat is not thread-safe, so listFiles parses with it only inside a synchronized
     * block. Its pattern matches the LastWriteTime text that listFiles asks PowerShell to print.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Builds the argv or command line used to start this dialect's shell, both locally and as an
     * inline command with an initial directory.
     */
    private final ShellLaunchCommand launchCommand = new ShellLaunchCommand() {

        // Alias for the enclosing dialect, so the anonymous class can reach its quoting and
        // executable helpers.
        PowerShellDialect dialect = PowerShellDialect.this;
        // Caches whether the System32 powershell.exe exists. It stays null until the first Windows
        // localCommand call with pwsh support, and after that the file is never checked again.
        Boolean pwshAvailable;

        @Override
        public String inlineCdCommand(OsType.Any type, String cd) {
            // Joins the login command and the passthrough exit command with ";" and then puts the
            // cd in front. For cd C:\x the result is powershell.exe -NoProfile -NoLogo -Command
            // "cd 'C:\x';<login>;<exit>".
            var exit = loginCommand() + ";" + dialect.getPassthroughExitCommand();
            exit = "cd " + dialect.literalArgument(cd) + ";" + exit;
            return dialect.getPowershellExecutable() + " -NoProfile -NoLogo -Command \"" + exit + "\"";
        }

        @Override
        public List<String> loginCommand(OsType.Any type) {
            // The profile is skipped here, unlike the non-Windows localCommand, which omits
            // -NoProfile.
            return List.of(dialect.getExecutableName(), "-NoLogo", "-NoProfile");
        }

        @Override
        public List<String> localCommand() {
            // On non-Windows hosts the shell starts directly by name and its profile loads.
            if (OsType.ofLocal() != OsType.WINDOWS) {
                return List.of(dialect.getExecutableName(), "-NoLogo");
            }

            var pwsh = Path.of("powershell");
            // With pwsh support, the absolute path under SystemRoot is preferred when that file
            // exists. Otherwise the flag is forced false, so powershell.exe is resolved through
            // PATH.
            if (dialect.supportsPwsh()) {
                var systemRoot = AppSystemInfo.ofWindows().getSystemRoot();
                pwsh = systemRoot.resolve("System32", "WindowsPowerShell", "v1.0", "powershell.exe");
                if (pwshAvailable == null) {
                    pwshAvailable = Files.isRegularFile(pwsh);
                }
            } else {
                pwshAvailable = false;
            }
            // The outer shell switches the console to code page 65001 through chcp, starts a
            // nested interactive shell of the same executable, and exits when that shell ends.
            // This way the interactive session runs with UTF-8 console output.
            return List.of(
                    pwshAvailable ? pwsh.toString() : dialect.getPowershellExecutable(),
                    "-NoLogo",
                    "-NoProfile",
                    "-Command",
                    "& \"$env:SystemRoot\\System32\\chcp.com\" 65001 | Out-Null;"
                            + (pwshAvailable ? pwsh.toString() : dialect.getPowershellExecutable())
                            + " -NoProfile -NoLogo;exit");
        }
    };

    @Override
    public String formatError(String msg) {
        // Cheap pre-check before splitting: a message without any '+' can't contain the trailing
        // "+ ..." detail block.
        if (msg.contains("+")) {
            // PowerShell always prints more detailed error information than usually needed
            // Try to strip that
            var lines = msg.lines().toList();
            int firstLineWithException = -1;
            // Walks up from the last line while lines start with "+ ". The loop stops at the first
            // other line, so the index ends on the topmost line of the trailing block.
            for (int i = lines.size() - 1; i >= 0; i--) {
                var line = lines.get(i);
                if (line.strip().startsWith("+ ")) {
                    firstLineWithException = i;
                } else {
                    break;
                }
            }

            if (firstLineWithException > 0) {
                return String.join("\n", lines.subList(0, firstLineWithException - 1));
            }
        }

        return msg;
    }

    @Override
    public String setEnvironmentVariableFromScriptCommand(String var, FilePath path) {
        // Runs the script and stores its captured stdout in the variable. For var FOO and path
        // /tmp/a.ps1 this yields $env:FOO="$(& "/tmp/a.ps1")".
        return "$env:" + var + "=\"$(& \"" + path + "\")\"";
    }

    @Override
    public String unsetEnvironmentVariableCommand(String name) {
        // The Test-Path guard keeps rm from raising an error when the variable is not set.
        return "if (Test-Path env:" + name + ") { rm env:" + name + " }";
    }

    @Override
    public String prepareEnvironmentForCustomTerminalScripts() {
        return null;
    }

    @Override
    public CommandBuilder launchAsync(CommandBuilder builder, boolean window) {
        // Start-Process takes the first base part as -FilePath. The remaining parts are joined
        // with spaces into one double-quoted -ArgumentList string. buildBaseParts is evaluated
        // once for each of the two lambdas. Environment variables are carried over from the
        // wrapped builder, and -NoNewWindow is added only when window is false.
        return CommandBuilder.of().environment(builder.getEnvironmentVariables())
                .add("Start-Process")
                .addIf(!window, "-NoNewWindow")
                .add("-FilePath")
                .add(cc -> builder.buildBaseParts(cc).getFirst())
                .add("-ArgumentList")
                .add(cc -> {
                    var list = builder.buildBaseParts(cc);
                    var stripped = list.stream().skip(1).collect(Collectors.joining(" "));
                    return quoteArgument(stripped);
                });
    }

    @Override
    public String terminalLauncherScript(UUID request, String titleString, boolean clearScreen) {
        // The continue jumps back to the top of the while loop in the launcher script, which
        // restarts the whole wait/launch sequence. Any other key falls through to the following
        // exit.
        var restartPrompt = """
                echo ""
                echo "Press [r] to restart or any other key to close this session ..."
                Start-Sleep -Milliseconds 1000
                $key = $Host.UI.RawUI.ReadKey('NoEcho,IncludeKeyDown')
                if ($key.Character -eq "r") {
                    continue
                }
                """;

        // Offers the restart prompt only when $LASTEXITCODE is non-zero. Used when clearScreen is
        // false, so a successful session closes without asking.
        var closePrompt = """
                if ($LASTEXITCODE) {
                %s
                }
                """.formatted(restartPrompt.strip());

        // The CLI is called twice with the same beacon port and request id: first to wait until
        // the request is ready, then to obtain the path of the script to run.
        var beaconPort = AppBeaconServer.get().getPort();
        var miraRia = AppInstallation.ofCurrent().getCliExecutablePath();
        // Ten placeholders, filled in order: title command, CLI path, port, request, prompt, then
        // CLI path, port, request, prompt, and the prompt after the script has run. A failing CLI
        // call prompts and exits with its code. A printed path that is not an existing file pauses
        // and exits 1.
        var base = """
                & "$env:SystemRoot\\System32\\chcp.com" 65001 | Out-Null
                while ($true) {
                %s
                & "%s" terminal-wait --port %s --request %s
                if ($LASTEXITCODE) {
                    %s
                    exit $LASTEXITCODE
                }

                $Script="$(& '%s' terminal-launch --port %s --request %s)"
                if ($LASTEXITCODE) {
                    %s
                    exit $LASTEXITCODE
                }

                If (Test-Path "$Script" -PathType Leaf) {
                    & "$Script"
                    %s
                    exit 0
                } else {
                    pause
                    exit 1
                }
                }
                """.formatted(
                        changeTitleCommand(titleString),
                        miraRia,
                        beaconPort,
                        request,
                        clearScreen ? restartPrompt : closePrompt,
                        miraRia,
                        beaconPort,
                        request,
                        clearScreen ? restartPrompt : closePrompt,
                        clearScreen ? restartPrompt : closePrompt);
        // Resets the process-scope policy to Undefined and reads the effective policy. If that
        // policy is AllSigned, Restricted or Default, RemoteSigned is set for the process only
        // while the launcher runs and is reset afterwards. The launcher text is inlined in both
        // branches, so it appears twice in the result.
        var r =
                """
                Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                $policy=Get-ExecutionPolicy
                if (($policy -eq "AllSigned") -or ($policy -eq "Restricted") -or ($policy -eq "Default")) {
                    Set-ExecutionPolicy -ExecutionPolicy RemoteSigned -Scope Process -Force
                    %s
                    Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                } else {
                    %s
                }
                """
                        .formatted(base, base);
        return r;
    }

    @Override
    public String getExecutableName() {
        return "powershell";
    }

    @Override
    public boolean isCompatibleTo(ShellDialect other) {
        // Posix dialects count as compatible here, as well as this dialect.
        return other instanceof PosixDialect || other instanceof PowerShellDialect;
    }

    @Override
    public String getCatchAllVariable() {
        return "$args";
    }

    @Override
    public String queryVersion(ShellControl processControl) throws Exception {
        // Prints the version as "powershell vMajor.Minor.Build", for example powershell
        // v5.1.19041.
        return processControl
                .command("$v = $PSVersionTable.PSVersion; \"powershell v$($v.Major).$($v.Minor).$($v.Build)\"")
                .readStdoutOrThrow();
    }

    @Override
    public CommandControl queryFileSize(ShellControl pc, String input) {
        return pc.command("(Get-Item %s).Length".formatted(fileArgument(input)));
    }

    @Override
    public long queryDirectorySize(ShellControl pc, String directory) throws Exception {
        // Sums the Length of every item found recursively, with errors suppressed, and prints only
        // the bare number through -Expand Sum.
        var fileList = pc.command(CommandBuilder.of()
                        .add("Get-ChildItem", "-Recurse", "-ErrorAction", "SilentlyContinue")
                        .addFile(directory)
                        .add("|")
                        .add("Measure-Object", "-ErrorAction", "SilentlyContinue", "-Sum", "Length", "|")
                        .add("Select-Object", "-Expand", "Sum"))
                .readStdoutAndStderr();
        // Empty first output, for example from an empty directory where Measure-Object prints no
        // sum, counts as 0. Any other non-numeric text makes Long.parseLong throw.
        return fileList[0].isEmpty() ? 0 : Long.parseLong(fileList[0]);
    }

    @Override
    public CommandControl prepareUserTempDirectory(ShellControl sc, String path) {
        // getMkdirsCommand uses -Force, so an already existing directory is not reported as an
        // error.
        return sc.command(getMkdirsCommand(path));
    }

    @Override
    public FilePath getInitFileName(ShellControl sc, int cacheKey) {
        // One init script per cache key in the system temp directory; cacheKey 42 gives
        // miraria-42.ps1.
        return sc.getSystemTemporaryDirectory().join("miraria-" + cacheKey + ".ps1");
    }

    @Override
    public CommandControl directoryExists(ShellControl sc, String path) {
        // A missing directory throws inside the try and is swallowed by the empty catch, so
        // nothing is printed on either outcome.
        return sc.command(String.format(
                "try {If (-not (Test-Path %s -PathType Container)) {throw \"Directory does not exist\"}} catch {}",
                fileArgument(path)));
    }

    @Override
    public CommandControl evaluateExpression(ShellControl sc, String input) {
        // Double quotes let PowerShell expand variables and subexpressions in input. Each inner
        // quote gets a backtick through the $0 group reference, so a"b becomes echo "a`"b".
        return sc.command("echo \"" + input.replaceAll("\"", "`$0") + "\"");
    }

    @Override
    public CommandControl resolveDirectory(ShellControl sc, String dir) {
        // On failure the exception goes to stderr through WriteErrorLine, and the throw-and-catch
        // that follows marks the statement as failed without extra output.
        return sc.command(String.format(
                "try {echo $([IO.Path]::GetFullPath(%s))} catch {$host.ui.WriteErrorLine($_);try {throw \"Resolve failed\"} catch {}} ",
                fileArgument(dir)));
    }

    @Override
    public String literalArgument(String s) {
        // Single-quoted strings are not expanded, and a quote is escaped by doubling it: O'Brien
        // becomes 'O''Brien'.
        return "'" + s.replaceAll("'", "''") + "'";
    }

    @Override
    public String fileArgument(String file) {
        // Uses the same escaping as literalArgument, kept as a separate method for path arguments.
        return "'" + file.replaceAll("'", "''") + "'";
    }

    @Override
    public String quoteArgument(String s) {
        // Escapes inner double quotes with a backtick through the $0 group reference; say "hi"
        // becomes "say `"hi`"".
        var replaced = s.replaceAll("[\"]", "`$0");
        return "\"" + replaced + "\"";
    }

    @Override
    public String prepareTerminalEnvironmentCommands(boolean colored) {
        // Proxy environment variables are emitted only when colored is true; otherwise that
        // placeholder stays empty.
        var proxy = colored
                ? HttpProxy.getEnvironmentVariables().entrySet().stream()
                        .map(e -> getSetEnvironmentVariableCommand(e.getKey(), e.getValue()))
                        .collect(Collectors.joining("\n"))
                : "";
        // Forces 256-color and truecolor terminal variables and removes NO_COLOR, so colored
        // output is not suppressed.
        return """
               $env:TERM="xterm-256color"
               $env:COLORTERM="truecolor"
               %s
               %s
               """
                .formatted(unsetEnvironmentVariableCommand("NO_COLOR"), proxy);
    }

    @Override
    public String addToPathVariableCommand(List<String> input, boolean prepend) {
        // With prepend true the existing PATH comes first: input [C:\a] gives
        // $env:PATH="$env:PATH;C:\a". With false it gives $env:PATH="C:\a;$env:PATH".
        var s = prepend
                ? "$env:PATH;" + String.join(";", input)
                : String.join(";", input) + ";$env:PATH";
        return "$env:PATH=\"" + s + "\"";
    }

    @Override
    public String changeTitleCommand(String title) {
        // The title is literal-quoted, so $ or quotes inside it print as written.
        return String.format("$Host.UI.RawUI.WindowTitle = %s", literalArgument(title));
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl shellControl, String file, long contentSize) {
        // A size must be known up front, because the write script stops after exactly that many
        // bytes.
        if (contentSize < 0) {
            throw new IllegalArgumentException();
        }

        // An empty content only needs the file to be created
        if (contentSize == 0) {
            // -Force creates the file, or replaces an existing one, without reading stdin.
            var cmd = shellControl
                    .command(CommandBuilder.of()
                            .add("New-Item")
                            .addFile(file)
                            .add("-ItemType", "File", "-Force"));
            return cmd;
        }

        // The script copies exactly contentSize bytes from this shell's stdin into the file.
        String localWrite = buildStreamWriteScript(file, contentSize, false);
        String command = localWrite;
        // Prefers pwsh when Get-Command finds it, otherwise powershell. The script is nested as a
        // single-quoted -Command, so its quotes are doubled a second time. Local and remote shells
        // differ only in the fallback branch, which for remote shells uses the variant that sleeps
        // after each chunk.
        if (supportsPwsh()) {
            command = shellControl.isLocal()
                    ? "if (Get-Command pwsh 2>$null) {pwsh -NoProfile -Command '"
                            + command.replaceAll("'", "''")
                            + "'} else {powershell -NoProfile -Command '"
                            + command.replaceAll("'", "''") + "'}"
                    : "if (Get-Command pwsh 2>$null) {pwsh -NoProfile -Command '"
                            + command.replaceAll("'", "''") + "'} else {powershell -NoProfile -Command '"
                            + buildStreamWriteScript(file, contentSize, true).replaceAll("'", "''") + "'}";
        }

        // The anonymous subclass writes an empty line to the parent shell before the normal close.
        // A failing write is ignored, so super.close still runs.
        var cmd = new ProcessCommandControl(shellControl, CommandBuilder.ofString(command), null) {
            @Override
            public void close() {
                try {
                    // We must add a newline to make it process the last statement
                    parent.writeLine("");
                } catch (IOException ignored) {
                } finally {
                    super.close();
                }
            }
        };
        // Allows ten seconds to start. The exit timeout of Long.MAX_VALUE milliseconds leaves long
        // transfers effectively unbounded.
        cmd.setStartTimeout(Duration.ofSeconds(10));
        // Long.MAX_VALUE milliseconds sets no practical limit on how long the transfer may take to
        // finish.
        cmd.setExitTimeout(Duration.ofMillis(Long.MAX_VALUE));
        return cmd;
    }

    private static String buildStreamWriteScript(String outputFile, long contentSize, boolean remote) {
        // Sets ErrorActionPreference to Stop and restores it in finally. Create truncates any
        // existing file. Each read asks for min(33668, left) bytes and the loop ends at left 0 or
        // a zero-byte read; 70000 bytes arrive as reads of up to 33668, 33668 and 2664. The
        // trailing backslash drops the text block's final newline. The path is quote-doubled
        // because it sits inside '%s'.
        return ("""
               $PrevErrorActionPreference = $ErrorActionPreference; try { $ErrorActionPreference = 'Stop';$i = [Console]::OpenStandardInput();$o = [System.IO.File]::Create('%s');$left=[long] %s;$buffer = new-object byte[] 33668;while (($left -gt 0) -and ($read = $i.Read($buffer, 0, [math]::Min([long] 33668, $left)))) {$o.Write($buffer, 0, $read);$left=[math]::Max($left - $read, 0)%s};$o.Close() } finally {$ErrorActionPreference = $PrevErrorActionPreference}\
               """)
                .formatted(outputFile.replaceAll("'", "''"), contentSize, remote ? ";Start-Sleep -Milliseconds 100" : "");
    }

    @Override
    public String getScriptFileEnding() {
        return "ps1";
    }

    @Override
    public String assembleCommand(String executable, Map<String, String> environmentVariables) {
        // Sets each variable before the executable and clears all but PATH afterwards, so the
        // values reach only this command.
        var builder = new StringBuilder();
        for (var entry : environmentVariables.entrySet()) {
            builder.append(getSetEnvironmentVariableCommand(entry.getKey(), entry.getValue()));
            builder.append(getConcatenationOperator());
        }
        // A quoted executable is only a string expression in PowerShell, so the call operator & is
        // needed to run it.
        builder.append(executable.startsWith("\"") || executable.startsWith("'") ? "& " + executable : executable);
        if (!environmentVariables.isEmpty()) {
            // $? is captured right after the executable, before the clearing statements overwrite
            // it. If it was false, the final throw-and-catch leaves the whole line marked as
            // failed. PATH is never reset to an empty string.
            builder.append(getConcatenationOperator()).append("$CMD_EXIT_CODE=$?");
            for (var key : environmentVariables.keySet()) {
                if (!"PATH".equalsIgnoreCase(key)) {
                    builder.append(getConcatenationOperator())
                            .append(getSetEnvironmentVariableCommand(key, ""));
                }
            }
            builder.append(getConcatenationOperator())
                    .append("if (-not $CMD_EXIT_CODE) {try {throw \"Command failed\"} catch {}}");
        }
        return builder.toString();
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fs, ShellControl sc, String file, boolean directory)
            throws Exception {
        // The backtick-escaped pipe prints as a plain |, which the parser below splits on.
        var safeDelimiter = "`|";

        String print;
        // Windows rows carry 4 fields (path, date, length, Mode). Other systems add UnixMode, User
        // and Group for 7 fields.
        if (sc.getOsType() == OsType.WINDOWS) {
            print = "$($_.Mode)";
        } else {
            print = "$($_.Mode)%s$($_.UnixMode)%s$($_.User)%s$($_.Group)"
                    .formatted(safeDelimiter, safeDelimiter, safeDelimiter);
        }

        // A directory is listed through Get-ChildItem with the directory as working directory. A
        // single file uses Get-Item -LiteralPath, with % doubled because the text passes through
        // String.format next.
        var ls = directory ? "Get-ChildItem" : "Get-Item -LiteralPath " + fileArgument(file).replace("%", "%%");
        // The quoted slashes in the .NET date format print literal '/' regardless of culture,
        // matching timestampFormat.
        var format = ls + " -Force | foreach { echo \"$($_.FullName)%s$($_.LastWriteTime.toString(\"MM'/'dd'/'yyyy HH:mm:ss\"))%s$($_.Length)%s%s\"}";
        var cmd = String.format(format, safeDelimiter, safeDelimiter, safeDelimiter, print);
        var path = FilePath.of(file);
        // The working directory is the listed directory itself, or the parent of a single file.
        var proc = sc.command(cmd)
                .withWorkingDirectory(directory ? path : path.getParent())
                .start();
        // The lambda turns each output line into an entry and returns null for lines with too few
        // fields or an unparseable date.
        var portProbe = new FileEntryIterator(proc, entry -> {
            var split = entry.split("\\|");
            if (split.length < 4) {
                return null;
            }

            var p = FilePath.of(split[0]);
            Instant date;
            try {
                // Synchronized because timestampFormat is one shared static instance.
                synchronized (timestampFormat) {
                    date = timestampFormat.parse(split[1]).toInstant();
                }
            } catch (Exception ex) {
                return null;
            }

            // Directories print an empty Length, which becomes "0". Group separators and spaces
            // are removed, so "1,024" becomes "1024".
            var sizeString = split[2].isBlank() ? "0" : split[2].replaceAll("[, ]", "");
            var mode1 = split[3];
            if (sc.getOsType() != OsType.WINDOWS) {
                if (split.length < 7) {
                    return null;
                }

                var mode2 = split[4];
                // Maps the first UnixMode character: 'd' to directory, 's' or 'p' to other, and
                // 'l' or anything else to file. The rest of the string, for example rwxr-xr-x from
                // drwxr-xr-x, is stored as permissions.
                var kind = switch (mode2.charAt(0)) {
                    case 'l' -> FileKind.FILE;
                    case 'd' -> FileKind.DIRECTORY;
                    case 's', 'p' -> FileKind.OTHER;
                    default -> FileKind.FILE;
                };

                var user = split[5];
                var group = split[6];
                // Only files keep a size; directories and other kinds get null.
                var size = kind == FileKind.FILE ? sizeString : null;
                return new FileEntry(
                        fs,
                        p,
                        date,
                        size,
                        new FileInfo.Unix(mode2.substring(1), null, user, null, group),
                        kind);
            } else {
                // A Windows Mode like d---- starts with 'd' for directories, and an 'l' anywhere
                // marks a link. Such directory entries return null.
                var isDirectory = mode1.charAt(0) == 'd';
                var isLink = mode1.contains("l");

                if (isDirectory && isLink) {
                    // Linked directories are skipped
                    return null;
                }

                var kind = isDirectory ? FileKind.DIRECTORY : FileKind.FILE;
                var size = kind == FileKind.FILE ? sizeString : null;
                // The first Mode character is dropped before the rest is stored as Windows
                // attributes, so -a--- is stored as a---.
                return new FileEntry(fs, p, date, size, new FileInfo.Windows(mode1.substring(1)), kind);
            }
        }, 0);
        // Wraps the iterator into a lazy sequential stream; closing the stream closes the
        // iterator. The Iterable returns the same iterator every time, so the stream can be
        // traversed only once.
        return StreamSupport.stream(((Iterable<FileEntry>) () -> portProbe).spliterator(), false)
                .onClose(() -> portProbe.close());
    }

    @Override
    public Stream<String> listRoots(ShellControl sc) throws Exception {
        // Non-Windows systems have the single root "/".
        if (sc.getOsType() != OsType.WINDOWS) {
            return Stream.of("/");
        } else {
            // Prints each drive's root directory without a header; blank lines are dropped and
            // padding is stripped, leaving values like C:\.
            var r = sc.command(CommandBuilder.of()
                            .add("[System.IO.DriveInfo]::GetDrives() | Format-Table RootDirectory -HideTableHeaders"))
                    .readStdoutOrThrow();
            return r.lines().filter(s -> !s.isBlank()).map(s -> s.strip());
        }
    }

    @Override
    public String getPauseCommand() {
        return "Read-Host -Prompt \"Press enter to close this session ...\"";
    }

    /**
     * A subclass returning false makes localCommand use powershell.exe and
     * createStreamFileWriteCommand skip the pwsh probe.
     */
    protected boolean supportsPwsh() {
        return true;
    }

    @Override
    public String prepareScriptContent(ShellControl sc, String content) {
        // On non-Windows a shebang through env runs the file with the PowerShell executable name;
        // Windows content only gets a CRLF terminator.
        if (sc.getOsType() != OsType.WINDOWS) {
            // Evaluate script with current shell
            return "#!/usr/bin/env " + getExecutableName() + "\n" + content + "\n";
        }

        return content + "\r\n";
    }

    @Override
    public String environmentVariable(String name) {
        return "$env:" + name;
    }

    @Override
    public String getDiscardStdoutOperator() {
        // Only the success stream is discarded; errors still reach the caller.
        return "1> $null";
    }

    @Override
    public String getDiscardAllOperator() {
        // *> redirects every PowerShell stream, not just stdout and stderr.
        return "*> $null";
    }

    @Override
    public String nullStdin(String input) {
        // Piping $null gives the command empty input instead of the shell's own stdin.
        return "$null | " + input;
    }

    @Override
    public ShellDialectAskpass getAskpass() {
        return new PowerShellAskpass(this);
    }

    @Override
    public String getSetEnvironmentVariableCommand(String variable, String value) {
        // The value is literal-quoted, so it is stored verbatim; assembleCommand passes "" to
        // clear variables.
        return "$env:" + variable + "=" + literalArgument(value);
    }

    @Override
    public String getEchoCommand(String input, boolean newLine) {
        // With newLine true the text goes to stderr through WriteErrorLine. Otherwise Write-Output
        // sends it to stdout.
        return newLine ? String.format("$host.ui.WriteErrorLine(%s)", literalArgument(input)) : String.format("Write-Output %s", literalArgument(input));
    }

    @Override
    public String getPrintVariableCommand(String input) {
        // The name is inserted raw after $, so it must be a plain variable name.
        return "echo \"$" + input + "\"";
    }

    @Override
    public CommandControl printUsernameCommand(ShellControl sc) {
        if (sc.getOsType() != OsType.WINDOWS) {
            // The user name comes from USER on Unix-like systems and from Username on Windows.
            return sc.command("echo $env:USER");
        } else {
            return sc.command("echo $env:Username");
        }
    }

    @Override
    public String getPrintStartEchoCommand(String mod) {
        // ${INVALID} expands to nothing, so the output shows mod unchanged while the echoed
        // command text holds it split apart. Since this shell echoes input, a reader scanning for
        // mod then matches only real output.
        return "echo \"" + mod.charAt(0) + "${INVALID}" + mod.substring(1) + "\"";
    }

    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl sc, String input) throws Exception {
        // When the terminal preserves output, plain reading is enough and no markers are added.
        if (sc.getTtyState().isPreservesOutput()) {
            return sc.command(input).readStdoutIfPossible();
        }

        var uuidThrow = UUID.randomUUID().toString();
        var uuidReturn = UUID.randomUUID().toString();
        // One outer pair of parentheses is removed because the input is wrapped in $( ) anyway;
        // (Get-Date) becomes Get-Date.
        var stripped = input.startsWith("(") && input.endsWith(")") ? input.substring(1, input.length() - 1) : input;
        // Surrounds the output with two random UUIDs, each broken by ${INVALID}, so only the
        // printed result and not the echoed command contains them intact.
        var cmd = String.format(
                "$output=$(%s);echo \"%s${output}%s\"",
                stripped,
                uuidThrow.substring(0, 1) + "${INVALID}" + uuidThrow.substring(1),
                uuidReturn.substring(0, 1) + "${INVALID}" + uuidReturn.substring(1));
        var out = sc.command(cmd).readStdoutIfPossible();
        if (out.isEmpty()) {
            return out;
        }

        // DOTALL and the lazy group take everything between the first start marker and the next
        // end marker, across lines. No match gives an empty result.
        var pattern = Pattern.compile(uuidThrow + "(.*?)" + uuidReturn, Pattern.DOTALL);
        var matcher = pattern.matcher(out.get());
        return matcher.find() ? Optional.of(matcher.group(1).strip()) : Optional.empty();
    }

    @Override
    public String getPrintExitCodeCommand(String mod, String uuid, String modEnd) {
        // Prints mod, the uuid and then 0 when $? was true or 1 otherwise, followed by modEnd. The
        // uuid is split with ${INVALID} for the same reason as in getPrintStartEchoCommand.
        return "echo \"" + mod + uuid.charAt(0) + "${INVALID}" + uuid.substring(1) + "$(If ($?) {0} Else {1})"
                + modEnd + "\"";
    }

    @Override
    public int assignMissingExitCode() {
        return 0xA0;
    }

    @Override
    public String getPrintEnvironmentVariableCommand(String input) {
        return "echo \"$env:" + input + "\"";
    }

    @Override
    public CommandBuilder getOpenScriptCommand(String file) {
        // Bypass lets the script run whatever the machine's execution policy is.
        return CommandBuilder.of()
                .add(getPowershellExecutable(), "-NoProfile", "-ExecutionPolicy", "Bypass", "-File")
                .addQuoted(file);
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String file, boolean clear) {
        // A null shell is treated as Windows. The wrapper applies the same temporary RemoteSigned
        // rule as terminalLauncherScript.
        if (sc == null || sc.getOsType() == OsType.WINDOWS) {
            var r =
                    """
                    Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                    $policy=Get-ExecutionPolicy
                    if (($policy -eq "AllSigned") -or ($policy -eq "Restricted") -or ($policy -eq "Default")) {
                        Set-ExecutionPolicy -ExecutionPolicy RemoteSigned -Scope Process -Force
                        & %s
                        Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                    } else {
                        & %s
                    }
                    """
                            .formatted(fileArgument(file), fileArgument(file));
            // -EncodedCommand expects Base64 of UTF-16LE text, which also avoids any quoting of
            // the script body.
            var encoded = Base64.getEncoder().encodeToString(r.getBytes(StandardCharsets.UTF_16LE));
            // Without clear, -NoExit keeps the shell open after the script ends.
            return String.format(
                    getPowershellExecutable() + " -NoProfile -NoLogo %s -EncodedCommand %s",
                    clear ? "" : "-NoExit",
                    encoded);
        } else {
            return String.format(
                    getPowershellExecutable() + " -NoProfile -NoLogo %s -File %s",
                    clear ? "" : "-NoExit",
                    fileArgument(file));
        }
    }

    @Override
    public String runScriptCommand(ShellControl sc, String file) {
        // On failure the error goes to stderr, and the throw-and-catch leaves the statement marked
        // as failed.
        return "try { & "
                + fileArgument(file)
                + "} catch {$host.ui.WriteErrorLine($_);try {throw \"Script failed\"} catch {}}";
    }

    @Override
    public String runScriptInOtherDialectCommand(ShellControl sc, String file) {
        // The file runs in a fresh powershell.exe process, not in the current shell.
        return getPowershellExecutable() + " -File " + quoteArgument(file);
    }

    @Override
    public String sourceScriptCommand(ShellControl sc, String file) {
        // Dot-sourcing runs the script in the current scope, so its variables and functions remain
        // defined afterwards.
        return ". " + fileArgument(file);
    }

    @Override
    public String executeCommandWithShell(String input) {
        return getPowershellExecutable() + " -NoLogo -Command " + literalArgument(input);
    }

    @Override
    public String getMkdirsCommand(String directory) {
        return String.format("New-Item %s -ItemType Directory -Force", fileArgument(directory));
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl sc, String source) {
        // Copies the raw bytes of the file to stdout without any text decoding.
        var cmd = """
             $i = [System.IO.File]::OpenRead(%s)
             $o = [Console]::OpenStandardOutput()
             $i.CopyTo($o)
             $i.Close()
             $o.Close()
             """
                .formatted(fileArgument(source));
        // Joined into one line with ';' so the whole copy is sent as a single command.
        cmd = cmd.lines().collect(Collectors.joining(";"));
        return sc.command(cmd);
    }

    @Override
    public String getPrintWorkingDirectoryCommand() {
        return "(Get-Location).Path";
    }

    @Override
    public StreamCharset getTextCharset() {
        return StreamCharset.UTF8;
    }

    @Override
    public StreamCharset getScriptCharset() {
        // Scripts get a UTF-8 byte order mark so Windows PowerShell reads them as UTF-8 rather
        // than the system code page.
        return StreamCharset.UTF8_BOM;
    }

    @Override
    public CommandControl getFileCopyCommand(ShellControl sc, String source, String target) {
        return sc.command(cc -> cc.add("Copy-Item").addFile(source).add("-Destination").addFile(target));
    }

    @Override
    public CommandControl getFileMoveCommand(ShellControl sc, String source, String target) {
        return sc.command(cc -> cc.add("Move-Item").addFile(source).add("-Destination").addFile(target));
    }

    @Override
    public CommandControl createTextFileWriteCommand(ShellControl sc, String input, String file) {
        // Base64 carries the text without any quoting concerns; PowerShell decodes it as UTF-8
        // before writing.
        var encoded = Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
        return sc.command(String.format(
                "[System.IO.File]::WriteAllText(%s, [System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String(\"%s\")))",
                fileArgument(file), encoded));
    }

    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl sc, String input, String file) {
        // On non-Windows systems the file is also made executable, appended after "; ".
        var chmod = sc.getOsType() == OsType.WINDOWS ? "" : "; chmod +x " + fileArgument(file);
        if (input.isEmpty()) {
            // Empty input only creates the file with an empty value.
            return sc.command("New-Item %s -ItemType File -Value \"\"".formatted(fileArgument(file)) + chmod);
        } else {
            // Each line becomes a literal string in a comma-joined array, which Out-File writes
            // one element per line; "a\nb" gives echo 'a','b' | Out-File ....
            var lines = input.lines().map(s -> literalArgument(s)).collect(Collectors.joining(","));
            return sc.command("echo " + lines + " | Out-File -Encoding utf8 " + fileArgument(file) + chmod);
        }
    }

    @Override
    public CommandControl deleteFileOrDirectory(ShellControl sc, String file) {
        // Removes directories together with their contents; -Force includes hidden and read-only
        // items.
        return sc.command(String.format("Remove-Item %s -Recurse -Force", fileArgument(file)));
    }

    @Override
    public String clearDisplayCommand() {
        return null;
    }

    @Override
    public ShellLaunchCommand getLaunchCommand() {
        return launchCommand;
    }

    @Override
    public ShellDumbMode getDumbMode() {
        // Each init line is written separately. Continue lets later statements run after errors,
        // Bypass is set only on Windows, and TERM and locale are reset to dumb and C.
        return new ShellDumbMode() {
            @Override
            public void prepareDumbInit(ShellControl bc) throws IOException {
                bc.writeLine("$ErrorActionPreference = 'Continue'");
                if (bc.getOsType() == OsType.WINDOWS) {
                    bc.writeLine("Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process");
                }
                bc.writeLine("$env:TERM=\"dumb\"");
                bc.writeLine("$env:LC_ALL=\"C\"");
                bc.writeLine("$env:LANGUAGE=\"C\"");
            }
        };
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl sc, String file) {
        return sc.command(String.format(
                "try {If (-not (Test-Path %s -PathType Leaf)) {throw \"File does not exist\"}} catch {}",
                fileArgument(file)));
    }

    @Override
    public CommandControl symbolicLink(ShellControl parent, String source, String target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandControl getFileDeleteCommand(ShellControl sc, String file) {
        // Unlike deleteFileOrDirectory, there is no -Recurse here.
        return sc.command(cc -> cc.add("Remove-Item", "-Force").addFile(file));
    }

    @Override
    public CommandControl getFileTouchCommand(ShellControl sc, String file) {
        return sc.command(cc -> cc.add("New-Item", "-Type", "File").addFile(file));
    }

    @Override
    public String whichCommand(ShellControl sc, String command) {
        // Prints the resolved path of the command. When it isn't found, the throw-and-catch prints
        // nothing.
        return String.format(
                "$f=(Get-Command %s).Path 2>$null;try {If (-not $f) {throw \"Not found\"} else {echo $f}} catch {}",
                fileArgument(command));
    }

    @Override
    public Charset determineCharset(ShellControl pc) throws Exception {
        // Reads the console code page with the marker-based read. No output falls back to UTF-8.
        var cp = executeRobustBootstrapOutputCommand(pc, "[Console]::OutputEncoding.CodePage");
        if (cp.isEmpty()) {
            return StandardCharsets.UTF_8;
        }

        // 1200, 1201 and 65001 are mapped explicitly to UTF-16LE, UTF-16BE and UTF-8.
        if ("1200".equals(cp.get())) {
            return StandardCharsets.UTF_16LE;
        }

        if ("1201".equals(cp.get())) {
            return StandardCharsets.UTF_16BE;
        }

        if ("65001".equals(cp.get())) {
            return StandardCharsets.UTF_8;
        }

        // Other code pages are looked up as "ibm" plus the number, 850 giving ibm850; unknown
        // names fall back to UTF-8.
        try {
            return Charset.forName("ibm" + cp.get());
        } catch (Exception ex) {
            return StandardCharsets.UTF_8;
        }
    }

    @Override
    public NewLine getNewLine() {
        return NewLine.CRLF;
    }

    @Override
    public String getId() {
        return "powershell";
    }

    @Override
    public String getDisplayName() {
        return "powershell";
    }

    @Override
    public boolean doesEchoInputByDefault() {
        // Because input is echoed, marker commands split their markers with ${INVALID} so that
        // echoed text never matches them.
        return true;
    }

    /**
     * The .exe name is used in command lines, while getExecutableName's plain "powershell" serves
     * login commands and shebangs.
     */
    public String getPowershellExecutable() {
        return "powershell.exe";
    }
}
