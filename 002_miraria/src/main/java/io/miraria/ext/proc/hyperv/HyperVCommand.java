/*
 * Drives Hyper-V through PowerShell cmdlets on a shell connection. The outer view checks that the
 * shell speaks PowerShell, probes for Hyper-V tooling and lists VMs, while the inner per-VM
 * session runs power and query commands for one VM id. Commands made by build get an error
 * formatter and an exception converter, so one known socket-ended message is handled as an
 * expected error. A session shares its owner's shell control, so starting either one starts the
 * same shell. The callers shown first pass the parent through toPowerShell.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.StubShellControl;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import lombok.Value;

public class HyperVCommand extends CommandViewBase {

    public HyperVCommand(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Picks a PowerShell control in three steps. A local parent uses the local PowerShell when one
     * exists. A parent that is already PowerShell is wrapped in a StubShellControl. Anything else
     * gets a PowerShell sub-shell. A local parent with no local PowerShell falls through to the
     * later checks.
     */
    public static ShellControl toPowerShell(ShellControl parent) {
        if (parent.isLocal()) {
            var local = LocalShell.getLocalPowershell();
            if (local.isPresent()) {
                return local.get();
            }
        }

        if (ShellDialects.isPowershell(parent)) {
            return new StubShellControl(parent);
        }

        return parent.subShell(ShellDialects.POWERSHELL);
    }

    /**
     * Returns the error text unchanged; it is the formatter attached both by build and by
     * isSupported.
     */
    private static String formatErrorText(String text) {
        return text;
    }

    /**
     * Hands the throwable to ErrorEventFactory.expectedIfContains, with the Hyper-V socket-ended
     * message as the text to look for.
     */
    private static <T extends Throwable> T markExpectedError(T t) {
        return ErrorEventFactory.expectedIfContains(t, "Hyper-V socket target process has ended");
    }

    /**
     * Starts the shell first and only then checks its dialect, so a non-PowerShell shell throws
     * IllegalStateException after it has already been started.
     */
    public HyperVCommand startChecked() throws Exception {
        shellControl.start();
        if (!ShellDialects.isPowershell(shellControl)) {
            throw new IllegalStateException("HyperV view requires PowerShell shells");
        }
        return this;
    }

    @SneakyThrows
    public void verifyVmAccess() {
        try {
            getShellControl().command("Get-VM").execute();
        } catch (ProcessOutputException ex) {
            throw ErrorEventFactory.expected(ex);
        }
    }

    /**
     * Fills a fresh CommandBuilder through the callback, then makes it a command on this shell
     * with the formatter and converter, so the list and VM commands share one error handling.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> b) {
        var cb = CommandBuilder.of();
        b.accept(cb);
        return shellControl
                .command(cb)
                .withErrorFormatter(HyperVCommand::formatErrorText)
                .withExceptionConverter(HyperVCommand::markExpectedError);
    }

    /**
     * Asks PowerShell whether the Get-VM cmdlet exists and reports the result as a boolean, with
     * the same formatter and converter as build.
     */
    public boolean isSupported() throws Exception {
        return shellControl
                .command(builder -> builder.add("Get-Command", "Get-VM"))
                .withErrorFormatter(HyperVCommand::formatErrorText)
                .withExceptionConverter(HyperVCommand::markExpectedError)
                .executeAndCheck();
    }

    /**
     * Each VM is echoed as one line of ID;Name;State and split on the semicolons. For example, the
     * line x1;web;Running becomes VmEntry(x1, web, Running). Empty output gives an empty list.
     */
    public List<VmEntry> listVms() throws Exception {
        try (var c = build(builder -> builder.add("Get-VM | foreach {echo \"$($_.ID);$($_.Name);$($_.State)\"}"))
                .start()) {
            return c.readStdoutOrThrow().lines().map(line -> {
                var a = line.split(";");
                return new VmEntry(a[0], a[1], a[2]);
            }).toList();
        }
    }

    /**
     * The session is an inner instance, so it uses this command's shell and error handling. The id
     * is not checked here.
     */
    public HyperVVmSession forVm(String vmId) {
        return new HyperVVmSession(vmId);
    }

    /**
     * Routes the generic start through startChecked, so the PowerShell dialect check runs.
     */
    @Override
    public CommandView start() throws Exception {
        return startChecked();
    }

    /**
     * Value object for one line of listVms output; state holds the text Hyper-V printed, such as
     * Running.
     */
    @Value
    public static class VmEntry {
        String id;
        String name;
        String state;

        @Override
        public String toString() {
            return "HyperVCommandView.VmEntry(id=" + id + ", name=" + name + ", state=" + state + ")";
        }
    }

    /**
     * Runs commands for the VM with vmId. Each command goes through the owner's build, except
     * getGuestOsName, which calls the owner's shell directly and so gets neither formatter nor
     * converter.
     */
    public class HyperVVmSession extends CommandView {

        private final String vmId;
        /**
         * Captures the enclosing HyperVCommand, so the session can return it from getOwner and
         * reach its shell.
         */
        private HyperVCommand owner = HyperVCommand.this;

        public HyperVVmSession(String vmId) {
            this.vmId = vmId;
        }

        public HyperVCommand getOwner() {
            return owner;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> b) {
            return owner.build(b);
        }

        @Override
        protected ShellControl getShellControl() {
            return owner.getShellControl();
        }

        @SneakyThrows
        public HyperVVmSession startShell() {
            // Starts the owner's shell, which is the same control the owner itself uses.
            owner.shellControl.start();
            return this;
        }

        @SneakyThrows
        public Optional<String> getIpAddress() {
            // Looks up the VM by id inside a subexpression and prints the first IP address of each
            // of its adapters. Blank output yields an empty Optional; any other output is returned
            // whole.
            try (var c = build(builder -> builder.add(
                                    "Get-VMNetworkAdapter", "-Vm")
                            .add("$(Get-VM -Id " + vmId + ")")
                            .add(" | foreach {echo \"$($_.IPAddresses | Select -First 1 )\"}"))
                    .start()) {
                var out = c.readStdoutOrThrow();
                return out.isBlank() ? Optional.empty() : Optional.of(out);
            }
        }

        @SneakyThrows
        public String getPowerState() {
            // Returns the state text exactly as printed, in the same form listVms puts into
            // VmEntry.state.
            try (var c = build(
                            builder -> builder.add("Get-VM -Id \"" + vmId + "\" | foreach {echo \"$($_.State)\"}"))
                    .start()) {
                return c.readStdoutOrThrow();
            }
        }

        public void startVm() throws Exception {
            build(builder -> builder.add("Start-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"))
                    .execute();
        }

        public void stopVm() throws Exception {
            // The countdown is started before the command is built and then handed to
            // killOnTimeout, so Stop-VM is bounded by that 60_000 countdown. Start and suspend
            // have no such bound.
            var cd = CountDown.of().start(60_000L);
            var control = build(builder -> builder.add("Stop-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"));
            control.killOnTimeout(cd);
            control.execute();
        }

        public void suspendVm() throws Exception {
            build(builder -> builder.add("Suspend-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"))
                    .execute();
        }

        // Reads the guest OS name from the key-value pair exchange data of the VM
        @SneakyThrows
        public String getGuestOsName() {
            // The script finds the Msvm_ComputerSystem whose Name is the upper-cased id and
            // follows its Msvm_SystemDevice association to the KVP exchange component. It parses
            // each GuestIntrinsicExchangeItems XML into an object with Name and Data, then prints
            // the Data of the OSName item. If that pipeline throws, it prints Unknown. The doubled
            // backslashes become single ones in the namespace path.
            var query =
                    """
                            filter Import-CimXml
                            {
                               $CimXml = [Xml]$_
                               $CimObj = New-Object -TypeName System.Object
                               foreach ($CimProperty in $CimXml.SelectNodes("/INSTANCE/PROPERTY[@NAME='Name']"))
                                  {
                                     $CimObj | Add-Member -MemberType NoteProperty -Name $CimProperty.NAME -Value $CimProperty.VALUE
                                  }
                               foreach ($CimProperty in $CimXml.SelectNodes("/INSTANCE/PROPERTY[@NAME='Data']"))
                                  {
                                     $CimObj | Add-Member -MemberType NoteProperty -Name $CimProperty.NAME -Value $CimProperty.VALUE
                                  }
                               $CimObj
                            }

                            $VMId = "%s"
                            $query = "Select * From Msvm_ComputerSystem Where Name='" + $VMId + "'"
                            $Vm = gwmi -namespace root\\virtualization\\v2 -query $query
                            $query = "Associators of {$Vm} Where AssocClass=Msvm_SystemDevice ResultClass=Msvm_KvpExchangeComponent"
                            $Kvp = gwmi -namespace root\\virtualization\\v2 -query $query
                            try {
                                $Kvp.GuestIntrinsicExchangeItems | Import-CimXml | where Name -eq "OSName" | Select-Object -ExpandProperty Data
                            }
                            catch {
                                Write-Host "Unknown"
                            }
                            """
                            .formatted(vmId.toUpperCase());

            return owner.shellControl.command(query).readStdoutOrThrow();
        }

        /**
         * Start on a session only starts the shared shell; unlike the owner's start, it does not
         * check the dialect.
         */
        @Override
        public io.miraria.app.process.CommandView start() {
            return startShell();
        }
    }
}
