package io.miraria.ext.proc.hyperv;

import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellDialects;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What the Hyper-V view makes of the output of its PowerShell pipelines. No Linux machine has Hyper-V's cmdlets, so a
 * bash session prints, under their names, what the pipelines print on a Hyper-V host; the view sends its commands as
 * it does there.
 */
class HyperVCommandViewTest {

    @Test
    void vmListAndStateAreParsedFromThePipelineOutput() throws Exception {
        try (var sh = LocalShell.getShell().subShell(ShellDialects.BASH).start()) {
            sh.command("foreach() { cat; }; Get-VM() { if [ \"$1\" = -Id ]; then echo Running; else printf '%s\\n'"
                    + " '5f1c;web;Running' '9a2e;db server;Off'; fi; }; Get-VMNetworkAdapter() { echo; }").execute();
            var view = new HyperVCommandView(sh);

            assertEquals(
                    List.of(new HyperVCommandView.VmEntry("5f1c", "web", "Running"),
                            new HyperVCommandView.VmEntry("9a2e", "db server", "Off")),
                    view.listVms());
            assertEquals("Running", view.vm("5f1c").getState());
            assertEquals(Optional.empty(), view.vm("5f1c").getIpAddress());
        }
    }
}
