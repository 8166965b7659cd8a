/*
 * Adapts the POSIX dialect to fish syntax. Variables are set and removed with set, PATH changes
 * use set -gx, and scripts get a fish shebang. Sessions that need parsing are switched to sh
 * through the fish dumb mode. No default init files are reported, and the version and pause
 * commands rely on fish built-ins.
 */
package io.miraria.ext.proc.dialect;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@Value
@EqualsAndHashCode
@ToString
@JsonTypeName("fish")
public class FishDialect extends PosixDialect {

    @Override
    public String getCatchAllVariable() {
        // In fish, $argv holds the script's arguments; the double quotes are part of the returned
        // string.
        return "\"$argv\"";
    }

    @Override
    public String unsetEnvironmentVariableCommand(String name) {
        return "set -e " + name;
    }

    @Override
    public String addToPathVariableCommand(List<String> dirs, boolean prepend) {
        // With prepend true and dirs [/a], this yields set -a -gx PATH followed by /a as a file
        // argument. With prepend false it yields set -p -gx PATH with the same argument.
        return CommandBuilder.of()
                .add("set")
                .addIf(prepend, "-a")
                .addIf(!prepend, "-p")
                .add("-gx", "PATH")
                .addFiles(dirs)
                .buildSimple();
    }

    @Override
    public String getScriptFileEnding() {
        return "fish";
    }

    @Override
    public String prepareScriptContent(ShellControl sc, String script) {
        // The shebang looks up fish through env, so the script runs wherever fish is found on
        // PATH.
        return "#!/usr/bin/env " + getExecutableName() + "\n" + script + "\n";
    }

    @Override
    public String getSetEnvironmentVariableCommand(String key, String value) {
        // The -gx flags make the variable global and exported.
        return "set -gx " + key + " '" + value + "'";
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new FishDumbMode();
    }

    @Override
    public String getId() {
        return "fish";
    }

    @Override
    public List<String> getDefaultInitFiles(ShellControl sc) {
        return List.of();
    }

    @Override
    public String getExecutableName() {
        return "fish";
    }

    @Override
    public String queryVersion(ShellControl sc) throws Exception {
        // The backslash stops the calling shell from expanding $FISH_VERSION, so the inner fish
        // prints "fish v" followed by its own version.
        var v = sc.command("fish -c \"echo fish v\\$FISH_VERSION\"").readStdoutOrThrow();
        return v;
    }

    @Override
    public String getPauseCommand() {
        // Here -s hides typed input, -P sets the prompt text, and -n 1 returns after a single
        // character.
        return String.format("read -sP \"%s\" -n 1 key", "Press enter to close this session ...");
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String file, boolean tmpFile) {
        // The file is sourced by the init command. For a temporary file, exit is appended, so the
        // session ends after the script instead of staying open.
        return "fish --init-command=\". " + file + (tmpFile ? ";exit" : "") + "\"";
    }

    @Override
    public String getDisplayName() {
        return "fish";
    }
}
