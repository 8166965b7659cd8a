package io.miraria.app.webtop;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellScript;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.ThreadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Installs the tools that integrations need inside a webtop. Tools that are already on the PATH
 * are skipped; the rest is installed with the system package manager in a terminal, where the
 * progress and any password prompt can be seen.
 */
public final class WebtopAppListManager {

    private static final WebtopAppListManager INSTANCE = new WebtopAppListManager();

    private WebtopAppListManager() {}

    public static WebtopAppListManager get() {
        return INSTANCE;
    }

    public void install(List<WebtopApp> apps) {
        if (apps.isEmpty()) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var missing = new ArrayList<WebtopApp>();
            var local = LocalShell.getShell();
            for (var app : apps) {
                if (local.view().findProgram(app.getExecutable()).isEmpty()) {
                    missing.add(app);
                }
            }

            if (missing.isEmpty()) {
                TrackEvent.withInfo("Webtop apps already installed").tag("apps", apps).handle();
                return;
            }

            var packages = missing.stream().map(WebtopApp::getPackageName).collect(Collectors.joining(" "));
            var script = "sudo apt-get update && sudo apt-get install -y " + packages;
            try {
                TerminalLaunch.builder()
                        .title("Install " + missing.stream().map(WebtopApp::getId).collect(Collectors.joining(", ")))
                        .localScript(new ShellScript(script))
                        .preferTabs(false)
                        .launch();
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        });
    }
}
