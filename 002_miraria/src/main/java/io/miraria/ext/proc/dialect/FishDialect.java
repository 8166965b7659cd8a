/*
 * Adapts the POSIX dialect to fish syntax: variables use `set -gx` and `set -e`, PATH edits use
 * `set -p` or `set -a`, arguments come from `$argv`, and scripts get a fish shebang. Sources count
 * as compatible only with another FishDialect. Dumb mode leaves fish: the session is opened with
 * `sh -l` as its init command and later lines use POSIX `export`.
 */
package io.miraria.ext.proc.dialect;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellOpenFunction;

import java.io.IOException;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

@JsonTypeName("fish")
@Value
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class FishDialect extends PosixDialect {

    @Override
    public boolean isSourceCompatibleTo(ShellDialect sourceType) {
        return sourceType instanceof FishDialect;
    }

    @Override
    public String prepareEnvironmentForCustomTerminalScripts() {
        return null;
    }

    @Override
    public String getCatchAllVariable() {
        // Quoted `$argv` makes fish join all script arguments into one space-separated argument.
        return "\"$argv\"";
    }

    @Override
    public String unsetEnvironmentVariableCommand(String variable) {
        return "set -e " + variable;
    }

    @Override
    public String addToPathVariableCommand(List<String> pathTo, boolean second) {
        // With second true the paths are appended (`-a`), otherwise prepended (`-p`); e.g.
        // second=false with /opt/bin builds `set -p -gx PATH` followed by that file argument.
        return CommandBuilder.of()
                .add("set")
                .addIf(second, "-a")
                .addIf(!second, "-p")
                .add("-gx", "PATH")
                .addFiles(pathTo)
                .buildSimple();
    }

    @Override
    public String getScriptFileEnding() {
        return "fish";
    }

    @Override
    public String prepareScriptContent(ShellControl shellControl, String commands) {
        // Add shebang
        return "#!/usr/bin/env " + getExecutableName() + "\n" + commands + "\n";
    }

    @Override
    public String getSetEnvironmentVariableCommand(String key, String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; e.g. `it's` becomes `'it\'s'`.
        return "set -gx " + key + " '" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new ShellDumbMode() {
            @Override
            public ShellDialect getSwitchDialect() {
                // Dumb mode switches to the sh dialect, so the init lines below use POSIX `export`
                // rather than fish `set`.
                return ShellDialects.SH;
            }

            @Override
            public CommandBuilder prepareInlineDumbCommand(ShellControl sc, ShellOpenFunction f) throws Exception {
                return f.prepareWithInitCommand("sh -l");
            }

            @Override
            public void prepareDumbInit(ShellControl sc) throws IOException {
                // These exports give the dumb session a plain terminal type and a UTF-8 C locale.
                sc.writeLine("export TERM=dumb");
                sc.writeLine("export LC_ALL=C.UTF-8");
                sc.writeLine("export LANG=C.UTF-8");
                sc.writeLine("export LANGUAGE=C.UTF-8");
            }

            @Override
            public void prepareDumbExit(ShellControl sc) throws IOException {
                ShellDumbMode.super.prepareDumbExit(sc);
            }
        };
    }

    @Override
    public String getId() {
        return "fish";
    }

    @Override
    public List<String> getDefaultInitFiles(ShellControl pc) {
        return List.of();
    }

    @Override
    public String getExecutableName() {
        return "fish";
    }

    @Override
    public String queryVersion(ShellControl pc) throws Exception {
        // The backslash keeps the outer shell from expanding `$FISH_VERSION`, so the inner fish
        // prints `fish v` followed by its own version.
        return pc.command("fish -c \"echo fish v\\$FISH_VERSION\"").readStdoutOrThrow();
    }

    @Override
    public String getPauseCommand() {
        // `-s` hides the input, `-P` shows the prompt, and `-n 1` returns after one character,
        // stored in `key`.
        return String.format("read -sP \"%s\" -n 1 key", "Press enter to close this session ...");
    }

    @Override
    public String terminalInitCommand(ShellControl shellControl, String content, boolean exit) {
        // -C runs the source command and then keeps the interactive fish session open, unless it exits after it:
        // an exit in a sourced file only ends the file.
        return "fish -c \"fish -C 'source " + content + (exit ? ";exit" : "") + "'\"";
    }

    @Override
    public String getDisplayName() {
        return "fish";
    }
}
