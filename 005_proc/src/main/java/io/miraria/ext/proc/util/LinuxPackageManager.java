/*
 * Installs Linux packages through a ShellControl by probing which package manager the host uses. A
 * host with /etc/debian_version uses apt and each Package's apt name. Any other host uses the rpm
 * names: with zypper when the OS name mentions suse, otherwise with the first of dnf, yum or rpm
 * that the which command finds. Each manager refreshes its metadata before installing, except rpm,
 * and every name is quoted separately.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.Arrays;

import lombok.Value;

public final class LinuxPackageManager {

    public static void installPackages(ShellControl pc, Package... pkgs) throws Exception {
        var isDebian = pc.getShellDialect().createFileExistsCommand(pc, "/etc/debian_version").executeAndCheck();
        if (isDebian) {
            var names = Arrays.stream(pkgs)
                    .map(pkg -> pkg.getApt())
                    .toList();
            // The apt index is updated first so that the install resolves current package
            // versions.
            pc.executeSimpleCommand(CommandBuilder.of().add("apt", "update"));
            var install = CommandBuilder.of().add("apt", "install", "-y");
            names.forEach(install::addQuoted);
            pc.executeSimpleCommand(install);
        } else {
            var names = Arrays.stream(pkgs)
                    .map(pkg -> pkg.getRpm())
                    .toList();
            // The OS name is lower-cased first, so "openSUSE" and "SUSE Linux" both match.
            if (pc.getOsName().toLowerCase().contains("suse")) {
                pc.executeSimpleCommand(CommandBuilder.of().add("zypper", "refresh"));
                var install = CommandBuilder.of().add("zypper", "install", "-y");
                names.forEach(install::addQuoted);
                pc.executeSimpleCommand(install);
            } else {
                if (pc.executeSimpleBooleanCommand(pc.getShellDialect().getWhichCommand("dnf"))) {
                    // dnf refreshes metadata through --refresh on the install itself, while yum
                    // expires its cache in a separate step.
                    var install = CommandBuilder.of().add("dnf", "install", "-y", "--refresh");
                    names.forEach(install::addQuoted);
                    pc.executeSimpleCommand(install);
                } else if (pc.executeSimpleBooleanCommand(pc.getShellDialect().getWhichCommand("yum"))) {
                    pc.executeSimpleCommand(CommandBuilder.of().add("yum", "clean", "expire-cache"));
                    var install = CommandBuilder.of().add("yum", "install", "-y");
                    names.forEach(install::addQuoted);
                    pc.executeSimpleCommand(install);
                } else if (pc.executeSimpleBooleanCommand(pc.getShellDialect().getWhichCommand("rpm"))) {
                    // rpm -U has no refresh step. If none of the three tools is found, the method
                    // returns without installing anything and raises no error.
                    var install = CommandBuilder.of().add("rpm", "-U");
                    names.forEach(install::addQuoted);
                    pc.executeSimpleCommand(install);
                }
            }
        }
    }

    @Value
    public static class Package {
        String apt;
        String rpm;
    }
}
