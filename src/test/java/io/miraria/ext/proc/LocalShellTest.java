/*
 * Runs commands through the local shell that LocalShell.getShell returns and checks stdout, exit
 * codes, the output carried by ProcessOutputException, quoting through CommandBuilder and charset
 * decoding. It also checks the dialect and OS the shell reports, and a chain of nested sub-shells
 * in other dialects. Last, it checks sudo elevation where the password comes from a
 * SecretUserInteraction that the test installs in SecretManager. The sudo test resets that
 * interaction to null in finally, so later code gets none of its canned answers.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretUserInteraction;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalShellTest {

    @Test
    void commandOutputAndExitCode() throws Exception {
        var sc = LocalShell.getShell();
        // The expected value has no trailing newline although echo prints one, so
        // readStdoutOrThrow returns stdout without it.
        assertEquals("hello world", sc.command("echo hello world").readStdoutOrThrow());

        // The exit runs in a ( ) subshell, so only the command's status becomes 3 and the
        // session's own shell keeps running.
        var cc = sc.command("echo partial; (exit 3)");
        // Unlike readStdoutOrThrow, this call does not throw on a non-zero exit; index 0 holds
        // stdout, and the exit code can still be read afterwards.
        assertEquals("partial", cc.readStdoutAndStderr()[0]);
        assertEquals(3, cc.getExitCode());

        // Text written only to stderr must still show up in the exception's output, next to exit
        // code 2.
        var ex = assertThrows(ProcessOutputException.class,
                () -> sc.command("echo broken >&2; (exit 2)").readStdoutOrThrow());
        assertEquals(2, ex.getExitCode());
        assertTrue(ex.getOutput().contains("broken"), ex.getOutput());
        // An error printed only to stdout is what the failure reports
        var stdoutOnly = assertThrows(ProcessOutputException.class,
                () -> sc.command("printf 'failed-%s' on-stdout; (exit 4)").readStdoutOrThrow());
        // The command text holds only failed-%s and on-stdout, so the joined string can only come
        // from printf actually running, not from an echo of the command line.
        assertTrue(stdoutOnly.getOutput().contains("failed-on-stdout"), stdoutOnly.getOutput());
        // addQuoted must quote the argument so that its inner double quotes reach printf intact;
        // with %s and no newline the output equals the argument exactly.
        assertEquals("say \"hi\"",
                sc.command(CommandBuilder.of().add("printf", "%s").addQuoted("say \"hi\"")).readStdoutOrThrow());

        // After three failing commands the same session must still run commands normally.
        assertEquals("still alive", sc.command("echo still alive").readStdoutOrThrow());
        // Output is read in the shell's charset
        assertEquals("\u2713 gr\u00fcn", sc.command("printf '\\342\\234\\223 gr\\303\\274n'").readStdoutOrThrow());
    }

    @Test
    void dialectAndOsDetection() throws Exception {
        var sc = LocalShell.getShell();
        // These checks hold only on a machine whose local shell is bash on Linux.
        assertSame(ShellDialects.BASH, sc.getShellDialect());
        assertSame(OsType.LINUX, sc.getOsType());
        var release = sc.command("cat /etc/os-release").readStdoutOrThrow();
        // The reported OS name must occur somewhere in the release file; the message shows the
        // name when it does not.
        assertTrue(release.contains(sc.getOsName()), sc.getOsName());
    }

    @Test
    void subShellsRunInTheirDialect() throws Exception {
        var bash = LocalShell.getShell();
        // Each sub-shell is started from the one before it (bash, zsh, fish, sh), and
        // try-with-resources closes them innermost first.
        try (var zsh = bash.subShell(ShellDialects.ZSH).start()) {
            assertSame(ShellDialects.ZSH, zsh.getShellDialect());
            // ZSH_VERSION is set only by zsh, so a non-blank value proves the command ran in zsh.
            assertFalse(zsh.command("echo $ZSH_VERSION").readStdoutOrThrow().isBlank());
            try (var fish = zsh.subShell(ShellDialects.FISH).start()) {
                // Without interaction fish hands its commands to a login sh it starts
                assertSame(ShellDialects.FISH, fish.getOriginalShellDialect());
                // The command's parent process must be fish itself, so the commands run in a child
                // that fish started.
                assertEquals("fish", fish.command("ps -o comm= -p $PPID").readStdoutOrThrow());
                try (var sh = fish.subShell(ShellDialects.SH).start()) {
                    // Unlike fish, sh is checked through getShellDialect, which must report SH
                    // directly.
                    assertSame(ShellDialects.SH, sh.getShellDialect());
                    // The sum is worked out by the shell's arithmetic expansion, so the digit 7
                    // appears only in the output.
                    assertEquals("7", sh.command("echo $((3 + 4))").readStdoutOrThrow());
                }
            }
        }
    }

    /**
     * The user with a sudo password that .ci/run creates: elevation is only asked for where the shell is not root.
     */
    private static final String SUDO_USER = "miraria-test";
    /**
     * The first attempt below answers with another value so that sudo refuses; this value must be
     * the password of that user for the second attempt to succeed.
     */
    private static final String SUDO_PASSWORD = "miraria-sudo";

    @Test
    void sudoAsksForThePasswordThroughAskpass() throws Exception {
        // Collects every prompt passed to query, so the prompt sudo showed can be checked at the
        // end.
        var prompts = new ArrayList<String>();
        // The anonymous class below can only capture an effectively final variable, so the answer
        // sits in an AtomicReference and is swapped between the two attempts.
        var answer = new AtomicReference<>("wrong");
        SecretManager.setUserInteraction(new SecretUserInteraction() {
            @Override
            public SecretQueryResult query(String prompt, boolean dontCache) {
                prompts.add(prompt);
                // Every query gets the current answer with NORMAL state, whatever the prompt says.
                return new SecretQueryResult(InPlaceSecretValue.of(answer.get()), SecretQueryState.NORMAL);
            }

            @Override
            public boolean confirm(String message) {
                // Every confirmation is accepted, so no confirm step can block elevation.
                return true;
            }
        });
        // A sub-shell in the default dialect; its open functions are replaced below before it is
        // started.
        var user = LocalShell.getShell().subShell();
        // Opens a login session of the sudo user with bash as its shell.
        var open = ShellOpenFunction.of(CommandBuilder.of().add("su", "-", SUDO_USER, "-s", "/bin/bash"), false);
        // The same open command is set for dumb and terminal mode, so the shell runs as that user
        // either way.
        user.setDumbOpen(open);
        user.setTerminalOpen(open);
        // The try only closes the sub-shell; it is started inside the block.
        try (user) {
            // sudo -k drops any cached sudo credentials, so the next sudo must ask for the
            // password instead of reusing an earlier one.
            user.start().command("sudo -k").execute();
            // With the answer still set to the wrong value, sudo rejects it and the command fails
            // with its refusal text in the output.
            var refused = assertThrows(ProcessOutputException.class, () -> user.command("id -un")
                    .elevated(ElevationFunction.elevated("test"))
                    .readStdoutOrThrow());
            assertTrue(refused.getOutput().contains("incorrect password"), refused.getOutput());

            answer.set(SUDO_PASSWORD);
            // With the right password, the elevated id -un reports root.
            assertEquals("root", user.command("id -un").elevated(ElevationFunction.elevated("test")).readStdoutOrThrow());
            // The last prompt recorded must be sudo's own prompt for the sudo user.
            assertTrue(prompts.getLast().contains("[sudo] password for " + SUDO_USER), prompts.toString());
        } finally {
            // Runs even when an assertion fails, so the canned answers never leak into later
            // tests.
            SecretManager.setUserInteraction(null);
        }
    }
}
