/*
 * byIdIfPresent and byId scan ALL in list order and return the first dialect whose getId equals
 * the given id, so ids must be unique for a lookup to be predictable. isPowershell and isPosix
 * classify by class, so a subclass of those dialect types counts too, while the constrained
 * PowerShell is matched by identity. DeviceDialect turns a few plain strings into a dialect for
 * devices that are recognized but not driven.
 */
package io.miraria.app.process;

import io.miraria.ext.proc.dialect.CmdDialect;
import io.miraria.ext.proc.dialect.FishDialect;
import io.miraria.ext.proc.dialect.PosixDialect;
import io.miraria.ext.proc.dialect.PowerShellCoreDialect;
import io.miraria.ext.proc.dialect.PowerShellDialect;
import io.miraria.ext.proc.dialect.UnsupportedShellDialect;
import io.miraria.ext.proc.nswitch.CiscoIosDialect;
import io.miraria.ext.proc.nswitch.CiscoIosXeDialect;
import io.miraria.ext.proc.nswitch.CiscoNxOsDialect;
import io.miraria.ext.proc.nswitch.JunosOsDialect;

import java.util.List;
import java.util.Optional;

/**
 * The shell dialects the application knows. Each constant is the one instance of its dialect, so
 * dialects can be compared with ==.
 */
public final class ShellDialects {

    /**
     * Created once when the class loads; the default isCompatibleTo compares with equals, so
     * comparisons see these instances.
     */
    public static final PosixDialect.ShDialect SH = new PosixDialect.ShDialect();
    public static final PosixDialect.BashDialect BASH = new PosixDialect.BashDialect();
    public static final PosixDialect.ZshDialect ZSH = new PosixDialect.ZshDialect();
    public static final PosixDialect.DashDialect DASH = new PosixDialect.DashDialect();
    public static final PosixDialect.AshDialect ASH = new PosixDialect.AshDialect();
    public static final PosixDialect.CshDialect CSH = new PosixDialect.CshDialect();
    public static final PosixDialect.OpnsenseDialect OPNSENSE = new PosixDialect.OpnsenseDialect();
    public static final PosixDialect.PfSenseDialect PFSENSE = new PosixDialect.PfSenseDialect();
    public static final FishDialect FISH = new FishDialect();
    public static final CmdDialect CMD = new CmdDialect();
    public static final PowerShellDialect POWERSHELL = new PowerShellDialect();
    public static final PowerShellCoreDialect POWERSHELL_CORE = new PowerShellCoreDialect();

    public static final UnsupportedShellDialect.XonshDialect XONSH = new UnsupportedShellDialect.XonshDialect();
    public static final UnsupportedShellDialect.NushellDialect NUSHELL = new UnsupportedShellDialect.NushellDialect();
    public static final UnsupportedShellDialect.RestrictedBashDialect RBASH =
            new UnsupportedShellDialect.RestrictedBashDialect();
    public static final UnsupportedShellDialect.MikrotikDialect MIKROTIK = new UnsupportedShellDialect.MikrotikDialect();
    public static final UnsupportedShellDialect.PaloAltoDialect PALO_ALTO = new UnsupportedShellDialect.PaloAltoDialect();
    public static final UnsupportedShellDialect.OvhBastionDialect OVH_BASTION =
            new UnsupportedShellDialect.OvhBastionDialect();
    public static final UnsupportedShellDialect.HetznerBoxDialect HETZNER_BOX =
            new UnsupportedShellDialect.HetznerBoxDialect();
    public static final UnsupportedShellDialect.ConstrainedPowershellDialect CONSTRAINED_POWERSHELL =
            new UnsupportedShellDialect.ConstrainedPowershellDialect();
    public static final UnsupportedShellDialect.NoInteractionDialect NO_INTERACTION =
            new UnsupportedShellDialect.NoInteractionDialect();
    public static final UnsupportedShellDialect.SftpDialect SFTP = new UnsupportedShellDialect.SftpDialect();

    /**
     * Built from DeviceDialect with no license feature id, so getLicenseFeatureId returns null. It
     * also has an explicit message, which its dumb mode reports instead of the generic text.
     */
    public static final ShellDialect DISABLED_INTERACTION = new DeviceDialect(
            "disabledInteraction", "Disabled interaction", null, "The shell does not accept commands from the application");
    public static final CiscoIosDialect CISCO_IOS = new CiscoIosDialect();
    public static final CiscoIosXeDialect CISCO_IOS_XE = new CiscoIosXeDialect();
    public static final CiscoNxOsDialect CISCO_NXOS = new CiscoNxOsDialect();
    public static final JunosOsDialect JUNOS_OS = new JunosOsDialect();

    /**
     * Detection picks the first dialect whose executable name the reported shell contains, so a name
     * that is part of another ("sh" in "bash", "ash" in "dash") comes after it, and the shells that
     * have no executable come last.
     */
    public static final List<ShellDialect> ALL = List.of(
            BASH,
            ZSH,
            DASH,
            ASH,
            CSH,
            OPNSENSE,
            PFSENSE,
            FISH,
            SH,
            CMD,
            POWERSHELL,
            POWERSHELL_CORE,
            XONSH,
            NUSHELL,
            RBASH,
            MIKROTIK,
            PALO_ALTO,
            OVH_BASTION,
            HETZNER_BOX,
            CONSTRAINED_POWERSHELL,
            NO_INTERACTION,
            SFTP,
            DISABLED_INTERACTION,
            CISCO_IOS,
            CISCO_IOS_XE,
            CISCO_NXOS,
            JUNOS_OS);

    /**
     * Holds only static members and is never instantiated.
     */
    private ShellDialects() {}

    /**
     * A null id returns empty before the scan, which would otherwise throw on id.equals. An
     * unknown id also returns empty.
     */
    public static Optional<ShellDialect> byIdIfPresent(String id) {
        if (id == null) {
            return Optional.empty();
        }

        return ALL.stream().filter(dialect -> id.equals(dialect.getId())).findFirst();
    }

    /**
     * Throws IllegalArgumentException for an unknown id, and also for null, whose message then
     * ends in "null".
     */
    public static ShellDialect byId(String id) {
        return byIdIfPresent(id).orElseThrow(() -> new IllegalArgumentException("Unknown shell dialect: " + id));
    }

    /**
     * PowerShell and PowerShell Core are matched by type, so their subclasses count as well. The
     * constrained variant is matched by identity with its constant, and a null dialect gives
     * false.
     */
    public static boolean isPowershell(ShellDialect dialect) {
        return dialect instanceof PowerShellDialect
                || dialect instanceof PowerShellCoreDialect
                || dialect == CONSTRAINED_POWERSHELL;
    }

    /**
     * A null control gives false instead of a NullPointerException. A control whose dialect is
     * null also gives false, through the check above.
     */
    public static boolean isPowershell(ShellControl shellControl) {
        return shellControl != null && isPowershell(shellControl.getShellDialect());
    }

    /**
     * Fish counts as POSIX here alongside every PosixDialect subtype, while CMD and the PowerShell
     * dialects do not.
     */
    public static boolean isPosix(ShellDialect dialect) {
        return dialect instanceof PosixDialect || dialect instanceof FishDialect;
    }

    /**
     * Returns a fixed set of nine dialects as a new immutable list on each call.
     */
    public static List<ShellDialect> getStartOfLineDialects() {
        return List.of(SH, BASH, ZSH, DASH, ASH, FISH, CMD, POWERSHELL, POWERSHELL_CORE);
    }

    /**
     * Shells that only accept their own command language. They are recognized by the dialect
     * detection but offer no system interaction.
     */
    private static final class DeviceDialect extends UnsupportedShellDialect {

        /**
         * Returned as it is by getId and used in toString.
         */
        private final String id;
        /**
         * Returned by getDisplayName and queryVersion, and part of the default message in
         * getDumbMode.
         */
        private final String displayName;
        /**
         * May be null, as it is for DISABLED_INTERACTION.
         */
        private final String licenseFeatureId;
        /**
         * May be null, in which case getDumbMode builds the message from the display name.
         */
        private final String unsupportedMessage;

        private DeviceDialect(String id, String displayName, String licenseFeatureId, String unsupportedMessage) {
            this.id = id;
            this.displayName = displayName;
            this.licenseFeatureId = licenseFeatureId;
            this.unsupportedMessage = unsupportedMessage;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getLicenseFeatureId() {
            return licenseFeatureId;
        }

        /**
         * Answers with the display name and sends nothing to the shell.
         */
        @Override
        public String queryVersion(ShellControl shellControl) {
            return displayName;
        }

        /**
         * Builds a new UnsupportedDumbMode on each call. With a null message and the display name
         * "Router", the text is "Router connections do not support system interaction".
         */
        @Override
        public ShellDumbMode getDumbMode() {
            return new UnsupportedDumbMode(
                    unsupportedMessage != null
                            ? unsupportedMessage
                            : displayName + " connections do not support system interaction");
        }

        /**
         * For DISABLED_INTERACTION this gives ShellDialects.disabledInteraction.
         */
        @Override
        public String toString() {
            return "ShellDialects." + id;
        }
    }
}
