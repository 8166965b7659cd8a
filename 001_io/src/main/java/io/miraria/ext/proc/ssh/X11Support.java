/*
 * Provides X11 forwarding support: it reads the display number from DISPLAY and checks whether the
 * matching TCP port, 6000 plus the display, is taken. On a local machine that is neither Linux nor
 * macOS, it bridges that port into a configured WSL 2 distribution. The bridge runs socat inside
 * the distribution from a local shell kept in the static x11Shell field, and a background thread
 * keeps that shell alive by writing to it every second. listWslDistributions,
 * isSocatOrXauthMissing and installX11Dependencies supply the distribution check and the package
 * setup used along the way.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ProcPrefsProvider;
import io.miraria.ext.proc.util.LinuxPackageManager;
import io.miraria.ext.proc.wsl.WslCmdStore;
import io.miraria.ext.proc.wsl.WslHelper;
import io.miraria.ext.proc.wsl.WslInstanceStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public final class X11Support {

    /**
     * Local shell running the WSL socat bridge, shared with the keepalive thread. It is null when
     * no bridge is active or after a failed setup.
     */
    private static ShellControl x11Shell;

    /**
     * Takes the digits after the colon, e.g. localhost:10.0 gives 10 and :0 gives 0. An unset or
     * unmatched DISPLAY, or digits too large for an int, give 0.
     */
    public static int getX11DisplayNumber() {
        var s = System.getenv("DISPLAY");
        if (s == null) {
            return 0;
        }

        Matcher m =  Pattern.compile("(.+?)?:(\\d+)(.(\\d+))?").matcher(s);
        if (!m.matches()) {
            return 0;
        }

        var val = m.group(2);
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return 0;
        }
    }

    @SneakyThrows
    public static void setupX11Forwarding() {
        // Setup proceeds only when the local machine is neither Linux nor macOS.
        if (OsType.ofLocal() != OsType.LINUX && OsType.ofLocal() != OsType.MACOS) {
            // A port that cannot be bound is taken as an X server already listening, so nothing is
            // set up.
            if (isX11PortInUse()) {
                return;
            }
            if (OsType.ofLocal() == OsType.MACOS) {
                var display = getX11DisplayNumber();
                var message =
                        "No running X11 display server detected on port %s for display :%s. Do you have an X11 display server installed and running?"
                                .formatted(6000 + display, display);
                throw ErrorEventFactory.expected(new IllegalStateException(message));
            }

            // Drop a forwarding shell that is no longer running
            if (x11Shell != null && !x11Shell.isRunning(true)) {
                x11Shell = null;
            }
            // The configured distribution must be one of the local WSL 2 distributions; otherwise
            // an expected error lists the valid names.
            var dist = PrefsProvider.get(ProcPrefsProvider.class).getWslInstance().getValue();
            if (dist != null && !dist.isBlank()) {
                var dists = listWslDistributions();
                if (!dists.contains(dist)) {
                    throw ErrorEventFactory.expected(new IllegalArgumentException("X11 WSL2 distribution is not valid. Valid distributions: " + listWslDistributions().toString()));
                }

                // A temporary WSL store for the distribution, logged in as root, is used to check
                // and install packages and to find the X socket.
                var hostStore = WslCmdStore.builder().host(DataStorage.get().local().ref()).build();
                var rootUser = IdentityValue.of("root");
                var store = WslInstanceStore.builder()
                        .host(DataStoreEntry.createTempWrapper(hostStore).ref())
                        .distribution(dist)
                        .identity(rootUser)
                        .build();

                try {
                    FilePath x11Path;
                    try (var sub = store.standaloneControl().start()) {
                        // When socat or xauth is missing the user is asked to install them, and
                        // declining ends setup without forwarding.
                        if (isSocatOrXauthMissing(sub)) {
                            if (!installX11Dependencies(sub, dist)) {
                                return;
                            }
                        }

                        // Socket of display 0 in the distribution's temporary directory, e.g.
                        // /tmp/.X11-unix/X0.
                        x11Path = sub.getSystemTemporaryDirectory().join(".X11-unix", "X0");
                    }

                    x11Shell = ProcessControlProvider.get().createLocalProcessControl(true);
                    x11Shell.start();
                    var port = 6000 + getX11DisplayNumber();
                    // read -t 5 waits at most five seconds per line, so the loop lasts only while
                    // lines keep arriving. Once input stops or stdin closes, every socat process
                    // is killed.
                    var blocking = "while read -t 5 line; do :;done; killall -9 socat 2> /dev/null";
                    // socat listens on the TCP port, forking for each connection, and relays each
                    // one to the X socket; for display 0 it listens on 6000.
                    var shellSocat = "nohup socat TCP-LISTEN:" + port + ",fork UNIX-CONNECT:" + x11Path +  " &>/dev/null & disown; " + blocking;
                    // Exit the local shell once the wsl command has ended
                    x11Shell.writeLine(CommandBuilder.of()
                            .add("wsl", "--distribution", dist, "--", "bash", "-c")
                            .addQuoted(shellSocat)
                            .add(x11Shell.getShellDialect().getConcatenationOperator(), "exit")
                            .buildFull(x11Shell));

                    // Writes keepalive once a second so the read loop above keeps running, until
                    // the shell stops, stdin closes or a write fails. A failure is reported as
                    // expected and omitted.
                    ThreadHelper.createPlatformThread("x11-forward", true, () -> {
                                try {
                                    while (x11Shell != null && x11Shell.isRunning(true) && !x11Shell.getStdin().isClosed()) {
                                        x11Shell.writeLine("keepalive", false);
                                        ThreadHelper.sleep(1000);
                                    }
                                    TrackEvent.info("X11 server thread exited");
                                } catch (IOException ioException) {
                                    TrackEvent.info("X11 server thread exited");
                                    ErrorEventFactory.fromThrowable(ioException).expected().omit().handle();
                                }
                            })
                            .start();
                } catch (Exception e) {
                    // On any failure the half-started shell is killed and the field cleared before
                    // the error is rethrown, so a later call starts from scratch.
                    if (x11Shell != null) {
                        x11Shell.kill();
                    }
                    x11Shell = null;
                    throw e;
                }

                return;
            }

            // Reached only when the port is free and no distribution is set.
            throw ErrorEventFactory.expected(new IllegalStateException("No X11 WSL2 distribution has been configured in the settings menu and no other X11 server is running. You can configure this at Settings -> Connections -> SSH -> X11"));
        }
    }

    /**
     * Returns the names of WSL version 2 distributions only. It returns an empty list when WSL is
     * unavailable, and also after reporting any error.
     */
    public static List<String> listWslDistributions() {
        try (var sc = LocalShell.getShell().start()) {
            if (!WslHelper.isWslAvailable(sc)) {
                return List.of();
            }
            return WslHelper.listDistributions(LocalShell.getShell()).stream().filter(d -> d.getVersion() == 2).toList()
                    .stream().map(wslDistribution -> wslDistribution.getName()).toList();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).handle();
            return List.of();
        }
    }

    /**
     * Binds and releases a server socket on 6000 plus the display number; any IOException, not
     * only an address already in use, counts as in use.
     */
    public static boolean isX11PortInUse() {
        var port = 6000 + getX11DisplayNumber();
        try {
            ServerSocket s = new ServerSocket(port);
            s.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * True when either socat or xauth is not found on the path.
     */
    public static boolean isSocatOrXauthMissing(ShellControl sub) throws Exception {
        if (!(sub.view().isInPath("socat", false)
                && sub.view().isInPath("xauth", false))) {
            return true;
        }
        return false;
    }

    /**
     * Asks the user for confirmation first and returns false without installing on refusal.
     * Otherwise it installs socat and the xorg packages through the distribution's package manager
     * and returns true.
     */
    public static boolean installX11Dependencies(ShellControl shell, String wslInstance) throws Exception {
        var content = AppI18n.observable("wslX11SetupContent", wslInstance);
        if (!AppDialog.confirm("wslX11SetupTitle", content)) {
            return false;
        }
        var pkg1 = new LinuxPackageManager.Package("socat", "socat");
        var pkg2 = new LinuxPackageManager.Package("xorg", "xorg-x11");
        LinuxPackageManager.installPackages(shell, pkg1, pkg2);
        return true;
    }
}
