/*
 * Runs Hyper-V PowerShell cmdlets through a shell session and parses their text output.
 * toPowershell picks the shell: a local PowerShell when one is available, the parent itself when
 * it already speaks PowerShell, or else a PowerShell sub-shell. Every command created through
 * build gets the same error formatter, plus an exception converter that marks a lost Hyper-V
 * socket as an expected error. VmCommandView is tied to one VM id and reuses its owner's shell and
 * build for per-VM queries and power commands.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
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

public class HyperVCommandView extends CommandViewBase {

    public HyperVCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    public static ShellControl toPowershell(ShellControl parent) {
        // The local PowerShell is tried only for local parents; a remote parent never reaches it.
        if (parent.isLocal()) {
            var localPwsh = LocalShell.getLocalPowershell();
            if (localPwsh.isPresent()) {
                return localPwsh.get();
            }
        }

        if (ShellDialects.isPowershell(parent)) {
            // A parent that already speaks PowerShell is wrapped in a stub instead of opening a
            // nested PowerShell.
            return new StubShellControl(parent);
        } else {
            return parent.subShell(ShellDialects.POWERSHELL);
        }
    }

    private static String formatError(String s) {
        // Returns the error text unchanged, so Hyper-V messages reach the user as the cmdlet
        // printed them.
        return s;
    }

    private static <T extends Throwable> T convertException(T t) {
        // Marks the exception as expected only when its message contains the socket-ended text;
        // any other exception is left to the factory's default handling.
        return ErrorEventFactory.expectedIfContains(t, "Hyper-V socket target process has ended");
    }

    public HyperVCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    @SneakyThrows
    public void checkAdministrator() {
        try {
            // Get-VM serves as a privilege probe: any output failure is rethrown as an expected
            // error whose prefix names local or remote administrator rights.
            getShellControl().executeSimpleCommand("Get-VM");
        } catch (ProcessOutputException e) {
            throw ErrorEventFactory.expected(ProcessOutputException.withPrefix(shellControl.isLocal() ?
                    "Local Hyper-V interaction requires MiraRia to be run with Administrator privileges" :
                    "Remote Hyper-V interaction requires logged-in user to have Administrator privileges", e));
        }
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> command) {
        var b = CommandBuilder.of();
        command.accept(b);
        return shellControl
                .command(b)
                .withErrorFormatter(HyperVCommandView::formatError)
                .withExceptionConverter(HyperVCommandView::convertException);
    }

    public boolean isAvailable() throws Exception {
        // Checks only that the Get-VM cmdlet exists, and reports the result through
        // executeAndCheck rather than by reading any output.
        return shellControl
                .command(cmd -> cmd.add("Get-Command", "Get-VM"))
                .withErrorFormatter(HyperVCommandView::formatError)
                .withExceptionConverter(HyperVCommandView::convertException)
                .executeAndCheck();
    }

    public List<VmEntry> listVms() throws Exception {
        // Each VM is printed as one line of id, name and state joined by semicolons, so
        // "abc;web;Running" becomes VmEntry("abc", "web", "Running").
        try (var c = build(cmd -> cmd.add("Get-VM | foreach {echo \"$($_.ID);$($_.Name);$($_.State)\"}"))
                .start()) {
            var out = c.readStdoutOrThrow();
            return out.lines().map(s -> {
                var split = s.split(";");
                return new VmEntry(split[0], split[1], split[2]);
            }).toList();
        }
    }

    public VmCommandView vm(String name) {
        return new VmCommandView(name);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    @Value
    public static class VmEntry {
        String id;
        String name;
        String state;
    }

    public class VmCommandView extends CommandView {
        /**
         * Holds the VM id used in every Get-VM -Id lookup below, while owner points to the
         * enclosing view that provides all shell access and command building.
         */
        private final String vmId;
        private HyperVCommandView owner;

        public VmCommandView(String vmId) {
            // Set before the super constructor runs
            owner = HyperVCommandView.this;
            super();
            this.vmId = vmId;
        }

        public HyperVCommandView getOwner() {
            return owner;
        }

        public VmCommandView startShell() throws Exception {
            owner.shellControl.start();
            return this;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> command) {
            return HyperVCommandView.this.build(command);
        }

        @Override
        protected ShellControl getShellControl() {
            return owner.getShellControl();
        }

        @SneakyThrows
        public Optional<String> getIpAddress() {
            // Prints the first IP address of each network adapter of the VM. Blank output yields
            // an empty Optional; otherwise the raw output is returned, and it may hold one line
            // per adapter.
            try (var c = build(cmd -> cmd.add("Get-VMNetworkAdapter", "-Vm")
                            .add("$(Get-VM -Id %s)".formatted(vmId))
                            .add(" | foreach {echo \"$($_.IPAddresses | Select -First 1 )\"}"))
                    .start()) {
                var out = c.readStdoutOrThrow();
                return out.isBlank() ? Optional.empty() : Optional.of(out);
            }
        }

        @SneakyThrows
        public String getState() {
            try (var c = build(cmd ->
                            cmd.add("Get-VM -Id \"" + vmId + "\" | foreach {echo \"$($_.State)\"}"))
                    .start()) {
                // Returns the VM's State property exactly as PowerShell printed it, with no
                // parsing.
                return c.readStdoutOrThrow();
            }
        }

        public void startVm() throws Exception {
            // Power commands run with execute and return nothing; failures surface through the
            // shared exception converter.
            var c = build(cmd -> cmd.add("Start-VM", "-Vm").add("$(Get-VM -Id %s)".formatted(vmId)));
            c.execute();
        }

        public void stopVm() throws Exception {
            var c = build(cmd -> cmd.add("Stop-VM", "-Vm").add("$(Get-VM -Id %s)".formatted(vmId)));
            c.execute();
        }

        public void suspendVm() throws Exception {
            var c = build(cmd -> cmd.add("Suspend-VM", "-Vm").add("$(Get-VM -Id %s)".formatted(vmId)));
            c.execute();
        }

        @SneakyThrows
        public String getOsName() {
            // The script queries the VM's key-value exchange component over WMI. It turns each
            // guest intrinsic item from CIM XML into Name and Data properties, then prints the
            // Data of the OSName item, or "Unknown" if that pipeline throws. The id is upper-cased
            // before it is placed into the WMI query.
            var script = """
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
            """.formatted(vmId.toUpperCase());
            // Runs on the owner's shell directly rather than through build, so the Hyper-V error
            // formatter and exception converter are not attached to this command.
            return owner.shellControl.command(script).readStdoutOrThrow();
        }


        @Override
        public CommandView start() throws Exception {
            return startShell();
        }
    }
}
