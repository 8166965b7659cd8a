/*
 * Runs a socat forwarder that bridges the local X11 TCP port to the X server socket inside a
 * configured WSL2 distribution. startX11Forwarding skips the work when the display port is already
 * bound and checks the configured distribution against listWslDistributions. It offers to install
 * socat and xauth when either is missing, then starts socat through a local shell held in the
 * static x11Control field. A background thread writes a keepalive line every second. When those
 * lines stop, the read loop inside WSL times out and socat is killed.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcModuleProvider;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.FilePath;
import io.miraria.app.util.OsType;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ProcPrefsProvider;
import io.miraria.ext.proc.util.LinuxPackageManager;
import io.miraria.ext.proc.wsl.WslHostStore;
import io.miraria.ext.proc.wsl.WslInstanceStore;
import io.miraria.ext.proc.wsl.WslUtil;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Pattern;

public final class X11Forwarding {

    /**
     * Shared between startX11Forwarding and the keepalive thread, and null when no forwarder is
     * running. It is cleared when found not running and when startup fails.
     */
    private static ShellControl x11Control;

    /**
     * Parses DISPLAY as an optional host, a colon, the display number and an optional screen, so
     * "localhost:10.0" gives 10. A missing, unmatched or overflowing value gives 0.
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

        var initialDisplayNumber = m.group(2);
        try {
            return Integer.parseInt(initialDisplayNumber);
        } catch (Exception e) {
            return 0;
        }
    }

    @SneakyThrows
    public static void startX11Forwarding() {
        if (OsType.ofLocal() == OsType.LINUX || OsType.ofLocal() == OsType.MACOS) {
            return;
        }

        // If the port can't be bound, something is already listening there, so nothing is started.
        if (isX11PortInUse()) {
            return;
        }

        if (OsType.ofLocal() == OsType.MACOS) {
            var d = getDisplayNumber();
            var msg =
                    "No running X11 display server detected on port " + (6000 + d)
                            + " for display :"
                            + d
                            + ". Do you have an X11 display server installed and running?";
            throw ErrorEventFactory.expected(new IllegalStateException(msg));
        }

        // A stored control that is no longer running is dropped so that a new one can take its
        // place.
        if (x11Control != null && !x11Control.isRunning(true)) {
            x11Control = null;
        }

        var wslDistro = PrefsProvider.get(ProcPrefsProvider.class)
                .getWslInstance()
                .getValue();
        // A missing or blank setting fails with an expected error, preconfigured to offer opening
        // the "ssh" settings page.
        if ((wslDistro == null || wslDistro.isBlank())) {
            var ex = new IllegalStateException(
                    "X11 forwarding failed as no X11 WSL2 distribution has been configured in the settings menu and no other X11 server is running.");
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .expected()
                    .customAction(ErrorAction.openSettings("ssh")));
            throw ex;
        }

        if (!listWslDistributions().contains(wslDistro)) {
            var available = listWslDistributions();
            var msg = "X11 WSL2 distribution is not valid. Valid distributions: "
                    + (available.isEmpty() ? "<none>" : String.join(", ", available));
            throw ErrorEventFactory.expected(new IllegalArgumentException(msg));
        }

        // A temporary instance store for the distribution, with identity root on the local host,
        // is used only for the tool check and to find the socket path. Its shell is closed before
        // the forwarder starts.
        var host = WslHostStore.builder().host(DataStorage.get().local().ref()).build();
        var inPlace = IdentityValue.of("root");
        var instance = WslInstanceStore.builder()
                .host(DataStoreEntry.createTempWrapper(host).ref())
                .distribution(wslDistro)
                .identity(inPlace)
                .build();

        try {
            FilePath originalFile;
            try (var sc = instance.standaloneControl().start()) {
                boolean setup = isX11SetupNeeded(sc);
                // socat is needed for TCP to Unix forwarding
                if (setup) {
                    var continueInstall = installX11Tools(sc, wslDistro);
                    if (!continueInstall) {
                        // If the user declines the install, the method returns without starting a
                        // forwarder.
                        return;
                    }
                }

                // The socket path is the distribution's temporary directory joined with
                // .X11-unix/X0, for example /tmp/.X11-unix/X0.
                originalFile =
                        sc.getSystemTemporaryDirectory().join(".X11-unix", "X0");
            }

            x11Control = ProcModuleProvider.get().createLocalProcessControl(true);
            x11Control.start();
            // The port follows the X11 convention of 6000 plus the display number, so display :1
            // listens on 6001.
            int portNumber = 6000 + getDisplayNumber();
            // socat keeps running until the keepalive input on stdin stops, then it is killed
            var build = "nohup socat TCP-LISTEN:" + portNumber + ",fork UNIX-CONNECT:" + originalFile + " &>/dev/null"
                    + " & disown;"
                    + " while read -t 5 line; do :;done; killall -9 socat 2> /dev/null";
            // The bash script is passed quoted to wsl. read -t 5 ends the loop once no line has
            // arrived for five seconds, and then killall stops every socat in the distribution.
            var wsl2Command = CommandBuilder.of()
                    .add("wsl", "--distribution", wslDistro, "--", "bash", "-c")
                    .addQuoted(build)
                    // Exit the local shell once wsl returns
                    .add(x11Control.getShellDialect().getConcatenationOperator(), "exit");
            // The command is written as a line into the running shell rather than executed, so the
            // shell's stdin stays open for the keepalive lines.
            x11Control.writeLine(wsl2Command.buildFull(x11Control));

            // The loop ends when x11Control is cleared, stops running, or its stdin closes. An
            // IOException while writing is reported as expected and omitted.
            ThreadHelper.createPlatformThread("x11-forward", true, () -> {
                        try {
                            while (x11Control != null
                                    && x11Control.isRunning(true)
                                    && !x11Control.getStdin().isClosed()) {
                                x11Control.writeLine("keepalive", false);
                                ThreadHelper.sleep(1000);
                            }

                            TrackEvent.info("X11 server thread exited");
                        } catch (IOException e) {
                            TrackEvent.info("X11 server thread exited");
                            ErrorEventFactory.fromThrowable(e)
                                    .expected()
                                    .omit()
                                    .handle();
                        }
                    })
                    .start();
        } catch (Exception e) {
            // On any failure, a partly started control is killed and cleared before rethrowing, so
            // a later call starts fresh.
            if (x11Control != null) {
                x11Control.kill();
            }
            x11Control = null;
            throw e;
        }
    }

    /**
     * Returns the names of version 2 distributions only. It returns an empty list when WSL is
     * unavailable or when any error occurs, and the error is reported.
     */
    public static List<String> listWslDistributions() {
        try (var c = LocalShell.getShell().start()) {
            if (!WslUtil.isAvailable(c)) {
                return List.of();
            }

            var distros = WslUtil.listDistributions(LocalShell.getShell());
            return distros.stream()
                    .filter(distribution -> distribution.getVersion() == 2)
                    .toList()
                    .stream()
                    .map(distribution -> distribution.getName())
                    .toList();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).handle();
            return List.of();
        }
    }

    /**
     * Binding a ServerSocket to 6000 plus the display number tests the port. Success means the
     * port was free, and the socket is closed at once. Any IOException is treated as the port
     * being in use.
     */
    public static boolean isX11PortInUse() {
        var x11Port = 6000 + getDisplayNumber();
        try {
            var serverSocket = new ServerSocket(x11Port);
            serverSocket.close();
            return false;
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * Setup is needed unless both socat and xauth are found in the PATH.
     */
    public static boolean isX11SetupNeeded(ShellControl shellControl) throws Exception {
        if (shellControl.view().isInPath("socat", false)
                && shellControl.view().isInPath("xauth", false)) {
            return false;
        }

        return true;
    }

    /**
     * Returns false and installs nothing when the user declines the dialog. Otherwise it installs
     * the socat and xorg packages through LinuxPackageManager and returns true.
     */
    public static boolean installX11Tools(ShellControl shellControl, String distribution) throws Exception {
        if (!AppDialog.confirm("wslX11SetupTitle", AppI18n.observable("wslX11SetupContent", distribution))) {
            return false;
        }

        LinuxPackageManager.installPackages(
                shellControl,
                new LinuxPackageManager.Package("socat", "socat"),
                new LinuxPackageManager.Package("xorg", "xorg-x11"));
        return true;
    }
}
