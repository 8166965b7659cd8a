/*
 * Produces PowerShell scripts and commands for password prompting and elevation.
 * prepareStderrPassthroughContent writes a tagged prompt to the error stream and relays host input
 * lines marked as askpass. prepareFixedContent first writes each secret to its own file,
 * AES-encrypted with a key taken from the session id. It then returns a script that decrypts,
 * deletes and prints each file in order. elevateDumbCommand checks for an administrator role on
 * Windows and builds sudo commands elsewhere.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.core.AppProperties;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ScriptHelper;
import io.miraria.core.OsType;
import io.miraria.ext.proc.RawCommandConfiguration;
import io.miraria.ext.proc.util.SudoCommands;

import lombok.SneakyThrows;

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

public final class PowerShellAskpass implements ShellDialectAskpass {

    private final ShellDialect dialect;

    public PowerShellAskpass(ShellDialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public String prepareStderrPassthroughContent(UUID requestId, String prompt) {
        var readMethod = "Read-Host";
        return "Write-Error \"[" +
                requestId.toString()
                + "] " +
                (prompt != null ? prompt : "")
                + " $args\"\n" + "while(("
                + "$line = "
                + readMethod + "))" + " {\n" + "    if (($line.length -ge 10) -and ("
                + "$line.substring(1, 7) -eq \"askpass\"))" + " {\n" + "        Write-Output \""
                + "$($line.substring(10))"
                + "\"\n" + "    }\n" + "}\n" + "exit 1\n";
    }

    @Override
    public String prepareFixedContent(ShellControl cc, String uuid, List<String> content) throws Exception {
        // Each block reads the key from MIRARIA_SESSION and uses bytes 0 to 15 as the IV, matching
        // encryptPayload's layout. It deletes the file before decrypting, so each secret can be
        // read only once. A missing file prints "?".
        var template =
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
                echo \"?\"
            }
            """;
        var out = new StringBuilder();
        // Files are named uuid plus a 1-based index, e.g. "abc1.txt" and "abc2.txt", and the
        // script prints them in the order of content. Each write runs and completes before the
        // script text is returned, so the files exist when the script runs.
        for (int i = 0; i < content.size(); i++) {
            var f = uuid + (i + 1) + ".txt";
            var encrypted = encryptPayload(content.get(i));
            var w = dialect.createScriptTextFileWriteCommand(cc, encrypted, f);
            w.sensitive();
            w.execute();

            out.append(String.format(
                    template,
                    dialect.fileArgument(f),
                    dialect.fileArgument(f),
                    dialect.fileArgument(f)
                    ));
        }
        // After the fixed secrets, the script relays one more host line and exits with code 1.
        out.append("""

                $line = Read-Host
                Write-Output "$line"
                exit 1
                """);
        return out.toString();
    }

    @SneakyThrows
    private static String encryptPayload(String payload) {
        // The first 32 characters as UTF-8 form a 32-byte AES-256 key. The script derives the same
        // key from MIRARIA_SESSION, so both sides must hold the same session id. Fewer than 32
        // characters makes substring throw.
        var key = AppProperties.get().getSessionId().toString().substring(0, 32);
        var keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher c;
        // Java's PKCS5Padding with 16-byte AES blocks is the PKCS7 padding the PowerShell side
        // expects.
        c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] ivb = new byte[16];
        // A fresh random IV per payload means equal secrets encrypt differently.
        new SecureRandom().nextBytes(ivb);
        c.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivb));
        var encrypted = c.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        // The byte order has no effect on putting byte arrays, so the result is simply the 16-byte
        // IV followed by the ciphertext.
        byte[] combinedIvCt =
                ByteBuffer.allocate(ivb.length + encrypted.length)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .put(ivb)
                        .put(encrypted)
                        .array();
        return Base64.getEncoder().encodeToString(combinedIvCt);
    }

    @Override
    public String elevateDumbCommand(
            ShellControl sc,
            UUID uuid,
            ElevationHandler handler,
            CountDown countDown,
            String command,
            String displayName,
            CommandConfiguration commandConfiguration) throws Exception {
        // On Windows no password is collected: the script writes an error and exits 1 unless the
        // current identity is in the Administrators role, and otherwise runs the full command.
        if (sc.getOsType() == OsType.WINDOWS) {
            var script = ScriptHelper.createExecScript(
                    sc,
                    String.format(
                            """
                        $currentPrincipal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent());
                        if (-not $($currentPrincipal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator))) {$host.ui.WriteErrorLine("%s"); exit 1}
                        %s
                        """,
                            "Nexora or the connection process is not launched as an Administrator and can therefore not be elevated.",
                            commandConfiguration.fullCommand(sc)));
            return sc.getShellDialect().runScriptCommand(sc, script.toString());
        } else {
            // The elevation request is registered with the handler before the sudo command is
            // built. The secret-carrying variant is chosen when the local system cannot run
            // executables.
            handler.handleRequest(uuid, countDown, true, sc.isInteractive());
            if (sc.getLocalSystemAccess().supportsExecutables()) {
                return SudoCommands.buildElevatedCommand(
                        sc, displayName, command, commandConfiguration, uuid);
            } else {
                return SudoCommands.buildElevatedCommandWithSecret(
                        commandConfiguration, sc, uuid, displayName, command);
            }
        }
    }

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl sc,
            ElevationHandler handler,
            String prompt,
            String command,
            String displayName) throws Exception {
        // Uses a fresh request id and countdown, with the raw configuration carrying the prompt.
        return elevateDumbCommand(
                sc, UUID.randomUUID(), handler, CountDown.of(), command, displayName, new RawCommandConfiguration(prompt, null));
    }
}
