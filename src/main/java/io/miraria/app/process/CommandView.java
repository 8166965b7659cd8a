package io.miraria.app.process;

import java.util.function.Consumer;

/**
 * A view on a command line tool: subclasses add the tool's fixed arguments in build, and nested
 * views add further arguments on top of their outer view.
 */
public abstract class CommandView implements AutoCloseable {

    protected abstract CommandControl build(Consumer<CommandBuilder> builder) throws Exception;

    protected ShellControl getShellControl() {
        throw new UnsupportedOperationException("No shell control is bound to this view");
    }

    public CommandView start() throws Exception {
        getShellControl().start();
        return this;
    }

    @Override
    public void close() throws Exception {
        getShellControl().close();
    }
}
