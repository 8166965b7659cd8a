/*
 * Installs packages on a Linux target through whichever package manager it detects, using each
 * package's Debian or RPM name as appropriate. Debian is recognised by /etc/debian_version.
 * Otherwise SUSE is detected from the OS name, and then dnf, yum and rpm are tried in that order
 * by PATH lookup.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.Arrays;

import lombok.Value;

public final class LinuxPackageManager {

    public static void installPackages(ShellControl sc, Package... packages) throws Exception {
        var debian = sc.getShellDialect()
                .createFileExistsCommand(sc, "/etc/debian_version")
                .executeAndCheck();
        if (debian) {
            var names = Arrays.stream(packages).map(Package::getApt).toList();
            // The package index is refreshed before installing, so that apt resolves current
            // package lists.
            sc.executeSimpleCommand(CommandBuilder.of().add("apt", "update"));
            var cmd = CommandBuilder.of().add("apt", "install", "-y");
            names.forEach(cmd::addQuoted);
            sc.executeSimpleCommand(cmd);
        } else {
            var names = Arrays.stream(packages).map(Package::getRpm).toList();
            // The OS name is lowercased, so any capitalisation of "suse" matches.
            if (sc.getOsName().toLowerCase().contains("suse")) {
                sc.executeSimpleCommand(CommandBuilder.of().add("zypper", "refresh"));
                var cmd = CommandBuilder.of().add("zypper", "install", "-y");
                names.forEach(cmd::addQuoted);
                sc.executeSimpleCommand(cmd);
            } else if (sc.view().isInPath("dnf", false)) {
                // dnf refreshes its metadata within the install call through --refresh, so it
                // needs no separate step.
                var cmd = CommandBuilder.of().add("dnf", "install", "-y", "--refresh");
                names.forEach(cmd::addQuoted);
                sc.executeSimpleCommand(cmd);
            } else if (sc.view().isInPath("yum", false)) {
                sc.executeSimpleCommand(CommandBuilder.of().add("yum", "clean", "expire-cache"));
                var cmd = CommandBuilder.of().add("yum", "install", "-y");
                names.forEach(cmd::addQuoted);
                sc.executeSimpleCommand(cmd);
            } else if (sc.view().isInPath("rpm", false)) {
                var cmd = CommandBuilder.of().add("rpm", "-U", "-y");
                names.forEach(cmd::addQuoted);
                sc.executeSimpleCommand(cmd);
            }
        }
    }

    /**
     * Holds the name a package has in each family, since the apt and rpm names can differ.
     */
    @Value
    public static class Package {

        String apt;
        String rpm;
    }
}
