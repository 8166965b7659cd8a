/*
 * Builds PowerShell askpass scripts and elevation commands over a wrapped dialect. Fixed secrets
 * are AES-encrypted in Java under a key cut from the session id and written to numbered files. The
 * script then reads, deletes and decrypts each file with a key taken from MIRARIA_SESSION, so both
 * strings must start with the same 32 characters. Elevation goes through ElevationSupport outside
 * Windows and through an administrator-role check on Windows.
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
import io.miraria.ext.proc.RawCommandConfiguration;
import io.miraria.ext.proc.util.ElevationSupport;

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

public final class EncryptedAskpassDialect implements ShellDialectAskpass {

    /**
     * Writes the secret files and quotes their paths; the Windows elevation branch uses the
     * shell's own dialect instead.
     */
    private final ShellDialect dialect;

    public EncryptedAskpassDialect(ShellDialect dialect) {
        this.dialect = dialect;
    }

    /**
     * The script forwards only input lines that carry askpass at characters 1 to 7 and drops their
     * first ten characters, so "[askpass] pw" yields "pw". The length check keeps both substrings
     * in range, and an empty line ends the loop with exit code 1.
     */
    @Override
    public String prepareStderrPassthroughContent(UUID scriptUuid, String config) {
        return "Write-Error \"[" + scriptUuid.toString() + "] " + (config != null ? config : "") + " $args\"\n" +
                """
while(($line = Read-Host)) {
    if (($line.length -ge 10) -and ($line.substring(1, 7) -eq \"askpass\")) {
        Write-Output "$($line.substring(10))"
    }
}
exit 1
""";
    }

    /**
     * Files are written, marked sensitive, before the script text is returned, so they exist when
     * the script runs; with prefix "p", two values go to p1.txt and p2.txt.
     */
    @Override
    public String prepareFixedContent(ShellControl sc, String scriptFileName, List<String> values) throws Exception {
        var sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            var file = scriptFileName + (i + 1) + ".txt";
            var content = encryptContent(values.get(i));
            var command = dialect.createScriptTextFileWriteCommand(sc, content, file);
            command.sensitive();
            command.execute();
            // Each block splits off the first 16 bytes as the IV and decrypts the rest, matching
            // encryptContent's layout; .NET PKCS7 and Java PKCS5 pad 16-byte blocks the same way.
            // The block deletes its file after reading it, so a later run echoes "?".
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
                    dialect.fileArgument(file),
                    dialect.fileArgument(file),
                    dialect.fileArgument(file)));
        }
        // After all fixed values, the script relays one line of standard input and exits with 1.
        sb.append("""

$line = Read-Host
Write-Output "$line"
exit 1
""");
        return sb.toString();
    }

    /**
     * Returns Base64 of a random 16-byte IV followed by the ciphertext. The key is the UTF-8 bytes
     * of the first 32 characters of the session id string, and a shorter string makes substring
     * throw.
     */
    private static String encryptContent(String content) throws Exception {
        var key = AppProperties.get().getSessionId().toString().substring(0, 32);
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] initializationVector = new byte[16];
        new SecureRandom().nextBytes(initializationVector);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(initializationVector));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        var out = ByteBuffer.allocate(initializationVector.length + encrypted.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(initializationVector)
                .put(encrypted)
                .array();
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Outside Windows, the handler is notified before delegating, to an executable when the local
     * system supports executables and to a script otherwise. On Windows, the generated script
     * prints the message and exits with 1 unless the current identity is in the Administrator
     * role.
     */
    @Override
    public String elevateDumbCommand(ShellControl sc, UUID origin, ElevationHandler handler, CountDown countDown, String prompt, String askpass, CommandConfiguration config) throws Exception {
        if (sc.getOsType() != OsType.WINDOWS) {
            handler.handleRequest(origin, countDown, true, sc.isInteractive());

            if (sc.getLocalSystemAccess().supportsExecutables()) {
                return ElevationSupport.elevateExecutable(sc, askpass, prompt, config, origin);
            } else {
                return ElevationSupport.elevateScript(config, sc, origin, askpass, prompt);
            }
        }

        var message = "MiraRia or the connection process is not launched as an Administrator and can therefore not be elevated.";
        var script = String.format("""
$currentPrincipal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent());
if (-not $($currentPrincipal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator))) {$host.ui.WriteErrorLine("%s"); exit 1}
%s
""",
                message, config.fullCommand(sc));
        var path = ScriptHelper.createExecScript(sc, script);
        return sc.getShellDialect().runScriptCommand(sc, path.toString());
    }

    /**
     * Delegates with a random origin and a new countdown, wrapping one string in a
     * RawCommandConfiguration whose second argument is null.
     */
    @Override
    public String elevateTerminalCommandWithPreparedAskpass(ShellControl sc, ElevationHandler handler, String prompt, String cmd, String askpass) throws Exception {
        return elevateDumbCommand(sc, UUID.randomUUID(), handler, CountDown.of(), cmd, askpass, new RawCommandConfiguration(prompt, null));
    }
}
