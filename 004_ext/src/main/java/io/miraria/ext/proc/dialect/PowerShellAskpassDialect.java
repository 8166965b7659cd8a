/*
 * Supplies the PowerShell scripts used for askpass and elevation, on top of a wrapped
 * ShellDialect. prepareStderrPassthroughContent emits a script that reports its request on stderr
 * and relays tagged answers read from input. prepareFixedContent writes each secret,
 * AES-encrypted, to its own numbered file and emits a script that decrypts and deletes those files
 * using a session key read from an environment variable. This means encryptSecret and the script
 * must agree on key, IV layout and padding. elevateDumbCommand hands non-Windows targets to sudo
 * helpers, and on Windows only checks for an existing Administrator role.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.core.AppProperties;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.core.OsType;
import io.miraria.ext.proc.ProcessCommandConfiguration;
import io.miraria.ext.proc.util.SudoCommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PowerShellAskpassDialect implements ShellDialectAskpass {

    /**
     * Used to write the secret files and to quote their paths inside the generated script.
     */
    private final ShellDialect dialect;

    public PowerShellAskpassDialect(ShellDialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public final String prepareStderrPassthroughContent(UUID id, String out) {
        // PowerShell Substring takes a start and a length, so characters 1 to 7 must read askpass
        // and the output starts at character 10. For example, input "[askpass] pw" is relayed as
        // "pw". The loop ends on the first empty line, and the script then exits with 1.
        return "Write-Error \"[" + id.toString() + "] " + (out != null ? out : "") + " $args\"\n"
                + "while(($line = Read-Host)) {\n"
                + "    if (($line.length -ge 10) -and ($line.substring(1, 7) -eq \"askpass\")) {\n"
                + "        Write-Output \"$($line.substring(10))\"\n"
                + "    }\n"
                + "}\n"
                + "exit 1\n";
    }

    @Override
    public final String prepareFixedContent(ShellControl processControl, String prefix, List<String> value)
            throws Exception {
        var sb = new StringBuilder();
        // Files are numbered from 1, so prefix p with two values gives p1.txt and p2.txt, each
        // with its own block in the same order.
        for (int i = 0; i < value.size(); i++) {
            // Use temporary script files to avoid log entries containing the plain text passwords
            var scriptFile = prefix + (i + 1) + ".txt";
            var content = encryptSecret(value.get(i));
            var c = dialect.createScriptTextFileWriteCommand(processControl, content, scriptFile);
            c.sensitive();
            c.execute();

            // Each block deletes its file right after reading it, so each value is served at most
            // once, and a missing file prints "?". The key is the session variable cut to 32
            // characters, and the first 16 decoded bytes are the IV, matching encryptSecret.
            sb.append(String.format(
                    """
            If (Test-Path %s -PathType Leaf) {
                $key = $env:MIRARIA_SESSION
                $key = $key.Substring(0, 32)
                $data = Get-Content %s
                Remove-Item %s -Force
                $bytes = [System.Convert]::FromBase64String($data)
                $IV = $bytes[0..15]
                $aesManaged = New-Object "System.Security.Cryptography.AesManaged"
                $aesManaged.Mode = [System.Security.Cryptography.CipherMode]::CBC
                $aesManaged.Padding = [System.Security.Cryptography.PaddingMode]::PKCS7
                $aesManaged.BlockSize = 128
                $aesManaged.Key = [System.Text.Encoding]::UTF8.GetBytes($key)
                $aesManaged.IV = $IV
                $decryptor = $aesManaged.CreateDecryptor();
                $unencryptedData = $decryptor.TransformFinalBlock($bytes, 16, $bytes.Length - 16);
                $aesManaged.Dispose()
                [System.Text.Encoding]::UTF8.GetString($unencryptedData).Trim([char]0) | echo
            } else {
                echo "?"
            }
            """,
                    dialect.fileArgument(scriptFile),
                    dialect.fileArgument(scriptFile),
                    dialect.fileArgument(scriptFile)));
        }

        // After the fixed answers, any further prompt is answered with a line read from input, and
        // the script exits with 1.
        sb.append(String.format(
                """

                $line = Read-Host
                Write-Output "$line"
                exit 1
                """));

        return sb.toString();
    }

    /**
     * The key is the first 32 characters of the session id, which gives 32 bytes for ASCII text.
     * It must equal $env:MIRARIA_SESSION.Substring(0, 32) on the script side. Output is Base64 of
     * the 16-byte IV followed by the ciphertext. PKCS5 padding here matches PKCS7 on .NET for
     * 16-byte blocks.
     */
    private static String encryptSecret(String secret) {
        try {
            var key =  AppProperties.get().getSessionId().toString().substring(0, 32);
            var secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            var cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            var iv = new byte[16];
            // A fresh random IV on every call makes repeated secrets encrypt to different output.
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

            var encryptedData = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            // The IV is prepended so that the PowerShell side can read it from the first 16 bytes
            var combined = ByteBuffer.allocate(16 + encryptedData.length)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(iv)
                    .put(encryptedData)
                    .array();
            return Base64.getEncoder().encodeToString(combined);
        } catch (Throwable t) {
            // Any failure, including checked cryptographic exceptions, propagates unchanged even
            // though the method declares none.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final String elevateDumbCommand(
            ShellControl command,
            UUID requestId,
            ElevationHandler handler,
            CountDown askpassUsed,
            String password,
            String openScript,
            CommandConfiguration config)
            throws Exception {
        // Outside Windows, the handler is told about the request and sudo does the elevation. The
        // command is elevated directly when the local system can run executables, and through an
        // askpass-driven sudo command otherwise.
        if (command.getOsType() != OsType.WINDOWS) {
            handler.handleRequest(requestId, askpassUsed, true, command.isInteractive());
            if (command.getLocalSystemAccess().supportsExecutables()) {
                return SudoCommands.buildElevatedCommand(command, openScript, password, config, requestId);
            } else {
                return SudoCommands.buildAskpassSudoCommand(
                        config, command, requestId, openScript, password);
            }
        }

        // Windows cannot be elevated from here. The script only checks that the current process
        // already holds the Administrator role; if it does not, it writes the message to stderr
        // and exits 1, and otherwise it runs the full command unchanged. The handler is not called
        // in this branch.
        var setupScript = String.format(
                """
                $currentPrincipal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent());
                if (-not $($currentPrincipal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator))) {$host.ui.WriteErrorLine("%s"); exit 1}
                %s
                """,
                "MiraRia or the connection process is not launched as an Administrator and can therefore not be elevated.",
                config.fullCommand(command));
        var script = ScriptHelper.createExecScript(command, setupScript);
        return command.getShellDialect().runScriptCommand(command, script.toString());
    }

    /**
     * Delegates with a new random request id and a fresh CountDown, so the call shares no state
     * with an earlier request.
     */
    @Override
    public final String elevateTerminalCommandWithPreparedAskpass(
            ShellControl pc, ElevationHandler handler, String password, String command, String askpass)
            throws Exception {
        return elevateDumbCommand(pc, UUID.randomUUID(), handler, CountDown.of(), command, askpass, new ProcessCommandConfiguration(password, null));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw, which satisfies the
        // compiler's flow analysis.
        throw (T) thrown;
    }
}
