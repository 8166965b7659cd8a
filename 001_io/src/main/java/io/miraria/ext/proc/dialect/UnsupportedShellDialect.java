/*
 * Gives shells that cannot be driven as normal command shells a dialect whose operations fail at
 * once. The abstract base throws a new UnsupportedOperationException from most methods. It answers
 * only identity queries, a null version, a fixed exit code and a dumb mode that refuses
 * interaction. Each nested subclass overrides its id and display name and, where needed, a version
 * label, launch command or dumb-mode message. UnsupportedDumbMode carries that message into each
 * refusal and kills the parent shell on exit.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.core.AppNames;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellLaunchCommand;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.StreamCharset;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;

public abstract class UnsupportedShellDialect implements ShellDialect {

    /**
     * Builds a new exception on each call so callers write throw unsupportedOperation(). It is
     * protected so nested subclasses and their anonymous launch commands reuse the same message.
     */
    protected UnsupportedOperationException unsupportedOperation() {
        return new UnsupportedOperationException(
                "The selected operation is not supported by the current shell, which either has been configured as a limited/embedded system or is not a normal command shell");
    }

    /**
     * Like most overrides in this class, it throws instead of returning, so a caller fails at the
     * first use rather than receiving a command string.
     */
    @Override
    public String setEnvironmentVariableFromScriptCommand(String variableName, FilePath scriptFile) {
        throw unsupportedOperation();
    }

    @Override
    public String unsetEnvironmentVariableCommand(String variableName) {
        throw unsupportedOperation();
    }

    @Override
    public CommandBuilder launchAsync(CommandBuilder builder, boolean redirect) {
        throw unsupportedOperation();
    }

    @Override
    public String terminalLauncherScript(UUID request, String content, boolean elevated) {
        throw unsupportedOperation();
    }

    /**
     * Throws here, but XonshDialect and NushellDialect override it with their executable names.
     */
    @Override
    public String getExecutableName() {
        throw unsupportedOperation();
    }

    @Override
    public String getCatchAllVariable() {
        throw unsupportedOperation();
    }

    /**
     * One of the few methods that does not throw: the base reports no version as null, and several
     * subclasses return a fixed label such as "rbash" without querying the process.
     */
    @Override
    public String queryVersion(ShellControl proc) {
        return null;
    }

    @Override
    public CommandControl queryFileSize(ShellControl sc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public long queryDirectorySize(ShellControl sc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl prepareUserTempDirectory(ShellControl sc, String dir) {
        throw unsupportedOperation();
    }

    @Override
    public FilePath getInitFileName(ShellControl in, int id) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl directoryExists(ShellControl shellProcessControl, String dir) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl evaluateExpression(ShellControl sc, String s) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl resolveDirectory(ShellControl pc, String modifiedCd) {
        throw unsupportedOperation();
    }

    @Override
    public String literalArgument(String arg) {
        throw unsupportedOperation();
    }

    /**
     * EncryptedAskpassDialect.prepareFixedContent calls this on its wrapped dialect for every
     * secret file, so that wrapper cannot work over this base.
     */
    @Override
    public String fileArgument(String file) {
        throw unsupportedOperation();
    }

    @Override
    public String quoteArgument(String arg) {
        throw unsupportedOperation();
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        throw unsupportedOperation();
    }

    @Override
    public String addToPathVariableCommand(List<String> pathToAdd, boolean prepend) {
        throw unsupportedOperation();
    }

    @Override
    public String changeTitleCommand(String title) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl sc, String output, long length) {
        throw unsupportedOperation();
    }

    @Override
    public String getScriptFileEnding() {
        throw unsupportedOperation();
    }

    @Override
    public String assembleCommand(String command, Map<String, String> args) {
        throw unsupportedOperation();
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, ShellControl shellControl, String directory, boolean hidden) {
        throw unsupportedOperation();
    }

    @Override
    public Stream<String> listRoots(ShellControl shellControl) {
        throw unsupportedOperation();
    }

    @Override
    public String getPauseCommand() {
        throw unsupportedOperation();
    }

    @Override
    public String prepareScriptContent(ShellControl sc, String content) {
        throw unsupportedOperation();
    }

    @Override
    public String environmentVariable(String key) {
        throw unsupportedOperation();
    }

    @Override
    public String getDiscardStdoutOperator() {
        throw unsupportedOperation();
    }

    @Override
    public String getDiscardAllOperator() {
        throw unsupportedOperation();
    }

    @Override
    public String nullStdin(String cmd) {
        throw unsupportedOperation();
    }

    /**
     * No askpass exists for these shells, so any askpass-based elevation through this dialect
     * fails at this lookup.
     */
    @Override
    public ShellDialectAskpass getAskpass() {
        throw unsupportedOperation();
    }

    @Override
    public String getSetEnvironmentVariableCommand(String variable, String value) {
        throw unsupportedOperation();
    }

    @Override
    public String getEchoCommand(String text, boolean newLine) {
        throw unsupportedOperation();
    }

    @Override
    public String getPrintVariableCommand(String s) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl printUsernameCommand(ShellControl parent) {
        throw unsupportedOperation();
    }

    @Override
    public String getPrintStartEchoCommand(String cmd) {
        throw unsupportedOperation();
    }

    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl pc, String cmd) {
        throw unsupportedOperation();
    }

    @Override
    public String getPrintExitCodeCommand(String exitCode, String echoPrefix, String message) {
        throw unsupportedOperation();
    }

    /**
     * Returns the constant 160 instead of throwing; none of the nested subclasses override it.
     */
    @Override
    public int assignMissingExitCode() {
        return 160;
    }

    @Override
    public CommandBuilder getOpenScriptCommand(String file) {
        throw unsupportedOperation();
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String content, boolean open) {
        throw unsupportedOperation();
    }

    @Override
    public String runScriptCommand(ShellControl sc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String sourceScriptCommand(ShellControl sc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String executeCommandWithShell(String command) {
        throw unsupportedOperation();
    }

    @Override
    public String getMkdirsCommand(String file) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl pc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String getPrintWorkingDirectoryCommand() {
        throw unsupportedOperation();
    }

    @Override
    public StreamCharset getTextCharset() {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl getFileCopyCommand(ShellControl pc, String source, String target) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl getFileMoveCommand(ShellControl pc, String source, String target) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl createTextFileWriteCommand(ShellControl sc, String output, String file) {
        throw unsupportedOperation();
    }

    /**
     * Also needed by EncryptedAskpassDialect to write its encrypted files, so it fails there first
     * when wrapping this dialect.
     */
    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl sc, String output, String file) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl deleteFileOrDirectory(ShellControl parent, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String clearDisplayCommand() {
        throw unsupportedOperation();
    }

    @Override
    public String prepareEnvironmentForCustomTerminalScripts() {
        throw unsupportedOperation();
    }

    /**
     * Throws in the base; among the nested subclasses only XonshDialect and NushellDialect
     * override it.
     */
    @Override
    public ShellLaunchCommand getLaunchCommand() {
        throw unsupportedOperation();
    }

    /**
     * The message calls the overridable getDisplayName, so a subclass that keeps this method gets
     * its own name. For example, MikrotikDialect yields "System shell MikroTik RouterOS does not
     * support interaction".
     */
    @Override
    public ShellDumbMode getDumbMode() {
        return new UnsupportedDumbMode("System shell " + getDisplayName() + " does not support interaction");
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl sc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl symbolicLink(ShellControl sc, String source, String target) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl getFileDeleteCommand(ShellControl pc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public CommandControl getFileTouchCommand(ShellControl pc, String file) {
        throw unsupportedOperation();
    }

    @Override
    public String whichCommand(ShellControl pc, String command) {
        throw unsupportedOperation();
    }

    @Override
    public Charset determineCharset(ShellControl pc) {
        throw unsupportedOperation();
    }

    @Override
    public NewLine getNewLine() {
        throw unsupportedOperation();
    }

    /**
     * These base values apply only to a subclass that keeps them; every nested subclass overrides
     * both the id and the display name.
     */
    @Override
    public String getId() {
        return "unsupported";
    }

    @Override
    public String getDisplayName() {
        return "Unsupported";
    }

    @Override
    public boolean doesEchoInputByDefault() {
        throw unsupportedOperation();
    }

    /**
     * Lombok generates equals and hashCode from the declared fields, and with none declared any
     * two XonshDialect instances compare equal. The unannotated subclasses below keep identity
     * equality.
     */
    @EqualsAndHashCode
    public static final class XonshDialect extends UnsupportedShellDialect {

        @Override
        public String getExecutableName() {
            return "xonsh";
        }

        @Override
        public ShellLaunchCommand getLaunchCommand() {
            // The login command appends -l whatever OS type is passed in, and an inline cd is
            // refused with the base exception.
            return new ShellLaunchCommand() {

                @Override
                public String inlineCdCommand(String s) {
                    throw unsupportedOperation();
                }

                @Override
                public List<String> localCommand() {
                    return List.of("xonsh");
                }

                @Override
                public List<String> loginCommand(OsType.Any osType) {
                    return List.of("xonsh", "-l");
                }
            };
        }

        @Override
        public ShellDumbMode getDumbMode() {
            // Unlike UnsupportedDumbMode, the refusal passes through ErrorEventFactory.expected
            // and the resulting throwable is thrown; the other dumb-mode methods are not
            // overridden here.
            return new ShellDumbMode() {
                @Override
                public boolean supportsAnyPossibleInteraction() {
                    return false;
                }

                @Override
                public void throwIfUnsupported() {
                    throw ErrorEventFactory.expected(
                            new UnsupportedOperationException("xonsh connections do not support system interaction"));
                }
            };
        }

        @Override
        public String getId() {
            return "xonsh";
        }

        @Override
        public String getDisplayName() {
            return "Xonsh";
        }

        /**
         * Fixed text, since the annotation above generates no toString.
         */
        @Override
        public String toString() {
            return "UnsupportedDialect.Xonsh()";
        }
    }

    /**
     * Same shape as XonshDialect, with the executable nu and its own id and message.
     */
    @EqualsAndHashCode
    public static final class NushellDialect extends UnsupportedShellDialect {

        @Override
        public String getExecutableName() {
            return "nu";
        }

        @Override
        public ShellLaunchCommand getLaunchCommand() {
            return new ShellLaunchCommand() {

                @Override
                public String inlineCdCommand(String s) {
                    throw unsupportedOperation();
                }

                @Override
                public List<String> localCommand() {
                    return List.of("nu");
                }

                @Override
                public List<String> loginCommand(OsType.Any osType) {
                    return List.of("nu", "-l");
                }
            };
        }

        /**
         * Wraps the refusal in ErrorEventFactory.expected like XonshDialect, so both shells raise
         * the same kind of error.
         */
        @Override
        public ShellDumbMode getDumbMode() {
            return new ShellDumbMode() {
                @Override
                public boolean supportsAnyPossibleInteraction() {
                    return false;
                }

                @Override
                public void throwIfUnsupported() {
                    throw ErrorEventFactory.expected(
                            new UnsupportedOperationException("Nushell connections do not support system interaction"));
                }
            };
        }

        /**
         * The id nushell differs from the executable name nu, so the two values cannot be used
         * interchangeably.
         */
        @Override
        public String getId() {
            return "nushell";
        }

        @Override
        public String getDisplayName() {
            return "Nushell";
        }

        @Override
        public String toString() {
            return "UnsupportedDialect.Nushell()";
        }
    }

    /**
     * Reports the fixed version "rbash" and refuses interaction with a restricted-mode message
     * instead of the base one.
     */
    public static final class RestrictedBashDialect extends UnsupportedShellDialect {

        @Override
        public String queryVersion(ShellControl proc) {
            return "rbash";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            return new UnsupportedDumbMode("Bash is running in restricted mode");
        }

        @Override
        public String getId() {
            return "rbash";
        }

        @Override
        public String getDisplayName() {
            return "Restricted Bash";
        }
    }

    /**
     * This class, PaloAltoDialect, OvhBastionDialect and HetznerBoxDialect only set a fixed
     * version label, id and display name, and keep the base dumb mode that names that display
     * name.
     */
    public static final class MikrotikDialect extends UnsupportedShellDialect {

        @Override
        public String queryVersion(ShellControl proc) {
            return "Mikrotik";
        }

        @Override
        public String getId() {
            return "mikrotik";
        }

        @Override
        public String getDisplayName() {
            return "MikroTik RouterOS";
        }
    }

    public static final class PaloAltoDialect extends UnsupportedShellDialect {

        @Override
        public String queryVersion(ShellControl proc) {
            return "Palo Alto";
        }

        @Override
        public String getId() {
            return "paloAlto";
        }

        @Override
        public String getDisplayName() {
            return "Palo Alto Networks Firewall";
        }
    }

    public static final class OvhBastionDialect extends UnsupportedShellDialect {

        @Override
        public String queryVersion(ShellControl proc) {
            return "OVHcloud Bastion";
        }

        @Override
        public String getId() {
            return "ovhBastion";
        }

        @Override
        public String getDisplayName() {
            return "OVHcloud Bastion";
        }
    }

    public static final class HetznerBoxDialect extends UnsupportedShellDialect {

        @Override
        public String queryVersion(ShellControl proc) {
            return "Hetzner Storage Box";
        }

        @Override
        public String getId() {
            return "hetznerBox";
        }

        @Override
        public String getDisplayName() {
            return "Hetzner Storage Box";
        }
    }

    public static final class ConstrainedPowershellDialect extends UnsupportedShellDialect {

        @Override
        public String queryVersion(ShellControl proc) {
            return "Constrained PowerShell";
        }

        /**
         * The application name is read from AppNames each time the dumb mode is built, so the
         * message names the running application.
         */
        @Override
        public ShellDumbMode getDumbMode() {
            return new UnsupportedDumbMode("Powershell is configured by your Administrator to run in constrained "
                    + "language mode and does not support required functionality. $ExecutionContext.SessionState.LanguageMode "
                    + "must be set to FullLanguage in order for "
                    + AppNames.ofCurrent().getName()
                    + " to interact with it.");
        }

        @Override
        public String getId() {
            return "constrainedPowershell";
        }

        @Override
        public String getDisplayName() {
            return "Constrained PowerShell";
        }
    }

    /**
     * isMarkerDialect returns true here and in SftpDialect; the other nested classes do not
     * override it.
     */
    public static final class NoInteractionDialect extends UnsupportedShellDialect implements MarkerDialect {

        @Override
        public boolean isMarkerDialect() {
            return true;
        }

        @Override
        public ShellDumbMode getDumbMode() {
            return new UnsupportedDumbMode(
                    "System interaction has been explicitly disabled for this system in the connection configuration");
        }

        @Override
        public String getId() {
            return "noInteraction";
        }

        @Override
        public String getDisplayName() {
            return "No interaction";
        }
    }

    /**
     * Keeps the base dumb mode, so its message reads "System shell SFTP does not support
     * interaction".
     */
    public static final class SftpDialect extends UnsupportedShellDialect implements MarkerDialect.Sftp {

        @Override
        public boolean isMarkerDialect() {
            return true;
        }

        @Override
        public String getId() {
            return "sftp";
        }

        @Override
        public String getDisplayName() {
            return "SFTP";
        }
    }

    /**
     * Refuses interaction with the supplied message from throwIfUnsupported and from both
     * preparation methods. A null message gives exceptions without text.
     */
    public static final class UnsupportedDumbMode implements ShellDumbMode {

        private final String message;

        public UnsupportedDumbMode(String message) {
            this.message = message;
        }

        /**
         * Returns false for every instance, whatever the message.
         */
        @Override
        public boolean supportsAnyPossibleInteraction() {
            return false;
        }

        @Override
        public void throwIfUnsupported() {
            throw new UnsupportedOperationException(message);
        }

        @Override
        public CommandBuilder prepareInlineDumbCommand(ShellControl parent, ShellOpenFunction openFunction) {
            throw new UnsupportedOperationException(message);
        }

        @Override
        public void prepareDumbInit(ShellControl parent) {
            throw new UnsupportedOperationException(message);
        }

        /**
         * The one method here that does not throw: leaving dumb mode kills the parent shell
         * control instead.
         */
        @Override
        public void prepareDumbExit(ShellControl parent) {
            parent.kill();
        }
    }
}
