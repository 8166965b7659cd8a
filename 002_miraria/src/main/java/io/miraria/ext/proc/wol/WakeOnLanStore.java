/*
 * Holds a wake-on-lan target as an immutable store that Jackson can read and write under the
 * "wakeOnLan" type name. Calling wake opens a shell on the gateway and sends a magic packet to the
 * broadcast address on UDP port 7. It sends from a Java socket when that shell is local, from
 * PowerShell on Windows, and through echo piped into nc elsewhere. It then waits: it polls a
 * jump-server host until its port answers, or simply sleeps for one second.
 */
package io.miraria.ext.proc.wol;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.DependentDataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.OsType;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.ssh.JumpServerConfig;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("wakeOnLan")
@Getter
@EqualsAndHashCode
@ToString
public final class WakeOnLanStore implements DataStore, DependentDataStore {

    /**
     * Reference to the machine being woken. It is the store's only declared dependency, and wake
     * uses it only to wait for that machine to come up.
     */
    private final DataStoreEntryRef<?> host;
    /**
     * Shell-capable store from which the packet is sent; the packet never leaves from the target
     * host.
     */
    private final DataStoreEntryRef<ShellStore> gateway;
    /**
     * Expected as six colon-separated hex pairs; the colon split in assemblePacket relies on this.
     */
    private final String macAddress;
    private final String broadcastAddress;

    @Override
    public void checkComplete() throws ValidationException {
        // All four fields are required; any null field fails validation.
        Validators.nonNull(host);
        Validators.nonNull(gateway);
        Validators.nonNull(macAddress);
        Validators.nonNull(broadcastAddress);
    }

    public void wake() throws Exception {
        // Starts a session on the gateway or reuses an open one. That session is also used for the
        // reachability checks below.
        ShellControl sc = gateway.getStore().getOrStartSession();
        if (sc.isLocal()) {
            try (var socket = new DatagramSocket()) {
                var message = assemblePacket();
                var address = InetAddress.getByName(broadcastAddress);
                var packet = new DatagramPacket(message, message.length, address, 7);
                socket.send(packet);
            }
        } else if (sc.getOsType() == OsType.WINDOWS) {
            // The script's lines are joined with ";" into one line before it runs inside a
            // PowerShell session.
            sc.enforcePowershell(psc -> {
                psc.command(
                                """
                                $Mac = "%s"
                                $MacByteArray = $Mac -split "[:-]" | ForEach-Object { [Byte] "0x$_"}
                                [Byte[]] $MagicPacket = (,0xFF * 6) + ($MacByteArray * 16)
                                $UdpClient = New-Object System.Net.Sockets.UdpClient
                                $UdpClient.Connect("%s",7)
                                $UdpClient.Send($MagicPacket,$MagicPacket.Length)
                                $UdpClient.Close()
                                """
                                        .formatted(macAddress.toUpperCase(), broadcastAddress)
                                        .lines()
                                        .collect(Collectors.joining(";")))
                        .execute();
            });
        } else {
            // For MAC "aa:bb:cc:dd:ee:ff", the string gains ":FF" six times and then
            // ":aa:bb:cc:dd:ee:ff" sixteen times, and every colon becomes \x, giving
            // "\xFF…\xaa\xbb…" for echo -ne to turn into raw bytes.
            var data = ((":FF".repeat(6)) + ((":" + macAddress).repeat(16))).replace(":", "\\x");
            sc.command(CommandBuilder.of()
                            .add("echo -ne")
                            .addQuoted(data)
                            .add("|", "nc", "-w1", "-v", "-v", "-u")
                            .addIf(sc.getOsType() == OsType.LINUX, "-b")
                            .addQuoted(broadcastAddress)
                            .add("7"))
                    .execute();
        }

        if (host.getStore() instanceof JumpServerConfig config) {
            // Poll the target's port until it comes up, 2s per attempt
            var maxTries = 30;
            for (var i = 0; i < maxTries; i++) {
                // Each attempt checks from the gateway session with a 2 second timeout, so 30
                // attempts wait about 60 seconds at most.
                var success = PortReachability.isSshReachableWithTimeout(sc, config.getHostAddress().get(), config.getPort(), 2);
                if (success) {
                    break;
                }

                // The error is raised only after the last failed attempt; any earlier success
                // breaks out of the loop.
                if (i == maxTries - 1) {
                    throw ErrorEventFactory.expected(new IllegalStateException("Target host was not reachable after " + (maxTries * 2) + "s, the wake-on-lan probably failed"));
                }
            }
        } else {
            // Without a jump-server host there is no port to check, so a fixed one second pause is
            // the only wait.
            ThreadHelper.sleep(1000);
        }
    }

    // Magic packet: six 0xFF bytes followed by the MAC address repeated 16 times
    private byte[] assemblePacket() {
        // The result is 6 + 16 × 6 = 102 bytes: six 0xFF bytes, then the six MAC bytes repeated.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            bytes.write(0xFF);
        }
        for (int i = 0; i < 16; i++) {
            var macBytes = macAddress.split(":");

            for (int j = 0; j < 6; j++) {
                // Each pair is parsed as base-16, so "ff" becomes 255; write keeps only its low
                // eight bits.
                int hex = Integer.parseInt(macBytes[j], 16);
                bytes.write(hex);
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // Only the host is declared as a dependency.
        return DataStoreDependencies.of(host);
    }
}
