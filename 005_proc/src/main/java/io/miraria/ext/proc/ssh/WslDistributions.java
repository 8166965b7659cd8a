/*
 * Makes an X11 server inside a configured WSL2 distribution reachable from Windows on TCP port
 * 6000 plus the display number. startX11Forwarding checks the port with isX11PortInUse and
 * validates the distribution against listWsl2Distributions. It installs socat and xauth if they
 * are missing, then runs socat through wsl in a local shell held in the static x11Control. A
 * background thread keeps feeding that shell keepalive lines. Once they stop, the remote loop ends
 * and socat is killed.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.process.LocalShell;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ProcessPrefs;
import io.miraria.ext.proc.util.LinuxPackageManager;
import io.miraria.ext.proc.wsl.WslCmdStore;
import io.miraria.ext.proc.wsl.WslDistributionStore;
import io.miraria.ext.proc.wsl.WslHelper;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Pattern;

public final class WslDistributions {

    /**
     * Shared between startX11Forwarding, which creates and resets it, and the keepalive thread,
     * which reads it on every iteration. It is null when no forwarding shell is held.
     */
    private static ShellControl x11Control;

    /**
     * Parses the display number from DISPLAY, so "localhost:10.0" gives 10 and ":0" gives 0. An
     * unset variable, a value that does not match, or digits too large for an int all give 0.
     */
    public static int getDisplayNumber() {
        var display = System.getenv("DISPLAY");
        if (display == null) {
            return 0;
        }

        var m = Pattern.compile("(.+?)?:(\\d+)(.(\\d+))?").matcher(display);
        if (!m.matches()) {
            return 0;
        }

        var number = m.group(2);
        try {
            return Integer.parseInt(number);
        } catch (Exception exception) {
            return 0;
        }
    }

    @SneakyThrows
    public static void startX11Forwarding() {
        // Don't execute on Linux and MacOs
        if (OsType.getLocal() == OsType.LINUX || OsType.getLocal() == OsType.MACOS) {
            return;
        }

        // Already forwarded
        if (isX11PortInUse()) {
            // A port that cannot be bound is taken as an X11 server already running, so nothing is
            // started.
            return;
        }

        if (OsType.getLocal() == OsType.MACOS) {
            var displayNumber = getDisplayNumber();
            var port = 6000 + displayNumber;
            var msg = "No running X11 display server detected on port " + port + " for display :"
                    + displayNumber + ". Do you have an X11 display server installed and running?";
            throw ErrorEventFactory.expected(
                    new IllegalStateException(msg));
        }

        // A forwarding shell that is no longer running is dropped, so a fresh one is created
        // below.
        if (x11Control != null) {
            var alive = x11Control.isRunning(true);
            if (!alive) {
                x11Control = null;
            }
        }

        // The distribution must be set in ProcessPrefs and must be the name of a WSL version 2
        // distribution. Otherwise an expected error tells the user where to configure it.
        var distro = PrefsProvider.get(ProcessPrefs.class).getX11WslInstance().getValue();
        if (distro == null || distro.isBlank()) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "No X11 WSL2 distribution has been configured in the settings menu and no other X11 server is running. You can configure this at Settings -> Connections -> SSH -> X11"));
        }

        if (!listWsl2Distributions().contains(distro)) {
            throw ErrorEventFactory.expected(new IllegalArgumentException(
                    "X11 WSL2 distribution is not valid. Valid distributions: " + listWsl2Distributions()));
        }

        // A temporary WSL store, logged in as root over the local machine, used to check and
        // install the tools and to find the socket path.
        var wslStore = WslDistributionStore.builder()
                .host(DataStoreEntry.createTempWrapper(WslCmdStore.builder()
                                .host(DataStorage.get().local().ref())
                                .build())
                        .ref())
                .distribution(distro)
                .identity(IdentityValue.of("root"))
                .build();

        try {
            FilePath socket;
            try (var pc = wslStore.standaloneControl().start()) {
                if (isWslX11ToolsMissing(pc)) {
                    // If the user declines installation, the call ends without starting forwarding
                    // and without an error.
                    if (!installWslX11Tools(pc, distro)) {
                        return;
                    }
                }
                // socat connects to the Unix socket X0 under .X11-unix in the distribution's
                // system temporary directory.
                socket = pc.getSystemTemporaryDirectory().join(".X11-unix", "X0");
            }

            x11Control = ProcessControlProvider.get().createLocalProcessControl(true);
            x11Control.start();

            // Forwards the X11 TCP port to the distribution's X11 socket until stdin stops sending keepalives
            var startCommand = "nohup socat TCP-LISTEN:" + (6000 + getDisplayNumber()) + ",fork UNIX-CONNECT:" + socket
                    + " &>/dev/null & disown; "
                    + "while read -t 5 line; do :;"
                    + "done; killall -9 socat 2> /dev/null";
            // Runs bash -c inside the distribution, followed by exit joined with the dialect's
            // concatenation operator. The remote read loop ends when no line arrives within 5
            // seconds or stdin closes, and killall then stops socat.
            x11Control.writeLine(CommandBuilder.of()
                    .add(new String[] {"wsl", "--distribution", distro, "--", "bash", "-c"})
                    .addQuoted(startCommand)
                    .add(new String[] {x11Control.getShellDialect().getConcatenationOperator(), "exit"})
                    .buildFull(x11Control));

            // Writes one keepalive per second, well within the remote 5-second read timeout. The
            // loop stops when x11Control is null, not running or has closed stdin. It also stops
            // on an IOException, which is handled as expected and omitted.
            ThreadHelper.createPlatformThread("x11-forward", true, () -> {
                        while (true) {
                            try {
                                if (!(x11Control != null && x11Control.isRunning(true) && !x11Control.getStdin().isClosed())) break;
                                x11Control.writeLine("keepalive", false);
                                ThreadHelper.sleep(1000);
                            } catch (IOException e) {
                                TrackEvent.info("X11 server thread exited");
                                ErrorEventFactory.fromThrowable(e)
                                        .expected()
                                        .omit()
                                        .handle();
                                return;
                            }
                        }
                        TrackEvent.info("X11 server thread exited");
                    })
                    .start();
        } catch (Exception ex) {
            // On any failure the forwarding shell is killed and cleared, so a later call starts
            // fresh, and the exception is rethrown.
            if (x11Control != null) {
                x11Control.kill();
            }
            x11Control = null;
            throw ex;
        }
    }

    /**
     * Returns the names of version 2 distributions only. Returns an empty list when WSL is not
     * installed, or when any exception occurs after passing it to the error handler.
     */
    public static List<String> listWsl2Distributions() {
        try (var sc = LocalShell.getShell().start()) {
            if (!WslHelper.isInstalled(sc)) {
                return List.of();
            }

            return WslHelper.listDistributions(LocalShell.getShell()).stream()
                    .filter(distribution -> distribution.version() == 2)
                    .toList()
                    .stream()
                    .map(distribution -> distribution.name())
                    .toList();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
            return List.of();
        }
    }

    /**
     * Probes by binding a ServerSocket on 6000 plus the display number and closing it at once, so
     * display 0 checks port 6000. Any IOException, not only address-in-use, counts as in use.
     */
    public static boolean isX11PortInUse() {
        var port = 6000 + getDisplayNumber();
        try {
            var socket = new ServerSocket(port);
            socket.close();
        } catch (IOException e) {
            return true;
        }
        return false;
    }

    /**
     * True when the dialect's which command fails for socat or for xauth.
     */
    public static boolean isWslX11ToolsMissing(ShellControl pc) throws Exception {
        return !pc.executeSimpleBooleanCommand(pc.getShellDialect().getWhichCommand("socat"))
                || !pc.executeSimpleBooleanCommand(pc.getShellDialect().getWhichCommand("xauth"));
    }

    /**
     * Asks for confirmation first and returns false without changes if refused. Otherwise it
     * installs the socat and xorg packages through LinuxPackageManager and returns true.
     */
    public static boolean installWslX11Tools(ShellControl pc, String distribution) throws Exception {
        var content = AppI18n.observable("wslX11SetupContent", distribution);
        var confirm = AppDialog.confirm("wslX11SetupTitle", content);
        if (!confirm) {
            return false;
        }

        var socat = new LinuxPackageManager.Package("socat", "socat");
        var xauth = new LinuxPackageManager.Package("xorg", "xorg-x11");
        LinuxPackageManager.installPackages(pc, socat, xauth);
        return true;
    }
}
