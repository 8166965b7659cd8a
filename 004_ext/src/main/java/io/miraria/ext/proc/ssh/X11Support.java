/*
 * Sets up X11 forwarding on Windows by bridging a local TCP display port into an X server socket
 * inside a configured WSL2 distribution. getDisplayNumber turns DISPLAY into a number, and the
 * port is 6000 plus that number. setupX11Forwarding returns early if that port is taken, validates
 * the configured distribution, installs socat and xorg after confirmation when needed, and starts
 * a local shell that runs socat inside the distribution. The static x11Shell is shared with a
 * daemon thread writing a keepalive line each second, and the remote loop stops socat once lines
 * stop arriving for five seconds.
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
import io.miraria.ext.proc.wsl.WslHostStore;
import io.miraria.ext.proc.wsl.WslInstanceStore;
import io.miraria.ext.proc.wsl.WslHelper;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class X11Support {

    /**
     * The single forwarding shell; cleared when found dead or after a failed setup so the next
     * call starts a new one.
     */
    private static ShellControl x11Shell;

    /**
     * Missing or non-matching DISPLAY gives 0; "localhost:10.0" gives 10 and ":0" gives 0.
     */
    public static int getDisplayNumber() {
        Matcher m;
        String display = System.getenv("DISPLAY");
        if (display == null) {
            return 0;
        }

        // The host part is optional; group 2 is the display number and any screen suffix is
        // ignored.
        m = Pattern.compile("(.+?)?:(\\d+)(.(\\d+))?").matcher(display);
        if (!m.matches()) {
            return 0;
        }
        var port = m.group(2);
        try {
            return Integer.parseInt(port);
        } catch (Exception ignored) {
            return 0;
        }
    }

    @SneakyThrows
    public static void setupX11Forwarding() {
        // On Linux and macOS the method returns at once and sets nothing up.
        if (OsType.ofLocal() == OsType.LINUX || OsType.ofLocal() == OsType.MACOS) {
            return;
        }

        // A bound port means an X server already listens there, e.g. port 6000 for display 0, so
        // no bridge is started.
        if (isX11PortInUse()) {
            return;
        }

        if (OsType.ofLocal() == OsType.MACOS) {
            var display = getDisplayNumber();
            throw ErrorEventFactory.expected(
                    new IllegalStateException("No running X11 display server detected on port " + (6000 + display) + " for display :" + display
                            + ". Do you have an X11 display server installed and running?"));
        }

        if (x11Shell != null && !x11Shell.isRunning(true)) {
            x11Shell = null;
        }

        // The setting must name a WSL version 2 distribution as returned by listWslDistributions.
        var wslInstance = PrefsProvider.get(ProcPrefsProvider.class).getWslInstance().getValue();
        if (wslInstance == null || wslInstance.isBlank()) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "No X11 WSL2 distribution has been configured in the settings menu and no other X11 server is running. You can configure this at Settings -> Connections -> SSH -> X11"));
        }

        if (!listWslDistributions().contains(wslInstance)) {
            throw ErrorEventFactory.expected(
                    new IllegalArgumentException("X11 WSL2 distribution is not valid. Valid distributions: " + listWslDistributions()
                            .toString()));
        }

        // The distribution is reached through a temporary wrapper around a WSL host on the local
        // machine and entered as root.
        var wslHost = WslHostStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
        var identity = IdentityValue.of("root");
        var distro = WslInstanceStore.builder()
                .host(DataStoreEntry.createTempWrapper(wslHost).ref())
                .distribution(wslInstance)
                .identity(identity)
                .build();

        try {
            FilePath xorgSocket;
            // This shell is used only for the package check and the socket path, and it is closed
            // before the bridge starts.
            try (var distroControl = distro.standaloneControl().start()) {
                var needsSetup = isSetupNeeded(distroControl);
                if (needsSetup) {
                    // Declining the install returns without starting forwarding and without an
                    // error.
                    var setup = promptAndInstallPackages(distroControl, wslInstance);
                    if (!setup) {
                        return;
                    }
                }

                // The X socket sits in the distribution's temp directory, e.g. /tmp/.X11-unix/X0
                // when that directory is /tmp.
                xorgSocket = distroControl.getSystemTemporaryDirectory().join(".X11-unix", "X0");
            }

            x11Shell = ProcessControlProvider.get().createLocalProcessControl(true);
            x11Shell.start();
            var port = 6000 + getDisplayNumber();
            // socat forks per TCP connection to the UNIX socket in the background, then the loop
            // reads stdin with a 5 second timeout; once a read times out or hits end of input,
            // socat is killed, so it lives only while keepalives arrive.
            var bash = "nohup socat TCP-LISTEN:" + port + ",fork UNIX-CONNECT:" + xorgSocket
                    + " &>/dev/null & disown; while read -t 5 line; do :;done; killall -9 socat 2> /dev/null";
            // Appending the concatenation operator and exit makes the local shell end when wsl
            // returns, which the keepalive thread sees as not running.
            x11Shell.writeLine(
                    CommandBuilder.of().add("wsl", "--distribution", wslInstance, "--", "bash", "-c")
                            .addQuoted(bash)
                            .add(x11Shell.getShellDialect().getConcatenationOperator(), "exit")
                            .buildFull(x11Shell));

            // Writes a line every second, well inside the 5 second read timeout, and stops once
            // the shell is null, no longer running or has closed stdin; an IOException is recorded
            // and handled as an omitted expected error.
            ThreadHelper.createPlatformThread("x11-forward", true, () -> {
                        while (true) {
                            try {
                                if (x11Shell != null
                                        && x11Shell.isRunning(true)
                                        && !x11Shell.getStdin().isClosed()) {
                                    x11Shell.writeLine("keepalive", false);
                                    ThreadHelper.sleep(1000);
                                    continue;
                                }
                            } catch (IOException e) {
                                TrackEvent.info("X11 server thread exited");
                                ErrorEventFactory.fromThrowable(e).expected().omit().handle();
                                return;
                            }

                            TrackEvent.info("X11 server thread exited");
                            break;
                        }
                    })
                    .start();
        } catch (Exception e) {
            // On any failure the shell is killed and cleared so a later call starts fresh, and the
            // exception is rethrown.
            if (x11Shell != null) {
                x11Shell.kill();
            }
            x11Shell = null;
            throw e;
        }
    }

    /**
     * Errors are reported and produce an empty list, so validation in setupX11Forwarding then
     * rejects any configured name.
     */
    public static List<String> listWslDistributions() {
        try (var sc = LocalShell.getShell().start()) {
            if (!WslHelper.isWslAvailable(sc)) {
                return List.of();
            }

            // Only version 2 distributions are kept, and only their names are returned.
            var distros = WslHelper.listDistributions(LocalShell.getShell());
            return distros.stream()
                    .filter(d -> d.getVersion() == 2)
                    .toList()
                    .stream()
                    .map(d -> d.getName())
                    .toList();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).handle();
            return List.of();
        }
    }

    /**
     * A successful bind means the port is free and the socket is closed at once; any IOException,
     * not only an address in use, counts as in use.
     */
    public static boolean isX11PortInUse() {
        var port = 6000 + getDisplayNumber();
        try {
            var s = new ServerSocket(port);
            s.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public static boolean isSetupNeeded(ShellControl sc) throws Exception {
        // Setup is needed unless both socat and xauth are on the distribution's PATH.
        return !(sc.view().isInPath("socat", false) && sc.view().isInPath("xauth", false));
    }

    public static boolean promptAndInstallPackages(ShellControl distroControl, String distName) throws Exception {
        // Returns false when the user declines; otherwise the packages are installed in the
        // distribution and true is returned.
        var request = AppDialog.confirm("wslX11SetupTitle", AppI18n.observable("wslX11SetupContent", distName));
        if (!request) {
            return false;
        }

        LinuxPackageManager.installPackages(
                distroControl,
                new LinuxPackageManager.Package("socat", "socat"),
                new LinuxPackageManager.Package("xorg", "xorg-x11"));
        return true;
    }
}
