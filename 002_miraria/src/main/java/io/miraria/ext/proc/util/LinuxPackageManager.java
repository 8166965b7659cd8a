/*
 * Installs packages on Linux: apt when /etc/debian_version exists, otherwise the rpm-side names
 * with zypper on SUSE or the first of dnf, yum or rpm found on the PATH. Package names are quoted
 * individually. apt, zypper and yum run a separate refresh command first, while dnf refreshes
 * through --refresh.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.Arrays;

import lombok.Value;

public final class LinuxPackageManager {

    /**
     * One package's name under apt and under rpm-based managers; only the name for the detected
     * family is passed on.
     */
    @Value
    public static class Package {

        String apt;
        String rpm;
    }

    /**
     * When the host is neither Debian-based nor SUSE and none of dnf, yum or rpm is on the PATH,
     * no command runs.
     */
    public static void installPackages(ShellControl sc, Package... packages) throws Exception {
        if (sc.getShellDialect().createFileExistsCommand(sc, "/etc/debian_version").executeAndCheck()) {
            var names = Arrays.stream(packages).map(pkg -> pkg.getApt()).toList();
            sc.executeSimpleCommand(CommandBuilder.of().add("apt", "update"));
            var b = CommandBuilder.of().add("apt", "install", "-y");
            names.forEach(b::addQuoted);
            sc.executeSimpleCommand(b);
        } else {
            var names = Arrays.stream(packages).map(pkg -> pkg.getRpm()).toList();
            // SUSE is detected by a case-insensitive substring match on the OS name.
            if (sc.getOsName().toLowerCase().contains("suse")) {
                sc.executeSimpleCommand(CommandBuilder.of().add("zypper", "refresh"));
                var b = CommandBuilder.of().add("zypper", "install", "-y");
                names.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            } else if (sc.view().isInPath("dnf", false)) {
                var b = CommandBuilder.of().add("dnf", "install", "-y", "--refresh");
                names.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            } else if (sc.view().isInPath("yum", false)) {
                sc.executeSimpleCommand(CommandBuilder.of().add("yum", "clean", "expire-cache"));
                var b = CommandBuilder.of().add("yum", "install", "-y");
                names.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            } else if (sc.view().isInPath("rpm", false)) {
                var b = CommandBuilder.of().add("rpm", "-U");
                names.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            }
        }
    }
}
