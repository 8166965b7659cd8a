package io.miraria.app.ext;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;

import java.util.ServiceLoader;

public abstract class ProcessControlProvider {

    private static ProcessControlProvider INSTANCE;

    public static synchronized ProcessControlProvider get() {
        if (INSTANCE == null) {
            INSTANCE = ServiceLoader.load(ProcessControlProvider.class)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No process module is available"));
        }
        return INSTANCE;
    }

    public abstract ShellControl createLocalProcessControl(boolean terminal);

    public abstract CommandControl command(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand);

    public abstract ShellDialect getEffectiveLocalDialect();
}
